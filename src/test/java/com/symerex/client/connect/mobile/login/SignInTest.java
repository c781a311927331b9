/*
 * Checks carrier sign-in from the drawer end to end. The gateway reports a known subscriber
 * number, and the login screen offers both sign-in buttons. The first tap asks for Wi-Fi to be
 * off; once it is off, sign-in finishes on MainActivity. The test then reads back the profile with
 * the stored token, including its EULA flag. It also checks the single registered device, which
 * must carry this device's id. Finally it checks the drawer label and the four-hour periodic sync
 * of the guide provider for the new account.
 */
package com.symerex.client.connect.mobile.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.PeriodicSync;
import android.widget.TextView;

import com.symerex.client.connect.core.AppManager;
import com.symerex.client.connect.core.login.Authentication;
import com.symerex.client.connect.mobile.CarrierPhone;
import com.symerex.client.connect.mobile.MainActivity;
import com.symerex.client.connect.mobile.R;
import com.symerex.client.connect.mobile.Start;
import com.symerex.client.rest.data.Device;
import com.symerex.client.rest.data.Profile;
import com.symerex.client.util.AppUtil;

import org.junit.Test;

import java.util.List;

public class SignInTest extends CarrierPhone {

    /** Drawer, login screen, carrier sign-in over the mobile network; token, profile, device, drawer state. */
    @Test
    public void carrierSignInFromTheDrawer() throws Exception {
        // The backend maps this number to profile p_1002.
        server.Backend.setGatewayMsisdn("14255550102");
        Start app = new Start();
        app.toHome();
        app.act("tap:Open menu");
        app.act("tap:Sign in");
        String login = app.screen();
        assertTrue(login, app.current() instanceof LoginActivity
                && login.contains("Sign in with T-Mobile") && login.contains("Sign in with Facebook"));
        app.act("tap:Sign in with T-Mobile");
        // While Wi-Fi is on, the first tap only shows this hint and does not sign in.
        assertTrue(app.screen(), app.screen().contains("Sign-in works over the cellular network only."));
        app.act("tap:Turn off Wi-Fi");
        app.waitFor(MainActivity.class);
        assertTrue(app.screen(), app.current() instanceof MainActivity);

        // The token stored by sign-in is used as a bearer token to read back what the server now
        // holds.
        String bearer = "Bearer " + storedToken();
        Profile profile = AppManager.getSecureRestConnector().getCoreServices(app.current()).getProfile(bearer);
        assertEquals("p_1002", profile.profile_id);
        assertEquals("p_1002", Authentication.getProfileId());
        // the EULA accepted on this device before sign-in is pushed to the profile (UpdateProfileEulaAcceptanceTask)
        assertEquals("true", profile.eula_accepted);
        List<Device> devices = AppManager.getRestConnector().getCoreServices(app.current())
                .getRegisteredDevices(bearer, "p_1002").devices;
        // Sign-in registers exactly one device, the one whose id AppUtil reports for this context.
        assertEquals(1, devices.size());
        assertEquals(AppUtil.getDeviceId(app.current()), devices.get(0).native_device_id);
        assertEquals("Signed in with T-Mobile", ((TextView) app.current().findViewById(R.id.sign_in_button)).getText().toString());
        // the guide of the new account is synced every 4 hours
        Account account = AccountManager.get(app.current()).getAccountsByType(app.current().getString(R.string.ACCOUNT_TYPE))[0];
        List<PeriodicSync> syncs = ContentResolver.getPeriodicSyncs(account, "com.symerex.client.connect.core.epg.provider");
        assertEquals(1, syncs.size());
        // PeriodicSync.period is in seconds, so 4 * 3600 = 14400.
        assertEquals(4 * 3600, syncs.get(0).period);
    }
}
