/*
 * Base for the playback tests. A @Before step sets the country, loads purchases and sets the media
 * volume, and static helpers start the app, switch the active network and poll the screen. MSISDN
 * is the user whose token launchSignedIn saves, and PROFILE is the profile whose stream calls
 * subclasses read from the server. JUnit runs CarrierPhone's @Before methods before this one, so
 * this setup builds on the carrier phone.
 */
package com.symerex.client.connect.core.media;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.symerex.client.connect.core.login.Authentication;
import com.symerex.client.connect.core.login.Login;
import com.symerex.client.connect.mobile.CarrierPhone;
import com.symerex.client.connect.mobile.Start;
import com.symerex.client.rest.data.AuthTokenResponse;

import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * The device the playback tests use: a T-Mobile phone (CarrierPhone) in the United States (the location check before playback
 * reads the network's country), its media volume half up, whose user, Alex (p_1001, Basic Pack bought), signed in on an earlier
 * run, so the account and its token are already on the device when the app starts.
 */
public abstract class PlaybackPhone extends CarrierPhone {

    public static final String MSISDN = "14255550101";
    public static final String PROFILE = "p_1001";

    @Before
    public void placeInUnitedStates() {
        inCountry("us");
        alexsPurchases();
        // its media volume is up (muting is the player's choice)
        AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        // Half the maximum by integer division, so a maximum of 15 gives 7; flags 0 shows no
        // volume UI.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 2, 0);
    }

    /** Starts the app with the user signed in, past the permission dialog and the EULA, on the home screen once the session is restored. */
    protected static Start launchSignedIn() throws Exception {
        AuthTokenResponse token = new AuthTokenResponse();
        token.access_token = server.Backend.accessTokenFor(MSISDN);
        // 3600 seconds, one hour, so the token stays fresh for the whole test.
        token.expires_in = 3600L;
        // Saved before the app starts, so that the start finds the account and restores the
        // session.
        new Authentication(RuntimeEnvironment.getApplication()).saveAccount(token);
        Start app = launch();
        // the app restores the session at start (profile, devices, vending, media library)
        for (int i = 0; i < 100 && !Login.isUserLoggedIn(app.current()); i++) {
            app.settle(200);
        }
        return app;
    }

    /** Starts the app and, as a first-time user does, allows the permissions and accepts the EULA (Start.toHome). */
    protected static Start launch() throws Exception {
        Start app = new Start();
        app.toHome();
        return app;
    }

    /** The phone's data connection from now on: a ConnectivityManager type and, for mobile, a network subtype. */
    protected static void setNetwork(int type, int subtype) {
        Application app = RuntimeEnvironment.getApplication();
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Reported as connected and available; every later connectivity lookup sees this network.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, subtype, true, NetworkInfo.State.CONNECTED));
    }

    /** Waits up to the time given for the screen to show the text; returns the screen. */
    protected static String awaitScreen(Start app, String text, long millis) throws Exception {
        // Checks in 500 ms steps, so 8000 ms allows up to 16 settles; the screen is returned
        // whether or not the text appeared, and callers assert on it.
        for (long waited = 0; waited < millis && !app.screen().contains(text); waited += 500) {
            app.settle(500);
        }
        return app.screen();
    }
}
