/*
 * Tracks the app's foreground and background life cycle from Android activity callbacks with a
 * five-state machine, and runs the Rx start-up task sequence when the app comes to the foreground.
 * onActivityResumed and onActivityStopped pick a named transition from the current state and
 * dispatch it. The actions attached to the states start or cancel the sequence, register the
 * close-app and network receivers, and start or stop the server clock. The sequence's subscriber
 * feeds results back into the machine: completion moves to FOREGROUND_ACTIVE, an error during
 * APP_START_UP moves to BACKGROUND_UNINITIALIZED, and a cancelled event broadcasts a close-app
 * intent. The close-app receiver then finishes every activity recorded in onActivityCreated and
 * stops the sequence.
 */
package com.symerex.client.connect.core.new_sequencer;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.symerex.client.connect.core.BaseActivity;
import com.symerex.client.connect.core.analytics.Analytics;
import com.symerex.client.connect.core.location.LocationChecker;
import com.symerex.client.connect.core.login.Login;
import com.symerex.client.connect.core.statemachine.StateMachine;
import com.symerex.client.connect.core.statemachine.StateMachineAction;
import com.symerex.client.connect.core.statemachine.StateMachineContext;
import com.symerex.client.connect.core.statemachine.StateMachineState;
import com.symerex.client.connect.core.statemachine.StateMachineTransition;
import com.symerex.client.connect.core.ui.alert.ErrorAlert;
import com.symerex.client.connect.core.ui.alert.ErrorType;
import com.symerex.client.connect.core.util.NetworkManager;
import com.symerex.client.connect.core.util.SharedPrefsManager;
import com.symerex.client.util.ServerClock;

import java.lang.ref.WeakReference;
import java.util.LinkedList;
import java.util.Queue;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Also the StateMachine whose states and named transitions are built by createStateMachine from
 * the constructor, starting in BACKGROUND_UNINITIALIZED.
 */
public final class ConnectLifeCycle extends StateMachine implements Application.ActivityLifecycleCallbacks {

    public static final String TAG = "LIFECYCLE";
    /**
     * Activity last passed to onActivityResumed. It is held weakly so this long-lived object does
     * not keep it reachable, which is why the state actions null-check get().
     */
    private WeakReference<Activity> mWeakCurActivity;
    private CloseAppBroadcastReceiver mCloseAppReceiver;
    /**
     * Every activity passed to onActivityCreated, in creation order. Entries are removed only when
     * the close-app receiver drains the queue, so it can hold cleared references to activities
     * that are already gone.
     */
    private Queue<WeakReference<Activity>> mCurrentActivitiesQueue = new LinkedList<>();

    /**
     * State names, compared case-insensitively against the context's current state name.
     */
    private static final class STATES {
        public static final String APP_START_UP = "appStartUp";
        public static final String FOREGROUND_INITIALIZING = "foregroundInitializing";
        public static final String FOREGROUND_ACTIVE = "foregroundActive";
        public static final String BACKGROUND = "background";
        public static final String BACKGROUND_UNINITIALIZED = "backgroundUninitialized";
    }

    /**
     * Transition names registered with addTransition and passed to dispatch; each one links one
     * source state to one target state.
     */
    private static final class TRANSITIONS {
        public static final String APP_START_UP_TO_FOREGROUND_ACTIVE = "appStartUpToForegroundActive";
        public static final String APP_START_UP_TO_BACKGROUND_UNINITIALIZED = "appStartUpToBackgroundUninitialized";
        public static final String BACKGROUND_TO_FOREGROUND_INIT = "backgroundToForegroundInitializing";
        public static final String FOREGROUND_INIT_TO_FOREGROUND_ACTIVE = "foregroundInitializingToForegroundActive";
        public static final String FOREGROUND_ACTIVE_TO_BACKGROUND = "foregroundActiveToBackground";
        public static final String FOREGROUND_INIT_TO_BACKGROUND = "foregroundInitToBackground";
        public static final String BACKGROUND_TO_APP_START_UP = "backgroundToAppStart";
        public static final String BACKGROUND_UNINITIALIZED_TO_APP_START_UP = "backgroundUninitializedToAppStart";
    }

    private StateMachineState mForegroundInitializing;
    private StateMachineState mForegroundActive;
    private StateMachineState mBackground;
    private StateMachineState mAppStartup;
    private StateMachineState mBackgroundUninitialized;

