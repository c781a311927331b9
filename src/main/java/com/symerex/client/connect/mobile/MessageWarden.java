/*
 * Decides which in-app messages to show (EULA dialog, push-notification prompt, turn-on-Wi-Fi
 * snackbar and a silent app-ready analytics event) and shows them one at a time. messageCheck
 * fills a de-duplicating priority queue, stores the activity in the state machine context and
 * moves from idle to show. Entering the show state displays the queue head, and each dialog's or
 * snackbar's dismiss callback calls moveToNextMessage to go on or return to idle. The queue,
 * mOverlayDialog and the two visit flags are shared by all of these paths. Because the queue's
 * natural ordering puts the smallest id first, the id values set the display order.
 */
package com.symerex.client.connect.mobile;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.wifi.WifiManager;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.symerex.client.connect.core.AppManager;
import com.symerex.client.connect.core.BaseActivity;
import com.symerex.client.connect.core.analytics.Analytics;
import com.symerex.client.connect.core.analytics.LocalyticsEvents.LocalyticsEvents;
import com.symerex.client.connect.core.flow.Flow;
import com.symerex.client.connect.core.flow.PathHelper;
import com.symerex.client.connect.core.gcm.GcmManager;
import com.symerex.client.connect.core.log.MobiLog;
import com.symerex.client.connect.core.login.Authentication;
import com.symerex.client.connect.core.statemachine.StateMachine;
import com.symerex.client.connect.core.statemachine.StateMachineAction;
import com.symerex.client.connect.core.statemachine.StateMachineContext;
import com.symerex.client.connect.core.statemachine.StateMachineState;
import com.symerex.client.connect.core.statemachine.StateMachineTransition;
import com.symerex.client.connect.core.ui.OverlayDialog;
import com.symerex.client.connect.core.util.CarrierUtil;
import com.symerex.client.connect.core.util.NetworkManager;
import com.symerex.client.connect.core.util.SharedPrefsManager;
import com.symerex.client.connect.core.util.UIUtils;
import com.symerex.client.connect.mobile.login.LoginActivity;
import com.symerex.client.connect.mobile.webview.WebViewActivity;
import com.symerex.client.rest.data.ProfileErrorResponse;
import com.symerex.client.util.MobiUtil;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.PriorityQueue;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

/**
 * State machine to manage in app messages
 */
public class MessageWarden extends StateMachine {
    public static final String TAG = MessageWarden.class.getSimpleName();
    /**
     * Message ids double as priorities: the queue always yields the smallest id first, so a queue
     * of {3, 1, 2} shows EULA, then the push prompt, then the Wi-Fi snackbar.
     */
    public static final int EULA = 1;
    public static final int GCM_NOTIFICATION = 2;
    public static final int TURN_WIFI_ON_TOAST = 3;
    /**
     * Integer.MAX_VALUE sorts after every other id, so this display-less entry runs only once
     * every real message before it has been consumed.
     */
    public static final int APP_READY_FOR_LOCALYTICS = Integer.MAX_VALUE;

    /**
     * Stays false until populateMessageQueue runs with a MainActivity; until then the push prompt
     * is never queued and the Wi-Fi check runs instead.
     */
    private boolean mVisitedMainActivityOnce = false;
    /**
     * Set once the app-ready event has fired, so that entry is queued at most once per
     * MessageWarden instance.
     */
    private boolean mAppReadyForLocalytics = false;

    private StateMachineState mIdle; // No messages are being displayed
    private StateMachineState mShow; // Show messages

    /**
     * Holds the EULA or push dialog now on screen; the snackbar path never sets it, and the idle
     * state's action clears it.
     */
    private OverlayDialog mOverlayDialog;

    //Keeps the order of messages
    private PriorityQueue<Integer> mMessagesQueue = new PriorityQueue<Integer>() {
        // Offering an id already in the queue leaves it unchanged and returns false, so repeated
        // messageCheck calls cannot stack copies of one message.
        @Override
        public boolean offer(Integer e) {
            boolean isAdded = false;
            // If we are queueing the same message, it will be ignored.
            // One message is being displayed at a time.
            // Prioritize concurrent messages
            if (!super.contains(e)) {
                isAdded = super.offer(e);
            }

            return isAdded;
        }
    };

