/*
 * Checks on the home screen that losing the network shows the generic no-connection dialog, and
 * that airplane mode shows a different one. Choosing Settings there sends the user to the airplane
 * settings outside the app and finishes the app. Each alert's text is checked to exclude the other
 * alert.
 */
package com.symerex.client.connect.mobile;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;

/** The network going away gives the network alert; airplane mode gives its own alert, whose Settings opens the airplane settings and closes the app. */
public class ConnectivityTest extends Start.Device {

    @Test
    public void networkLossAndAirplaneModeGiveTheirAlerts() throws Exception {
        Start app = new Start();
        app.toHome();
        app.act("network:off");
        String lost = app.screen();
        assertTrue(lost, lost.contains("No connection") && lost.contains("You are not connected to the Internet."));
        assertFalse(lost, lost.contains("Airplane mode is on"));
        app.act("tap:Close");
        app.act("network:on");
        // Once the network is back and the first alert is closed, no dialog may remain.
        assertFalse(app.screen(), app.screen().contains("-- dialog"));

        // The home activity is kept because after Settings there is no current activity to ask.
        Activity home = app.current();
        app.act("airplane:on");
        String airplane = app.screen();
        assertTrue(airplane, airplane.contains("Airplane mode is on") && airplane.contains("Exit"));
        assertFalse(airplane, airplane.contains("No connection"));
        app.act("tap:Settings");
        // Intents that leave the app show up in the screen text instead of opening anything.
        assertTrue(app.screen(), app.screen().contains("opens outside the app: android.settings.AIRPLANE_MODE_SETTINGS"));
        assertTrue(home.isFinishing());
        assertNull(app.screen(), app.current());
    }
}
