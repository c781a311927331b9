/*
 * Builds the carrier authentication stream: on each subscription it checks the network, fetches a
 * carrier auth token, emits one result and completes. Unless the bypass flag is set, Wi-Fi
 * triggers the turn-off-Wi-Fi prompt, which re-runs the check after a successful switch. Being
 * outside the carrier network emits an error result instead. Any error from the token fetch is
 * replaced by a fixed carrier-specific message.
 */
package com.symerex.client.connect.mobile.login;

import com.symerex.client.connect.core.login.AuthenticateResult;
import com.symerex.client.connect.core.login.Authentication;
import com.symerex.client.connect.core.ui.alert.ErrorAlert;
import com.symerex.client.connect.core.ui.alert.ErrorType;
import com.symerex.client.connect.core.util.CarrierUtil;
import com.symerex.client.connect.core.util.ClientConfigManager;
import com.symerex.client.connect.mobile.R;
import com.symerex.client.util.NetworkType;
import com.symerex.client.util.NetworkUtil;

import rx.Observable;
import rx.Subscriber;

public class LoginActivity extends CarrierLoginActivity {
    @Override
    protected Observable<AuthenticateResult> createCarrierAuthObservable() {
        return Observable.create(new Observable.OnSubscribe<AuthenticateResult>() {
            @Override
            public void call(Subscriber<? super AuthenticateResult> subscriber) {
                // Runs on the subscribing thread; through loginWithAuth that is the computation
                // scheduler, keeping the token fetch off the main thread.
                checkInNetwork(subscriber);
            }
        });
    }

    /**
     * Example: the flag is off and the device is on Wi-Fi. The user turns Wi-Fi off, the switch
     * succeeds, and this method runs again with the same subscriber; now on mobile data inside the
     * carrier network, it reaches performAuth.
     */
    private void checkInNetwork(final Subscriber<? super AuthenticateResult> subscriber) {

        final boolean isBypassCarrierNetworkEnabled = ClientConfigManager.getInstance().getBool(
                "CONFIG_BYPASS_CARRIER_NETWORK_CHECK");
        if (!isBypassCarrierNetworkEnabled) {
            final NetworkType networkType = NetworkUtil.getNetworkInfo(this).networkType;
            if (NetworkType.WIFI == networkType) {
                showTurnOffWifiDialog(subscriber, new Runnable() {
                    @Override
                    public void run() {
                        checkInNetwork(subscriber);
                    }
                });
                // Nothing is emitted yet; the dialog path later either retries here or emits a
                // network error.
                return;
            }

            if (!CarrierUtil.isInNetwork()) {
                if (!subscriber.isUnsubscribed()) {
                    subscriber.onNext(
                        new AuthenticateResult(
                            new ErrorAlert.Builder(ErrorType.AUTHENTICATION_ERROR)
                                    .title(R.string.carrier_error_title)
                                    .message(R.string.carrier_not_supported)
                                    .build()));
                    subscriber.onCompleted();
                }
                return;
            }
        }

        performAuth(subscriber);
    }

    private void performAuth(final Subscriber<? super AuthenticateResult> subscriber) {
        // The fetch returns its result directly on the calling thread.
        AuthenticateResult result = new Authentication(this).fetchCarrierAuthToken();

        // replace any error with a carrier-specific message
        if (result.getResult() == AuthenticateResult.ResultType.ERROR) {
            result = new AuthenticateResult(
                new ErrorAlert.Builder(ErrorType.AUTHENTICATION_ERROR)
                        .message(R.string.cannot_authenticate_tmobile_device)
                        .build());
        }

        // Emits only while the subscriber is still subscribed, for example not after onDestroy has
        // cancelled the attempt.
        if (!subscriber.isUnsubscribed()) {
            subscriber.onNext(result);
            subscriber.onCompleted();
        }
    }
}