    /**
     * After construction the context is in the idle state with no activity stored.
     */
    public MessageWarden() {
        createStateMachine();
    }


    /**
     * Blacklist of activities which cannot have modal dialogs
     *
     * @param activity
     * @return boolean true if messages may be shown on this activity
     */
    private boolean canShowMessage(Activity activity) {
        // Returns false for startup, login, force-upgrade, EULA and web view screens, so
        // messageCheck neither fills the queue nor changes state on them.
        return !(activity instanceof StartupActivity) &&
                !(activity instanceof LoginActivity) &&
                !(activity instanceof ForceUpgradeActivity) &&
                !(activity instanceof EulaActivity) &&
                !(activity instanceof WebViewActivity);
    }


    /**
     * Creates all the objects involved in the state machine
     * and places them in a mostly meaningful way.
     */
    private void createStateMachine() {
        // mStateMachineContext is only assigned at the end of createStateMachine, so the null
        // check covers any run of this action before then; otherwise it drops the dialog and the
        // stored activity.
        mIdle = new StateMachineState(STATES.IDLE, new StateMachineAction() {
            @Override
            public void run() {
                mOverlayDialog = null;
                if (mStateMachineContext != null) {
                    mStateMachineContext.set("activity", null);
                }
            }
        }, null);

        // The first action shows the head of the queue without removing it; the second removes the
        // head, which is how a shown message is consumed.
        mShow = new StateMachineState(STATES.SHOW, new StateMachineAction() {
            @Override
            public void run() {
                // The activity was stored by messageCheck just before dispatching into this state;
                // nothing is shown if it is absent.
                BaseActivity curActivity = mStateMachineContext.get("activity", BaseActivity.class);
                if (curActivity != null && !mMessagesQueue.isEmpty()) {
                    showMessage(curActivity, mMessagesQueue.peek());
                }
            }
        }, new StateMachineAction() {
            @Override
            public void run() {
                if (!mMessagesQueue.isEmpty()) {
                    mMessagesQueue.remove();
                }
            }
        });


        // Both states must be registered before the transitions that refer to them.
        addState(mIdle);
        addState(mShow);

        addTransition(TRANSITIONS.IDLE_TO_SHOW,
                new StateMachineTransition(mIdle, mShow, null));

        // Closes a still-visible dialog before moving to the next message.
        addTransition(TRANSITIONS.SHOW_TO_SHOW,
                new StateMachineTransition(mShow, mShow, new StateMachineAction() {
                    @Override
                    public void run() {
                        if (mOverlayDialog != null && mOverlayDialog.isVisible()) {
                            mOverlayDialog.dismissOverlayDialog();
                        }
                    }
                }));

        // Uses the same visible-dialog dismissal as SHOW_TO_SHOW, so cancelMessages also closes an
        // open dialog.
        addTransition(TRANSITIONS.SHOW_TO_IDLE,
                new StateMachineTransition(mShow, mIdle, new StateMachineAction() {
                    @Override
                    public void run() {
                        if (mOverlayDialog != null && mOverlayDialog.isVisible()) {
                            mOverlayDialog.dismissOverlayDialog();
                        }
                    }
                })
        );

        // The context is created last, once all states and transitions exist.
        mStateMachineContext = new StateMachineContext(mIdle, null);
    }

