/*
 * Shows that sign-in is checked before the network. Signed out, the inline attempt fails with no
 * dialog, a full-screen request opens login, and backing out gives the not-signed-in alert. On a
 * 2G connection the same request signs the user in through the carrier, and then the network check
 * refuses it.
 */
package com.symerex.client.connect.core.media.authorization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;

import com.symerex.client.connect.core.login.Login;
import com.symerex.client.connect.core.media.PlaybackPhone;
import com.symerex.client.connect.mobile.Start;
import com.symerex.client.connect.mobile.login.LoginActivity;

import org.junit.Test;

import java.util.Collections;

import server.Backend;

/** The first checks before playback: sign-in, then the network; a full-screen request tries a check's resolution, an inline one fails quietly. */
public class SignInAndNetworkCheckTest extends PlaybackPhone {

    /**
     * Signed out: the sign-in comes first; backing out of it stops playback. Then on a 2G connection the
     * carrier signs the user in and the network check, which comes next, refuses.
     */
    @Test
    public void signInComesBeforeTheNetworkCheck() throws Exception {
        Start app = launch();
        app.act("link:symerex://tmobiletvhd/clip/cl_storm_warning");
        awaitScreen(app, "Storm Warning for the Coast", 10000);
        app.settle(2000);
        // inline the refusal is quiet
        String screen = app.screen();
        // The screen dump marks dialogs with "-- dialog", so its absence means the inline refusal
        // showed nothing.
        assertTrue(screen, screen.contains("Storm Warning for the Coast") && !screen.contains("-- dialog"));

        app.act("tap:#watch_btn");
        app.settle(2000);
        assertEquals(LoginActivity.class, app.current().getClass());
        app.act("back");
        screen = awaitScreen(app, "Playback not allowed: the user is not signed in", 5000);
        assertTrue(screen, screen.contains("Playback not allowed: the user is not signed in"));
        app.act("tap:OK");

        // the phone leaves Wi-Fi for a 2G network
        setNetwork(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_GPRS);
        app.act("link:symerex://tmobiletvhd/clip/cl_storm_warning");
        awaitScreen(app, "Storm Warning for the Coast", 10000);
        app.act("tap:#watch_btn");
        screen = awaitScreen(app, "Insufficient Network", 10000);
        assertTrue(screen, screen.contains("Your network connection is too slow to play video."));
        // The user is still signed in, so the refusal came from the network check after the
        // sign-in check passed.
        assertTrue(Login.isUserLoggedIn(app.current()));
        // No stream call in either run, so both refusals came before playback started.
        assertEquals(Collections.emptyList(), Backend.streamCalls(PROFILE));
    }
}
