/*
 * Checks the mobile-data hint on a CarrierPhone device. Wi-Fi is off at launch, and the home
 * screen must offer to turn it on. Tapping the hint's action must enable Wi-Fi, make Wi-Fi the
 * active network type and remove the hint.
 */
package com.symerex.client.connect.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Started on mobile data, the home screen hints to turn Wi-Fi on, and its action does. */
public class WifiHintTest extends CarrierPhone {

    @Test
    public void onMobileDataTheHintTurnsWifiOn() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // Wi-Fi is switched off before the app starts, which puts the start on mobile data.
        wifi.setWifiEnabled(false);
        Start app = new Start();
        app.launch();
        app.act("tap:OK");
        app.act("allow");
        // the gateway user has accepted the EULA: home comes at once, with the hint
        String home = app.waitFor("Turn on Wi-Fi");
        assertTrue(home, home.contains("You are using mobile data. Turn on Wi-Fi for the best picture."));
        // The three checks that follow need the tap to have changed both the Wi-Fi state and the
        // connectivity manager's active network.
        app.act("tap:Turn on Wi-Fi");
        assertTrue(wifi.isWifiEnabled());
        assertEquals(ConnectivityManager.TYPE_WIFI, ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
                .getActiveNetworkInfo().getType());
        assertFalse(app.screen(), app.screen().contains("Turn on Wi-Fi"));
    }
}
