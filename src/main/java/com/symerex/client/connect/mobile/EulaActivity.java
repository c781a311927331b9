/*
 * Loads the HTML text and wires the two buttons, with back as a third exit. The server call on
 * accept runs in the background and is never awaited. Decline checks the locally stored EULA state
 * before it asks the app to close. Every exit goes through one helper that broadcasts and then
 * finishes.
 */
package com.symerex.client.connect.mobile;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import com.symerex.client.connect.core.analytics.Analytics;
import com.symerex.client.connect.core.login.Authentication;
import com.symerex.client.connect.core.ui.alert.ErrorAlert;
import com.symerex.client.connect.core.ui.alert.ErrorType;
import com.symerex.client.connect.core.util.SharedPrefsManager;
import com.symerex.client.rest.data.ProfileErrorResponse;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

/**
 * The end user licence agreement in full, with accept and decline. Accepting records the
 * acceptance (on the server too when the user has a profile); declining closes the app. Either
 * way the EULA_ACTIVITY_FINISHED broadcast tells listeners the screen is done.
 */
public class EulaActivity extends BaseMobileActivity {

    public static final String TAG = EulaActivity.class.getSimpleName();
    public static final String EULA_ACTIVITY_FINISHED = "com.symerex.mobiconnect.EULA_ACTIVITY_FINISHED";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_eula);
        initActionBar();

        TextView text = (TextView) findViewById(R.id.eula_text);
        // The text comes from a string resource as HTML. LinkMovementMethod makes its links
        // respond to taps.
        text.setText(Html.fromHtml(getString(R.string.eula_full_text)));
        text.setMovementMethod(LinkMovementMethod.getInstance());

        findViewById(R.id.eula_accept_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                accept();
            }
        });
        findViewById(R.id.eula_decline_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                decline();
            }
        });
    }

    private void accept() {
        Authentication auth = new Authentication(getApplicationContext());
        if (auth.hasProfileId()) {
            // The activity finishes without waiting for this call. An error response or a failure
            // is only logged, so the local acceptance stands either way.
            auth.createUpdateProfileObservable(null, "true")
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Action1<ProfileErrorResponse>() {
                        @Override
                        public void call(ProfileErrorResponse errorResponse) {
                            if (errorResponse != null) {
                                getLog().w(TAG, "EULA acceptance not stored on the server: {}", errorResponse.error_message);
                            }
                        }
                    }, new Action1<Throwable>() {
                        @Override
                        public void call(Throwable throwable) {
                            getLog().w(TAG, "EULA acceptance not stored on the server: {}", throwable.toString());
                        }
                    });
        }
        // Decline checks this local flag, so once it is set, declining no longer closes the app.
        SharedPrefsManager.getInstance().setEULAState(true);
        Analytics.logEulaAccepted(getScreenName());
        finishWithBroadcast();
    }

    private void decline() {
        // Listeners hear that the screen is done before they are asked to close the app.
        finishWithBroadcast();
        // Only a user who never accepted is sent away. One who accepted earlier and opened the
        // EULA again just leaves this screen.
        if (!SharedPrefsManager.getInstance().getEULAState()) {
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.symerex.mobiconnect.CLOSE_APP"));
        }
    }

    private void finishWithBroadcast() {
        // Accept, decline and back all pass through here, so each exit sends exactly one finished
        // broadcast.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(EULA_ACTIVITY_FINISHED));
        finish();
    }

    @Override
    public void onBackPressed() {
        // Leaving without an answer keeps the EULA unanswered; the EULA dialog is still there.
        finishWithBroadcast();
    }

    @Override
    public String getScreenName() {
        // This name is also passed to the analytics event that accept logs.
        return "OBE/EULA";
    }

    @Override
    protected void refreshUI(String action) {
    }

    @Override
    protected ErrorAlert.DefaultErrorListener getOnErrorListener() {
        return new ErrorAlert.DefaultErrorListener();
    }
}
