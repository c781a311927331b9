/*
 * Runs a login screen that subscribes to an authentication stream and turns each outcome into the
 * bundle returned through the account authenticator. It then either closes the screen or reports
 * the error. Subclasses pass the stream to loginWithAuth and decide how sign-in options look; the
 * stream runs on a computation thread and its results are handled on the main thread. A SUCCESS
 * outcome starts the post-auth login sequence, and the activity finishes only when that sequence
 * reports true; cancels, errors and unknown outcomes go to the overridable onError. The Wi-Fi
 * prompt helpers let a subclass ask the user to switch networks before retrying its own check.
 */
package com.symerex.client.connect.mobile.login;

import android.accounts.AccountAuthenticatorActivity;
import android.accounts.AccountManager;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.symerex.client.connect.core.log.MobiLog;
import com.symerex.client.connect.core.login.AuthenticateResult;
import com.symerex.client.connect.core.login.Authentication;
import com.symerex.client.connect.core.login.Login;
import com.symerex.client.connect.core.ui.OverlayDialog;
import com.symerex.client.connect.core.ui.alert.ErrorAlert;
import com.symerex.client.connect.core.ui.alert.ErrorType;
import com.symerex.client.connect.core.util.NetworkManager;
import com.symerex.client.connect.core.util.PermissionManager;
import com.symerex.client.connect.core.util.UIUtils;
import com.symerex.client.connect.mobile.R;

import rx.Observable;
import rx.SingleSubscriber;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

/**
 * Activity for showing our login views
 */
abstract class AbstractLoginActivity extends AccountAuthenticatorActivity implements View.OnClickListener {
    public static final String TAG = "LoginActivity";