    private StateMachineTransition mBackgroundToForegroundInitializing;
    private StateMachineTransition mForegroundInitializingToForegroundActive;
    private StateMachineTransition mForegroundActiveToBackground;
    private StateMachineTransition mForegroundInitializingToBackground;
    private StateMachineTransition mBackgroundToAppStartUp;
    private StateMachineTransition mBackgroundUninitializedToAppStartUp;
    private StateMachineTransition mAppStartUpToForegroundActive;
    private StateMachineTransition mAppStartUpToBackgroundUninitialized;

    /**
     * Subscriber for the current start-up run, or null when no run is attached;
     * startInitializeSequence relies on null to decide whether to subscribe.
     */
    private Subscriber<RXSequenceEvent> mStartUpSequencerSubscription;
    /**
     * Cached start-up observable from the last startInitializeSequence call, observed on the main
     * thread and exposed through getStartUpSequence.
     */
    private Observable<RXSequenceEvent> mStartUpSequenceObservable;

    /**
     * Constructor of ConnectLifeCycle
     */
    public ConnectLifeCycle() {
        super();
        createStateMachine();
    }

    /**
     * Checks to see if the current state of the life cycle is backgrounded
     *
     * @return true if the state is backgrounded
     */
    public boolean isAppBackgrounded() {
        // Exact-name match, so BACKGROUND_UNINITIALIZED, whose name is backgroundUninitialized,
        // returns false here.
        return mStateMachineContext.getCurrentStateName().equalsIgnoreCase(STATES.BACKGROUND);
    }

    /**
     * Checks to see if the current state of the life cycle is foreground active
     *
     * @return true if the state is foreground active
     */
    public boolean isAppForegroundActive() {
        return mStateMachineContext.getCurrentStateName().equalsIgnoreCase(STATES.FOREGROUND_ACTIVE);
    }

    /**
     * Builds a fresh subscriber each time because an unsubscribed Rx subscriber cannot be reused.
     * Its callbacks run on the main thread through the observeOn in startInitializeSequence.
     */
    private void setUpSubscription() {
        mStartUpSequencerSubscription = new Subscriber<RXSequenceEvent>() {
            @Override
            public void onCompleted() {
                // Completion of the whole sequence moves either starting state to
                // FOREGROUND_ACTIVE. In any other state, for example after the app has already
                // gone to the background, nothing is dispatched.
                if (mStateMachineContext.getCurrentStateName().equalsIgnoreCase(STATES.FOREGROUND_INITIALIZING)) {
                    mStateMachineContext.dispatch(TRANSITIONS.FOREGROUND_INIT_TO_FOREGROUND_ACTIVE);
                } else if (mStateMachineContext.getCurrentStateName().equalsIgnoreCase(STATES.APP_START_UP)) {
                    mStateMachineContext.dispatch(TRANSITIONS.APP_START_UP_TO_FOREGROUND_ACTIVE);
                }
            }

            @Override
            public void onError(Throwable e) {
                // Only APP_START_UP falls back to BACKGROUND_UNINITIALIZED, so the next resume
                // starts over. A failure in FOREGROUND_INITIALIZING leaves the state unchanged,
                // and only the alert is queued.
                if (mStateMachineContext.getCurrentStateName().equalsIgnoreCase(STATES.APP_START_UP)) {
                    mStateMachineContext.dispatch(TRANSITIONS.APP_START_UP_TO_BACKGROUND_UNINITIALIZED);
                }
                new ErrorAlert.Builder(ErrorType.GENERIC_ERROR).sequenceError().exception(e).queue();
            }

            @Override
            public void onNext(RXSequenceEvent rxSequenceEvent) {
                // A task that reports cancellation ends this run and asks the close-app receiver,
                // registered by the APP_START_UP action, to finish all recorded activities.
                if (rxSequenceEvent.getEventType().equals(RXSequenceEvent.TYPE_CANCELLED)) {
                    mStartUpSequencerSubscription.unsubscribe();
                    mStartUpSequencerSubscription = null;

                    Intent killIntent = new Intent("com.symerex.mobiconnect.CLOSE_APP");
                    LocalBroadcastManager.getInstance(mWeakCurActivity.get()).sendBroadcast(killIntent);
                }
            }
        };

    }