    /**
     * Populate the queue with all the messages to be displayed
     */
    private void populateMessageQueue(Activity activity) {
        //Show Eula regardless of the app version
        if (CarrierUtil.eulaCheckNeeded() && !SharedPrefsManager.getInstance().getEULAState()) {
            // Queued on every check while the carrier needs a EULA and it is not yet accepted; the
            // offer override keeps a single copy.
            mMessagesQueue.offer(EULA);
        }

        //Only show other messages if OBE has been shown once.
        if (mVisitedMainActivityOnce) {
            // The push prompt is only considered on MainActivity, for a user with a valid profile
            // id who has not yet allowed push notifications.
            if (!SharedPrefsManager.getInstance().allowPushNotification()
                    && activity instanceof MainActivity && MobiUtil.isValid(Authentication.getProfileId())) {
                // Flag -1 queues the prompt at once; 2 is the value the push dialog stores on
                // decline or cancel, which allows a later re-ask.
                switch (GcmManager.getInstance().getUserActionFlag()) {
                    case -1:
                        mMessagesQueue.offer(MessageWarden.GCM_NOTIFICATION);
                        break;

                    case 2:
                        final boolean reAsk = GcmManager.getInstance().shouldShowNotificationAfterNoThanks();
                        final int displayCount = GcmManager.getInstance().getGCMPreferences().
                                getInt("com.symerex.client.connect.coreNOTIFICATION_LAUNCH_APP_COUNT", 0);

                        // The re-ask needs the after-decline flag set and a launch count of at
                        // least 10; a count of 9 queues nothing.
                        if (reAsk && displayCount >= 10) {
                            //Only one time this dialog display when user opens the app
                            GcmManager.getInstance().setShouldShowWindowAfterUserDenied(false);

                            mMessagesQueue.offer(MessageWarden.GCM_NOTIFICATION);
                            //Graceperiod
                            GcmManager.getInstance().setLaunchCount(1);
                        }

                        break;

                    default:
                        break;
                }
            }
        } else {
            // On the first check the flag is true only if the activity is MainActivity, so the
            // push prompt is first considered on the following check.
            mVisitedMainActivityOnce = activity instanceof MainActivity;

            // The Wi-Fi snackbar is only offered in this first-visit branch, and only while a
            // mobile network is available.
            if (NetworkManager.isMobileNetworkAvailable()) {
                mMessagesQueue.offer(MessageWarden.TURN_WIFI_ON_TOAST);
            }
        }

        if (!mAppReadyForLocalytics) {
            mMessagesQueue.offer(APP_READY_FOR_LOCALYTICS);
        }
    }

    /**
     * Just find out what message and run with it
     *
     * @param activity
     * @param messageId
     */
    private void showMessage(BaseActivity activity, @MessageType int messageId) {
        // Skips the switch if the queue has been emptied, for example by cancelMessages.
        if (!mMessagesQueue.isEmpty()) {
            switch (messageId) {
                case EULA:
                    showEulaDialog(activity);
                    break;
                case GCM_NOTIFICATION:
                    showGcmNotificationDialog(activity);
                    break;
                case TURN_WIFI_ON_TOAST:
                    showTurnWifiOnSnackbar(activity);
                    break;
                case APP_READY_FOR_LOCALYTICS:
                    //Run Localytics event.
                    LocalyticsEvents.appReadyEvent();
                    // Set before dispatching so later checks no longer queue this entry; it shows
                    // nothing and leaves the show state at once.
                    mAppReadyForLocalytics = true;
                    //This is a flag so trigger the state, don't show anything
                    mStateMachineContext.dispatch(TRANSITIONS.SHOW_TO_IDLE);
                    break;
                default:
                    break;
            }
        }
    }

    private void moveToNextMessage() {
        // Called from every dismiss callback; it goes to the next message while any remain, else
        // back to idle.
        if (!mMessagesQueue.isEmpty()) {
            mStateMachineContext.dispatch(TRANSITIONS.SHOW_TO_SHOW);
        } else {
            mStateMachineContext.dispatch(TRANSITIONS.SHOW_TO_IDLE);
        }
    }

    /**
     * Just follow the user's request.
     * Cancel all messages and turn the state off
     */
    public void cancelMessages() {
        // Emptying first means no further message can be shown during the transition to idle.
        mMessagesQueue.clear();
        mStateMachineContext.dispatch(TRANSITIONS.SHOW_TO_IDLE);
    }

    /**
     * - Do checks
     * - Review messages
     * - Enable state machine
     *
     * @param activity
     */
    public void messageCheck(BaseActivity activity) {
        // Blacklisted activities leave both the queue and the state as they are.
        if (canShowMessage(activity)) {
            populateMessageQueue(activity);

            // A show state with no visible dialog (a snackbar, or a dialog closed elsewhere) is
            // reset to idle so that IDLE_TO_SHOW below can fire again.
            if (mStateMachineContext.getCurrentStateName().equalsIgnoreCase(STATES.SHOW) &&
                    (mOverlayDialog == null || !mOverlayDialog.isVisible())) {
                mStateMachineContext.dispatch(TRANSITIONS.SHOW_TO_IDLE);
            }

            if (!mMessagesQueue.isEmpty()) {
                // The activity must be stored before dispatching, since entering the show state
                // reads it to display the message.
                mStateMachineContext.set("activity", activity);
                mStateMachineContext.dispatch(TRANSITIONS.IDLE_TO_SHOW);
            }
        }
    }