    /**
     * Set by loginWithAuth so onDestroy can unsubscribe it; each call overwrites it, so only the
     * latest attempt is cancelled there.
     */
    private Subscription mAuthenticateSubscription;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        UIUtils.setScreenOrientation(this);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login);
        findViewById(R.id.close_icon).setOnClickListener(this);
        findViewById(R.id.need_help_btn).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.close_icon:
                finish();
                break;
            case R.id.need_help_btn:
                showNeedHelpDialog();
                break;
        }
    }

    /**
     * Shows or hides the progress overlay. Turning it on also hides any previous login error and
     * the sign-in options, but turning it off restores neither, so callers must show them again
     * themselves.
     */
    public void showProgressUI(boolean on) {
        View progressLayout = findViewById(R.id.progress_layout);
        progressLayout.setVisibility(on ? View.VISIBLE : View.GONE);

        if(on) {
            // manually tint the spinner below API 21
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                ProgressBar spinner = (ProgressBar) progressLayout.findViewById(R.id.spinner);
                if(spinner.getIndeterminateDrawable() != null) {
                    // mutate() gives this spinner its own drawable state, so the colour filter
                    // does not tint other views that share the same drawable.
                    spinner.getIndeterminateDrawable().mutate()
                            .setColorFilter(UIUtils.getColor(this, R.color.highlight), PorterDuff.Mode.SRC_IN);
                }
            }

            findViewById(R.id.login_error).setVisibility(View.GONE);
            showSigninOptions(false);
        }
    }

    /**
     * Shows or hides the sign-in buttons; showProgressUI(true) calls it with false while a login
     * is in progress.
     */
    public abstract void showSigninOptions(boolean show);

    /**
     * Runs the stream on the computation scheduler and delivers each result on the main thread,
     * then dispatches on the result type. subscribe gets only an onNext action, so failures must
     * arrive as AuthenticateResult values of type ERROR rather than through the stream's error
     * channel.
     */
    protected final void loginWithAuth(Observable<AuthenticateResult> authObservable) {
        mAuthenticateSubscription = authObservable.subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<AuthenticateResult>() {
                    @Override
                    public void call(final AuthenticateResult result) {
                        switch (result.getResult()) {
                            case SUCCESS:
                                finishRestOfLogin();
                                break;
                            case CANCELLED:
                                // A cancel clears the authenticator result before onError runs, so
                                // no error bundle is returned.
                                setResult(null);
                                onError(result);
                                break;
                            case ERROR:
                                // error is not handled until user closes it
                                setResult(result);
                                // The alert uses the result's own ErrorAlert, and that same error
                                // has already filled the error bundle through setResult.
                                new ErrorAlert.Builder(result.getError())
                                        .onErrorDismissed(new ErrorAlert.DefaultErrorListener() {
                                            @Override
                                            public void onUserDismissedError(ErrorType errorType) {
                                                AbstractLoginActivity.this.onError(result);
                                            }
                                        })
                                        .show(AbstractLoginActivity.this);
                                break;
                            default:
                                // Any result type not listed above is logged and treated like a
                                // failure.
                                MobiLog.getLog().e(TAG, "Unknown authenticate result {}", result.getResult());
                                onError(result);
                                break;
                        }
                    }
                });

    }

    /**
     * Runs after a SUCCESS outcome and first requires a stored auth token, throwing AssertionError
     * if none is found. It then runs the post-auth sequence on a new thread and handles its
     * Boolean on the main thread. True sets a SUCCESS bundle and finishes. False is treated as a
     * cancel, and a thrown error sets a generic authentication error bundle; in both of these
     * cases onError receives null.
     */
    private void finishRestOfLogin() {
        if (!new Authentication(this).hasAuthToken()) {
            throw new AssertionError("Auth sequence complete but no auth token available!");
        }

        Login.postAuthLoginSequence(this)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SingleSubscriber<Boolean>() {
                    @Override
                    public void onSuccess(Boolean success) {
                        if (!success) {
                            MobiLog.getLog().d(TAG, "login sequence cancelled");
                            setResult(null);
                            // The qualified call is needed because SingleSubscriber has its own
                            // onError method, which an unqualified call would reach instead.
                            AbstractLoginActivity.this.onError(null);
                            return;
                        }

                        setResult(new AuthenticateResult(AuthenticateResult.ResultType.SUCCESS));
                        AbstractLoginActivity.this.finish();
                    }

                    @Override
                    public void onError(Throwable error) {
                        MobiLog.getLog().e(TAG, "login sequence threw {}", error);
                        setErrorResult();
                        AbstractLoginActivity.this.onError(null);
                    }
                });
    }

    /**
     * Default failure handling logs the result type, or null when no result exists, and closes the
     * activity; subclasses can override it to stay open.
     */
    protected void onError(AuthenticateResult errorResult) {
        MobiLog.getLog().e(TAG, "authentication error. result {}", errorResult != null ? errorResult.getResult() : null);
        finish();
    }

    /**
     * Builds a generic AUTHENTICATION_ERROR result for failures that carry no AuthenticateResult
     * of their own, such as an exception thrown by the post-auth sequence.
     */
    private void setErrorResult() {
        ErrorAlert.Builder errorBuilder = new ErrorAlert.Builder(ErrorType.AUTHENTICATION_ERROR);
        AuthenticateResult result = new AuthenticateResult(errorBuilder.build());
        setResult(result);
    }

    /**
     * Null clears the authenticator result. SUCCESS yields the account name and type from string
     * resources, and every other type yields an error code and message taken from the result's
     * ErrorAlert.
     */
    private void setResult(AuthenticateResult result) {
        if (result == null) {
            setAccountAuthenticatorResult(null);
            return;
        }

        if (result.getResult() == AuthenticateResult.ResultType.SUCCESS) {
            final String accountName = getString(R.string.ACCOUNT_NAME);
            final String accountType = getString(R.string.ACCOUNT_TYPE);

            final Bundle acctInfo = new Bundle(2);
            acctInfo.putString(AccountManager.KEY_ACCOUNT_NAME, accountName);
            acctInfo.putString(AccountManager.KEY_ACCOUNT_TYPE, accountType);
            setAccountAuthenticatorResult(acctInfo);
        } else {
            // bundle up info about the error
            ErrorAlert error = result.getError();
            final Bundle errorData = new Bundle(2);
            // The code is the ErrorType's ordinal, so reordering the enum constants changes the
            // codes that callers receive; the first constant maps to 0.
            errorData.putInt(AccountManager.KEY_ERROR_CODE, error.getErrorType().ordinal());
            errorData.putString(AccountManager.KEY_ERROR_MESSAGE, error.getMessage(this));
            setAccountAuthenticatorResult(errorData);
        }
    }

    /**
     * Shows a non-cancelable alert asking the user to turn off Wi-Fi, and dismissing it starts the
     * switch to the mobile network. A successful switch runs onWifiOff so the caller can repeat
     * its own check; a failed one sends the subscriber an error.
     */
    protected final void showTurnOffWifiDialog(final Subscriber<? super AuthenticateResult> subscriber,
                                final Runnable onWifiOff) {
        new ErrorAlert.Builder(ErrorType.AUTHENTICATION_ERROR)
                .message(R.string.error_no_wifi_auth)
                .title(R.string.turn_off_wifi_title)
                .analytics("error_auth",
                        "No Cellular Connection",
                        getString(R.string.auth_error_no_network_connection))
                .isCancelable(false)
                .button(R.string.turn_off_wifi)
                .onErrorDismissed(new ErrorAlert.DefaultErrorListener() {
                    @Override
                    public void onUserDismissedError(final ErrorType errorType) {
                        switchToMobileNetwork(subscriber, onWifiOff);
                    }
                })
                .show(this);
    }

    /**
     * No observeOn is applied, so onWifiOff and the subscriber calls run on whatever thread the
     * switch observable emits on. Nothing is emitted when the subscriber has already unsubscribed.
     */
    private void switchToMobileNetwork(final Subscriber<? super AuthenticateResult> subscriber, final Runnable onWifiOff) {
        NetworkManager.getInstance()
                .createSwitchToMobileNetworkObservable()
                .subscribeOn(Schedulers.newThread())
                .subscribe(new Action1<Boolean>() {
                    @Override
                    public void call(Boolean connected) {
                        if (connected) {
                            onWifiOff.run();
                        } else if (!subscriber.isUnsubscribed()) {
                            subscriber.onNext(new AuthenticateResult(
                                    new ErrorAlert.Builder(ErrorType.NETWORK_ERROR)
                                            .message(R.string.cell_network_fail)
                                            .analytics("error_auth", "Generic network error")
                                            .build()));
                            subscriber.onCompleted();
                        }
                    }
                });
    }

    @Override
    protected void onDestroy() {
        finish();
        // Unsubscribing stops a late authentication result from being handled by an activity that
        // is being destroyed.
        if(mAuthenticateSubscription != null) {
            // cancel the auth task if in progress
            mAuthenticateSubscription.unsubscribe();
        }
        super.onDestroy();
    }

    /**
     * Inflates the help layout in an overlay and fills its title and guide with the app name. The
     * dialog's own close icon dismisses only the overlay, not the activity.
     */
    protected void showNeedHelpDialog() {
        final OverlayDialog needHelpDialog = new OverlayDialog();
        final View needHelpDialogView = needHelpDialog.show(this, R.layout.dialog_login_need_help, -1, -1, null, null, null, null);

        final String appName = getString(R.string.app_name);
        final TextView loginHelpTitle = (TextView)needHelpDialogView.findViewById(R.id.login_help_title);
        loginHelpTitle.setText(getString(R.string.login_help_title, appName));
        final TextView loginHelpGuide = (TextView)needHelpDialogView.findViewById(R.id.login_help_guide);
        loginHelpGuide.setText(getString(R.string.login_help_guide, appName));

        needHelpDialogView.findViewById(R.id.close_icon).setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    needHelpDialog.dismissOverlayDialog();
                }
            });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Runs after the framework's handling and forwards the result, together with this
        // activity, to the shared PermissionManager.
        PermissionManager.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }
}
