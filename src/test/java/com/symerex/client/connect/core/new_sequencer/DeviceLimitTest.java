/*
 * Signs in with the carrier account on a fresh start, with the backend's gateway number set to a
 * subscriber who is already at the device limit. The test walks the menu to carrier sign-in, turns
 * off Wi-Fi when asked, and waits for the device-limit alert. It then dismisses the alert and
 * checks that the sign-in was undone: the login screen with an error, no stored token,
 * Login.isUserLoggedIn false, and "Sign in" back on the main screen after Close.
 */
package com.symerex.client.connect.core.new_sequencer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.symerex.client.connect.core.login.Login;
import com.symerex.client.connect.mobile.CarrierPhone;
import com.symerex.client.connect.mobile.MainActivity;
import com.symerex.client.connect.mobile.R;
import com.symerex.client.connect.mobile.Start;
import com.symerex.client.connect.mobile.login.LoginActivity;

import org.junit.Test;

public class DeviceLimitTest extends CarrierPhone {

    /**
     * A subscriber who has registered the maximum of devices signs in on a new one: the device-limit
     * alert names the registered devices, and dismissing it signs the user out again.
     */
    @Test
    public void signInBeyondTheDeviceLimitIsUndone() throws Exception {
        // The backend picks the subscriber from this number, and that subscriber's data must hold
        // the three registered devices the alert lists.
        server.Backend.setGatewayMsisdn("14255550103");
        Start app = new Start();
        app.toHome();
        app.act("tap:Open menu");
        app.act("tap:Sign in");
        app.act("tap:Sign in with T-Mobile");
        app.act("tap:Turn off Wi-Fi");
        // Polls up to 50 × 200 ms, 10 seconds in all; if the alert never comes, the assertion
        // below fails and prints the screen text.
        for (int i = 0; i < 50 && !app.screen().contains("Device limit reached"); i++) {
            app.settle(200);
        }
        String alert = app.screen();
        assertTrue(alert, alert.contains("You can use T-Mobile TV on up to 3 devices. Your registered devices: "
                + "Jo's Phone, Kitchen Tablet, Old Phone"));
        app.act("tap:OK");
        String login = app.screen();
        assertTrue(login, app.current() instanceof LoginActivity
                && login.contains("We could not sign you in with your carrier account."));
        // Both the stored token and the logged-in check must be cleared; hiding the alert alone is
        // not enough.
        assertNull(storedToken());
        assertFalse(Login.isUserLoggedIn(app.current()));
        app.act("tap:Close");
        assertTrue(app.screen(), app.current() instanceof MainActivity);
        assertEquals("Sign in", ((TextView) app.current().findViewById(R.id.sign_in_button)).getText().toString());
    }
}