    /**
     * Tasks inside a concat run in order, each starting only after the previous one completes.
     * Tasks inside a merge are each subscribed on a new thread, so they run in parallel and the
     * merge finishes when all of them have completed. An error from any task ends the whole chain
     * and reaches onError.
     */
    private Observable<RXSequenceEvent> createStartUpSequence(Activity activity) {

        // mandatory tasks run one after another
        Observable<RXSequenceEvent> mandatorySync = Observable.concat(
                Observable.concat(Observable.create(new RXSequencerTasks.LoadClientConfigSequencerTask(activity)),
                        Observable.create(new RXSequencerTasks.LoadClientDictionarySequencerTask(activity)),
                        Observable.create(new RXSequencerTasks.LoadABConfigSequencerTask(activity))),
                Observable.create(new RXSequencerTasks.InitializeAnalyticsTrackerSequencerTask(activity)),
                Observable.create(new RXSequencerTasks.InitializeEventContextSequencerTask(activity)),
                Observable.create(new RXSequencerTasks.PermissionCheckSequencerTask(activity)),
                Observable.create(new RXSequencerTasks.ClearEasterEggOverridesSequencerTask(activity)),
                Observable.create(new RXSequencerTasks.DefaultLocaleCheckTask(activity)),
                Observable.create(new RXSequencerTasks.InitNetworkManagerSequencerTask(activity)),
                Observable.create(new RXSequencerTasks.SupportedMediaClassesSequencerTask(activity)))
                .subscribeOn(Schedulers.newThread())
                .subscribeOn(Schedulers.trampoline());

        // mandatory tasks run in parallel
        Observable<RXSequenceEvent> mandatoryAsync = Observable.merge(
                Observable.create(new RXSequencerTasks.AppCheckSequencerTask(activity))
                        .subscribeOn(Schedulers.newThread())
                ,
                Observable.create(new RXSequencerTasks.GooglePlayServicesCheck(activity))
                        .subscribeOn(Schedulers.newThread()),
                Observable.create(new RXSequencerTasks.InitFilterManagerSequencerTask(activity))
                        .subscribeOn(Schedulers.newThread()));

        // vending setup
        Observable<RXSequenceEvent> vending = Observable.concat(
                Observable.create(new RXSequencerTasks.VendingRefreshSubscriptions(activity)),
                Observable.create(new RXSequencerTasks.InitVendingManagerTask(activity))).subscribeOn(Schedulers.io());

        // Facebook SDK setup runs in parallel with the two vending tasks, which run in order on
        // the io scheduler. Login state restore and the GCM registration check follow once both
        // branches are done.
        Observable<RXSequenceEvent> login = Observable.concat(
                Observable.merge(
                        Observable.create(new RXSequencerTasks.InitializeFacebookSDK(activity)).subscribeOn(Schedulers.newThread()),
                        vending),
                Observable.create(new Login.RestoreLoginStateTask(activity)),
                Observable.create(new RXSequencerTasks.CheckGCMRegistrationSequencerTask(activity)))
                .subscribeOn(Schedulers.newThread());

        // Overall order: all the sequential mandatory tasks first, then the three parallel checks,
        // then the login stage.
        return Observable.concat(
                mandatorySync,
                mandatoryAsync,
                login)
                .subscribeOn(Schedulers.newThread());
    }

    /**
     * Replaces the stored observable on every call, so getStartUpSequence returns the latest run.
     * cache() lets later subscribers receive replayed events instead of running the tasks again.
     */
    private void startInitializeSequence() {
        Activity curActivity = mWeakCurActivity.get();

        mStartUpSequenceObservable = createStartUpSequence(curActivity)
                .observeOn(AndroidSchedulers.mainThread())
                .cache();
        // Any earlier run's subscriber is detached first, so two subscribers never drive the state
        // machine at once.
        if (mStartUpSequencerSubscription != null) {
            stopInitializeSequence();
        }
        // If the activity has already been collected, no subscription is made and the run is not
        // started.
        if (mStartUpSequencerSubscription == null && curActivity != null) {
            setUpSubscription();
            mStartUpSequenceObservable.subscribe(mStartUpSequencerSubscription);
        }
    }

    /**
     * Detaching and nulling the subscriber is what lets startInitializeSequence subscribe again
     * later. When nothing is attached, this call does nothing.
     */
    private void stopInitializeSequence() {
        if (mStartUpSequencerSubscription != null) {
            mStartUpSequencerSubscription.unsubscribe();
            mStartUpSequencerSubscription = null;
        }
    }

    /**
     * Get a reference to the App Start Up Sequence
     *
     * @return App Startup Sequence
     */
    public Observable<RXSequenceEvent> getStartUpSequence() {
        return mStartUpSequenceObservable;
    }

