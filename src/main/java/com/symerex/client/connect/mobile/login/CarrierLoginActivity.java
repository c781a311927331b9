/*
 * Offers carrier and Facebook sign-in and starts the chosen authentication through loginWithAuth.
 * Which buttons and description appear depends on whether each method is supported, and button
 * labels reflect the current auth type. When only carrier auth is available, onStart begins it
 * without user action. Each button click first runs the logout sequence, records the attempted
 * type, and then starts the matching stream. On failure onError keeps the activity open, restores
 * the options and shows a message chosen by the recorded type; concrete subclasses supply the
 * carrier stream.
 */
package com.symerex.client.connect.mobile.login;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.facebook.CallbackManager;
import com.symerex.client.connect.core.login.AuthenticateResult;
import com.symerex.client.connect.core.login.Login;
import com.symerex.client.connect.core.login.SecondaryFacebookAuth;
import com.symerex.client.connect.core.util.CarrierUtil;
import com.symerex.client.connect.core.util.UIUtils;
import com.symerex.client.connect.mobile.R;

import rx.Observable;
import rx.Single;
import rx.functions.Action0;

/**
 * Activity for showing our carrier-specific views
 */
abstract class CarrierLoginActivity extends AbstractLoginActivity {
    /**
     * Created in onCreate and shared with the Facebook auth single; onActivityResult feeds it
     * results so the Facebook login can complete.
     */
    private CallbackManager mCallbackManager;
    /**
     * Set just before each click-started attempt and read by onError to pick the failure text. It
     * stays unset for the automatic attempt in onStart.
     */
    private Login.AuthType mCurrentAuthAttempt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mCallbackManager = CallbackManager.Factory.create();

        findViewById(R.id.close_icon).setOnClickListener(this);
        showSigninOptions(true);
    }

    @Override
    public void showSigninOptions(boolean show) {
        findViewById(R.id.sign_in_options_layout).setVisibility(show ? View.VISIBLE : View.GONE);

        if(show) {
            final TextView signInDescription = (TextView) findViewById(R.id.sign_in_description);
            boolean showCarrier = CarrierUtil.isCarrierAuthSupported(this);
            boolean showFB = Login.isFacebookSupported(this);
            // Both supported gives the carrier-and-Facebook description, Facebook only gives the
            // Facebook one, and neither gives the cellular network error. Carrier only leaves text
            // null, which clears the description.
            String text = null;
            if(showCarrier && showFB) {
                text = getResources().getString(R.string.sign_in_carrier_fb_desc, getString(R.string.carrier_name));
            } else if(showFB) {
                text = getResources().getString(R.string.sign_in_fb_desc, getString(R.string.carrier_name));
            } else if(!showCarrier) {
                text = getResources().getString(R.string.cellular_network_error, getString(R.string.carrier_name));
            }

            signInDescription.setText(text);

            // The current auth type only changes labels: an existing carrier sign-in shows a
            // stay-signed-in label, and a Facebook sign-in offers another account.
            Login.AuthType authType = Login.getAuthType(this);

            if (showCarrier) {
                Button carrierSignIn = (Button) findViewById(R.id.carrier_sign_in_btn);
                carrierSignIn.setOnClickListener(this);
                if (authType == Login.AuthType.CARRIER) {
                    carrierSignIn.setText(getString(R.string.sign_in_stay_signed_in_with_carrier,
                            getString(R.string.carrier_name)));
                } else {
                    carrierSignIn.setText(getString(R.string.sign_in_with_carrier_btn, getString(R.string.carrier_name)));
                }

                // manually color drawable for <= API 21
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
                    if(carrierSignIn.getBackground() != null) {
                        carrierSignIn.getBackground().mutate()
                                .setColorFilter(UIUtils.getColor(this, R.color.highlight), PorterDuff.Mode.SRC_IN);
                    }
                }
                carrierSignIn.setVisibility(View.VISIBLE);
            }

            if (showFB) {
                // The help button is made visible only on the Facebook path.
                findViewById(R.id.need_help_btn).setVisibility(View.VISIBLE);
                Button fbSignIn = (Button) findViewById(R.id.fb_sign_in_btn);
                fbSignIn.setVisibility(View.VISIBLE);
                if (authType == Login.AuthType.FACEBOOK) {
                    fbSignIn.setText(R.string.sign_in_with_another_fb_account);
                } else {
                    fbSignIn.setText(R.string.sign_in_with_fb);
                }
                fbSignIn.setOnClickListener(this);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Passes every activity result to the Facebook callback manager, whatever the request
        // code.
        mCallbackManager.onActivityResult(requestCode, resultCode, data);
    }

    protected abstract Observable<AuthenticateResult> createCarrierAuthObservable();

    private Observable<AuthenticateResult> createFacebookSecondaryAuthObservable() {
        // Converted to an observable so it goes through loginWithAuth just like the carrier
        // stream.
        return new SecondaryFacebookAuth().createFacebookSecondaryAuthSingle(this, mCallbackManager).toObservable();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // carrier auth only & FB not supported. Try to auth without any user action
        if(CarrierUtil.isCarrierAuthSupported(this) && !Login.isFacebookSupported(this)) {
            // Runs on every start, so coming back to the screen retries carrier auth when it is
            // the only method.
            showProgressUI(true);
            loginWithAuth(createCarrierAuthObservable());
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fb_sign_in_btn:
                showProgressUI(true);
                // The new attempt starts only after the logout sequence completes, so the previous
                // session is cleared first.
                Login.performLogoutSequence(this).subscribe(new Action0() {
                    @Override
                    public void call() {
                        mCurrentAuthAttempt = Login.AuthType.FACEBOOK;
                        loginWithAuth(createFacebookSecondaryAuthObservable());
                    }
                });
                break;
            case R.id.carrier_sign_in_btn:
                // Tapping carrier sign-in while already signed in with carrier just closes the
                // screen and keeps the current session.
                if(Login.getAuthType(v.getContext()) == Login.AuthType.CARRIER) {
                    finish(); // already "signed in"
                } else {
                    showProgressUI(true);
                    Login.performLogoutSequence(this).subscribe(new Action0() {
                        @Override
                        public void call() {
                            mCurrentAuthAttempt = Login.AuthType.CARRIER;
                            loginWithAuth(createCarrierAuthObservable());
                        }
                    });
                }
                break;
            default:
                // The close and help buttons fall through to the base handler.
                super.onClick(v);
                break;
        }
    }


    @Override
    protected void onError(AuthenticateResult errorResult) {
        showProgressUI(false);
        showSigninOptions(true);
        final TextView errorMsg = (TextView) findViewById(R.id.login_error);
        if (mCurrentAuthAttempt == Login.AuthType.CARRIER) {
            errorMsg.setText(getResources().getString(R.string.sign_in_carrier_failure_message));
        } else if (mCurrentAuthAttempt == Login.AuthType.FACEBOOK) {
            errorMsg.setText(getResources().getString(R.string.sign_in_form_failure_message));
        }
        errorMsg.setVisibility(View.VISIBLE);
    }
}