    private void showEulaDialog(final BaseActivity activity) {
        // A new dialog per display; the idle state's action drops the reference afterwards.
        mOverlayDialog = new OverlayDialog();

        //If it gets canceled closes the app
        final DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Cancelling without acceptance broadcasts a close-app request; after acceptance a
                // cancel does nothing.
                if (!SharedPrefsManager.getInstance().getEULAState()) {
                    Intent killIntent = new Intent("com.symerex.mobiconnect.CLOSE_APP");
                    LocalBroadcastManager.getInstance(AppManager.getContext()).sendBroadcast(killIntent);
                }
            }
        };

        //If accepted sets the eula state to true and keeps going
        final DialogInterface.OnClickListener buttonClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Authentication auth = new Authentication(AppManager.getContext());
                // With a profile, the local EULA flag is set only in the server callback, after
                // the update returns; an error response is logged but acceptance is still stored.
                if (auth.hasProfileId()) {
                    // If profile exists, update the server about the EULA's acceptance
                    auth.createUpdateProfileObservable(null, "true")
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(new Action1<ProfileErrorResponse>() {
                                @Override
                                public void call(ProfileErrorResponse errorResponse) {

                                    //If all is well this is a null response. Otherwise it contains a profile_error
                                    //code in the body.
                                    if (errorResponse != null) {
                                        MobiLog.getLog().w(TAG, "ERROR: we locally set eula acceptance to true, but when we updated" +
                                                " the profile on the server, we encountered an error. " +
                                                "response: " + errorResponse.error_message);
                                    }
                                    // Update eula state on client side. This isn't the source of truth, it's just a local boolean.
                                    SharedPrefsManager.getInstance().setEULAState(true);
                                    // Log to analytics
                                    Analytics.logEulaAccepted(activity.getScreenName());
                                }
                            });
                } else {
                    // Without a profile the acceptance is only stored locally.
                    SharedPrefsManager.getInstance().setEULAState(true);
                    Analytics.logEulaAccepted(activity.getScreenName());
                }

                // Log the screen view after the user has accepted the eula
                activity.logScreenView();
            }
        };

        //Log Screen View
        DialogInterface.OnShowListener onShowListener = new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                Analytics.logScreenView("OBE/EULA Overlay");
            }
        };

        //Dismiss listener
        final DialogInterface.OnDismissListener onDismissListener = new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                // Dismissal of the dialog moves the warden on to the next queued message.
                moveToNextMessage();
            }
        };

        // Only an accept button id is given; -1 fills the slot where the push dialog passes its
        // negative button. The returned view may be null, so filling it is guarded.
        final View dialogView = mOverlayDialog.show(activity,
                R.layout.dialog_eula, R.id.acceptBtn, -1,
                buttonClickListener, onCancelListener, onShowListener, onDismissListener);

        //Fill components
        if (dialogView != null) {
            ((TextView) dialogView.findViewById(R.id.eula_message)).setText(Html.fromHtml(activity.getString(R.string.eula_message)));

            // Opens the full EULA screen without closing the overlay.
            dialogView.findViewById(R.id.terms)
                    .setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Flow.goTo(activity, PathHelper.getEula());
                        }
                    });

            ((TextView) dialogView.findViewById(R.id.privacy))
                    .setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            //Go to webpage and Log Screen View for the web view
                            UIUtils.goToURL(activity, activity.getString(R.string.privacy_policy_link_url),
                                    activity.getString(R.string.privacy_policy_web_title), null);
                            // The privacy page opens in a web view and is logged as its own
                            // screen.
                            Analytics.logScreenView("OBE/Privacy Policy");
                        }
                    });
        }
    }

    private void showGcmNotificationDialog(final BaseActivity activity) {
        // The dialog is kept in mOverlayDialog so SHOW_TO_SHOW, SHOW_TO_IDLE and messageCheck can
        // test whether it is visible.
        mOverlayDialog = new OverlayDialog();

        //Registration button listener
        final DialogInterface.OnClickListener buttonClickListener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Only register GCM notifications if Google Play services is installed
                        if (GcmManager.isPlayServicesAvailable(activity)) {
                            final GcmManager gcmManager = GcmManager.getInstance();
                            gcmManager.setUserAction(1);
                            gcmManager.register(null);
                        }
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        // Stores 2, the value populateMessageQueue treats as declined for a later
                        // re-ask, and unregisters.
                        GcmManager.getInstance().setUserAction(2);
                        GcmManager.getInstance().unregister(null);
                        break;
                }
            }
        };

        //Dialog Canceled listener
        final DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                // Cancel also stores 2 but, unlike the negative button, does not unregister.
                GcmManager.getInstance().setUserAction(2);
            }
        };

        //Dismiss listener
        final DialogInterface.OnDismissListener onDismissListener = new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                // Dismissal of the push prompt continues with the next queued message.
                moveToNextMessage();
            }
        };

        mOverlayDialog.show(activity, R.layout.dialog_push_notification,
                R.id.dialog_positive_btn, R.id.dialog_negative_btn,
                buttonClickListener, onCancelListener, null, onDismissListener);
    }

    private void showTurnWifiOnSnackbar(final BaseActivity activity) {
        // With no main_content container the snackbar cannot be shown, so the message is skipped
        // straight to the next one.
        final ViewGroup containerLayout = (ViewGroup) activity.findViewById(R.id.main_content);
        if (containerLayout == null) {
            moveToNextMessage();
            return;
        }

        // The indefinite length given here is replaced by the 10000 ms duration set below.
        final Snackbar snackbar = Snackbar.make(containerLayout, activity.getString(R.string.toast_turn_on_wifi), Snackbar.LENGTH_INDEFINITE);
        final String actionText = activity.getString(R.string.turn_on_wifi);
        // Add support for turn on wifi action
        final View.OnClickListener wifiOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((WifiManager) activity.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(true);
            }
        };
        final TextView actionView = (TextView) snackbar.getView().findViewById(R.id.snackbar_action);
        // With an empty action label the action view is hidden instead of showing a blank button.
        if (TextUtils.isEmpty(actionText)) {
            actionView.setVisibility(View.GONE);
            actionView.setOnClickListener(null);
        } else {
            snackbar.setAction(actionText, wifiOnClickListener);
        }
        // Set up to show one message at a time
        snackbar.setCallback(new Snackbar.Callback() {
            @Override
            public void onDismissed(Snackbar snackbar, int event) {
                super.onDismissed(snackbar, event);
                // Dismissal for any reason (timeout, swipe, action) moves on to the next message.
                moveToNextMessage();
            }
        });
        // White action button text
        snackbar.setActionTextColor(Color.WHITE);
        // Shows the snackbar for 10000 ms, that is 10 seconds.
        snackbar.setDuration(10000);
        final View snackbarView = snackbar.getView();
        final TextView text = (TextView) snackbarView.findViewById(R.id.snackbar_text);
        // Up to four lines, so the message is not cut off at the default line limit.
        text.setMaxLines(4);

        // Puts the turn on wifi snackbar above the tabs
        if (AppManager.isTablet()) {
            // On tablets the bottom margin is raised by the tab layout's minimum height; skipped
            // when the view has no layout params.
            final CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) snackbarView.getLayoutParams();
            if (params != null) {
                params.setMargins(0, 0, 0, activity.getResources().
                        getDimensionPixelSize(R.dimen.tab_layout_min_height));
                snackbarView.setLayoutParams(params);
            }
        }

        // Display the snackbar; the snackbar manager shows one snackbar at a time.
        snackbar.show();
    }

    /**
     * Source-only marker on showMessage's id parameter; it has no members and is not kept at run
     * time.
     */
    @Retention(RetentionPolicy.SOURCE)
    @interface MessageType {
    }

    /**
     * State names are matched case-insensitively in messageCheck.
     */
    private static final class STATES {
        public static final String IDLE = "idle";
        public static final String SHOW = "show";

    }

    /**
     * Each name must match the key used in addTransition for dispatch to find the transition.
     */
    private static final class TRANSITIONS {
        public static final String IDLE_TO_SHOW = "idleToShow";
        public static final String SHOW_TO_IDLE = "showToIdle";
        public static final String SHOW_TO_SHOW = "showToShow";
    }
}
