/*
 * Checks two ways carrier sign-in fails. In the first, the gateway reports a subscriber number the
 * backend does not know. The error dialog appears, and after OK the login screen shows the carrier
 * message with no stored token. In the second, the phone reports another network operator, and
 * sign-in is refused on the spot. The dialog text is checked without waiting, and the token is
 * still null.
 */
package com.symerex.client.connect.mobile.login;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.symerex.client.connect.mobile.CarrierPhone;
import com.symerex.client.connect.mobile.Start;

import org.junit.Test;

public class SignInErrorTest extends CarrierPhone {

    /** An unknown subscriber gets the carrier error; outside the T-Mobile network sign-in is refused before any request. */
    @Test
    public void carrierSignInErrors() throws Exception {
        // The backend knows no subscriber with this number, so the carrier check fails.
        server.Backend.setGatewayMsisdn("14255550199");
        Start app = new Start();
        app.toHome();
        app.act("tap:Open menu");
        app.act("tap:Sign in");
        app.act("tap:Sign in with T-Mobile");
        // Carrier sign-in runs over the mobile network only, so Wi-Fi is turned off first.
        app.act("tap:Turn off Wi-Fi");
        // At most 50 steps of 200 ms, which is 10 s, stopping once the error shows.
        for (int i = 0; i < 50 && !app.screen().contains("We could not verify this T-Mobile device."); i++) {
            app.settle(200);
        }
        assertTrue(app.screen(), app.screen().contains("We could not verify this T-Mobile device."));
        app.act("tap:OK");
        String login = app.screen();
        assertTrue(login, app.current() instanceof LoginActivity
                && login.contains("We could not sign you in with your carrier account.") && login.contains("Sign in with T-Mobile"));
        assertNull(storedToken());

        // From here on, the shadowed TelephonyManager reports a different network operator.
        TelephonyManager telephony = (TelephonyManager) app.current().getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setNetworkOperator("310410");
        shadowOf(telephony).setNetworkOperatorName("AT&T");
        // The operator check runs before any request. That is why the message is asserted without
        // settling.
        app.act("tap:Sign in with T-Mobile");
        assertTrue(app.screen(), app.screen().contains("Sign-in is available on the T-Mobile network only."));
        assertNull(storedToken());
    }
}