    private void createStateMachine() {
        // Action for APP_START_UP: registers the close-app receiver with the current activity's
        // local broadcast manager, then starts the sequence. Each pass through APP_START_UP
        // registers a new receiver.
        StateMachineAction AppStartUpAction = new StateMachineAction() {
            @Override
            public void run() {
                Activity curActivity = mWeakCurActivity.get();
                if (curActivity != null) {
                    IntentFilter filter = new IntentFilter();
                    filter.addAction("com.symerex.mobiconnect.CLOSE_APP");
                    mCloseAppReceiver = new CloseAppBroadcastReceiver();
                    LocalBroadcastManager.getInstance(curActivity).registerReceiver(mCloseAppReceiver, filter);
                }

                startInitializeSequence();
            }
        };

        // Second action for APP_START_UP: cancels the sequence subscriber. On the first launch
        // only, it logs the launch type, then clears the stored type and the first-launch flag so
        // later passes skip the logging.
        StateMachineAction removeAppStartActionState = new StateMachineAction() {
            @Override
            public void run() {
                // remove App Start Action State
                stopInitializeSequence();
                if (SharedPrefsManager.getInstance().isAppLaunchFirstTime()) {
                    Analytics.logAppFirstLaunch(SharedPrefsManager.getInstance().getAppLaunchType());
                    SharedPrefsManager.getInstance().removePreference("app_launch_type");
                    SharedPrefsManager.getInstance().setAppLaunchFirstTime(false);
                }
            }
        };

        StateMachineAction InitState = new StateMachineAction() {
            @Override
            public void run() {
                startInitializeSequence();
            }
        };

        StateMachineAction StopInitState = new StateMachineAction() {
            @Override
            public void run() {
                stopInitializeSequence();
            }
        };

        // Used for FOREGROUND_ACTIVE: registers the network receiver on the application context,
        // logs the launch event for BaseActivity instances, and starts the server clock, which
        // FgToBgState stops again in BACKGROUND.
        StateMachineAction BgToFgState = new StateMachineAction() {
            @Override
            public void run() {
                Activity curActivity = mWeakCurActivity.get();
                if (curActivity != null) {
                    NetworkManager.getInstance().registerReceiver(curActivity.getApplicationContext());
                    if (curActivity instanceof BaseActivity) {
                        ((BaseActivity) curActivity).logAppLaunchEvent();
                    }
                }
                ServerClock.getInstance().start();
            }
        };

        StateMachineAction FgToBgState = new StateMachineAction() {
            @Override
            public void run() {
                Activity curActivity = mWeakCurActivity.get();
                if (curActivity != null) {
                    NetworkManager.getInstance().unregisterReceiver(curActivity.getApplicationContext());
                }
                ServerClock.getInstance().stop();
            }
        };


        // BACKGROUND_UNINITIALIZED needs no work, so its action is empty.
        StateMachineAction Background = new StateMachineAction() {
            @Override
            public void run() {
            }
        };

        // Each state gets its name and up to two actions; FOREGROUND_ACTIVE, BACKGROUND and
        // BACKGROUND_UNINITIALIZED have only one.
        mAppStartup = new StateMachineState(STATES.APP_START_UP, AppStartUpAction, removeAppStartActionState);
        mForegroundInitializing = new StateMachineState(STATES.FOREGROUND_INITIALIZING, InitState, StopInitState);
        mForegroundActive = new StateMachineState(STATES.FOREGROUND_ACTIVE, BgToFgState, null);
        mBackground = new StateMachineState(STATES.BACKGROUND, FgToBgState, null);
        mBackgroundUninitialized = new StateMachineState(STATES.BACKGROUND_UNINITIALIZED, Background, null);

        // Graph: BACKGROUND_UNINITIALIZED to APP_START_UP; APP_START_UP to FOREGROUND_ACTIVE or
        // back to BACKGROUND_UNINITIALIZED; FOREGROUND_ACTIVE to BACKGROUND; BACKGROUND to
        // APP_START_UP or FOREGROUND_INITIALIZING; FOREGROUND_INITIALIZING to FOREGROUND_ACTIVE or
        // BACKGROUND.
        mForegroundActiveToBackground = new StateMachineTransition(mForegroundActive, mBackground, null);
        mBackgroundToForegroundInitializing = new StateMachineTransition(mBackground, mForegroundInitializing, null);
        mForegroundInitializingToForegroundActive = new StateMachineTransition(mForegroundInitializing, mForegroundActive, null);
        mForegroundInitializingToBackground = new StateMachineTransition(mForegroundInitializing, mBackground, null);
        mBackgroundToAppStartUp = new StateMachineTransition(mBackground, mAppStartup, null);
        mBackgroundUninitializedToAppStartUp = new StateMachineTransition(mBackgroundUninitialized, mAppStartup, null);
        mAppStartUpToForegroundActive = new StateMachineTransition(mAppStartup, mForegroundActive, null);
        mAppStartUpToBackgroundUninitialized = new StateMachineTransition(mAppStartup, mBackgroundUninitialized, null);

        addState(mForegroundInitializing);
        addState(mForegroundActive);
        addState(mBackground);
        addState(mAppStartup);
        addState(mBackgroundUninitialized);

        addTransition(TRANSITIONS.BACKGROUND_TO_FOREGROUND_INIT, mBackgroundToForegroundInitializing);
        addTransition(TRANSITIONS.FOREGROUND_INIT_TO_FOREGROUND_ACTIVE, mForegroundInitializingToForegroundActive);
        addTransition(TRANSITIONS.FOREGROUND_ACTIVE_TO_BACKGROUND, mForegroundActiveToBackground);
        addTransition(TRANSITIONS.FOREGROUND_INIT_TO_BACKGROUND, mForegroundInitializingToBackground);
        addTransition(TRANSITIONS.BACKGROUND_TO_APP_START_UP, mBackgroundToAppStartUp);
        addTransition(TRANSITIONS.APP_START_UP_TO_FOREGROUND_ACTIVE, mAppStartUpToForegroundActive);
        addTransition(TRANSITIONS.APP_START_UP_TO_BACKGROUND_UNINITIALIZED, mAppStartUpToBackgroundUninitialized);
        addTransition(TRANSITIONS.BACKGROUND_UNINITIALIZED_TO_APP_START_UP, mBackgroundUninitializedToAppStartUp);

        // Starts in BACKGROUND_UNINITIALIZED, so the first resumed activity triggers the full
        // APP_START_UP path.
        mStateMachineContext = new StateMachineContext(mBackgroundUninitialized, null);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // Records every created activity so the close-app receiver can finish them all.
        mCurrentActivitiesQueue.offer(new WeakReference<>(activity));
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // Set before any dispatch because the state actions read the current activity from this
        // reference.
        mWeakCurActivity = new WeakReference<>(activity);
        if (mStateMachineContext.getCurrentStateName().equalsIgnoreCase(STATES.BACKGROUND_UNINITIALIZED)) {
            mStateMachineContext.dispatch(TRANSITIONS.BACKGROUND_UNINITIALIZED_TO_APP_START_UP);
        } else if (mStateMachineContext.getCurrentStateName().equalsIgnoreCase(STATES.BACKGROUND)) {
            Intent intent = mWeakCurActivity.get().getIntent();

            // A resume whose intent carries the MAIN action and LAUNCHER category reruns the full
            // start-up; any other intent only reinitializes through FOREGROUND_INITIALIZING. In
            // the remaining states, a resume dispatches nothing.
            if (intent.hasCategory(Intent.CATEGORY_LAUNCHER)
                    && Intent.ACTION_MAIN.equalsIgnoreCase(intent.getAction())) {
                mStateMachineContext.dispatch(TRANSITIONS.BACKGROUND_TO_APP_START_UP);
            } else {
                mStateMachineContext.dispatch(TRANSITIONS.BACKGROUND_TO_FOREGROUND_INIT);
            }
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // Only the stop of the last resumed activity counts as leaving the foreground. When
        // activity A opens B, Android resumes B before stopping A, so A's stop no longer matches
        // and the state stays in the foreground.
        if (mWeakCurActivity != null && mWeakCurActivity.get() == activity) {
            if (mStateMachineContext.getCurrentStateName().equalsIgnoreCase(STATES.FOREGROUND_ACTIVE)) {
                mStateMachineContext.dispatch(TRANSITIONS.FOREGROUND_ACTIVE_TO_BACKGROUND);
            } else if (mStateMachineContext.getCurrentStateName().equalsIgnoreCase(STATES.FOREGROUND_INITIALIZING)) {
                mStateMachineContext.dispatch(TRANSITIONS.FOREGROUND_INIT_TO_BACKGROUND);
            } else if (mStateMachineContext.getCurrentStateName().equalsIgnoreCase(STATES.APP_START_UP)) {
                mStateMachineContext.dispatch(TRANSITIONS.APP_START_UP_TO_BACKGROUND_UNINITIALIZED);
            }
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    /**
     * Registered by the APP_START_UP action, and it unregisters itself after handling one
     * broadcast, so each start-up uses a fresh instance.
     */
    private final class CloseAppBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Activity activityToKill;

            // close all activities on the queue
            while (!mCurrentActivitiesQueue.isEmpty()) {
                // poll removes each entry, so the queue ends empty; cleared references to
                // activities that have already been collected are skipped.
                activityToKill = mCurrentActivitiesQueue.poll().get();
                if (activityToKill != null) {
                    activityToKill.finish();
                }
            }
            LocationChecker.getInstance(context.getApplicationContext()).clearLocationChecker();
            // Detaches the sequence subscriber so no later sequence events reach the state machine
            // after the activities are finished.
            stopInitializeSequence();
            LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
        }
    }
}
