/*
 * Checks sign-in with Facebook from the drawer, in two passes. The first uses a Facebook user id
 * that no subscriber is linked to. It must show the refusal and stay on the login screen with no
 * stored token. The second uses a linked id. It must reach MainActivity with the Facebook auth
 * type, the linked profile, and the drawer's signed-in state.
 */
package com.symerex.client.connect.mobile.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.symerex.client.connect.core.login.Authentication;
import com.symerex.client.connect.core.login.Login;
import com.symerex.client.connect.mobile.CarrierPhone;
import com.symerex.client.connect.mobile.MainActivity;
import com.symerex.client.connect.mobile.R;
import com.symerex.client.connect.mobile.Start;

import org.junit.Test;

public class FacebookSignInTest extends CarrierPhone {

    /**
     * With Facebook: drawer, login screen, the Facebook SDK's login page, Graph /me, the backend's third-party
     * grant, the saved Facebook account and the drawer's Facebook state; a Facebook user no subscriber is linked to
     * gets the "not connected" message and stays signed out.
     */
    @Test
    public void facebookSignInFromTheDrawer() throws Exception {
        Start app = new Start();
        app.toHome();
        app.act("tap:Open menu");
        app.act("tap:Sign in");
        app.act("tap:Sign in with Facebook");
        // The number after "facebook:" is the Facebook user id the login page returns. In the test
        // data, this id is linked to no subscriber.
        app.act("facebook:99999");
        String refused = app.waitFor("not linked");
        assertTrue(refused, refused.contains("This Facebook account is not linked to a T-Mobile account."));
        app.act("tap:OK");
        assertTrue(app.screen(), app.current() instanceof LoginActivity);
        // A null token proves that the refused sign-in saved nothing.
        assertNull(storedToken());

        app.act("tap:Sign in with Facebook");
        // In the test data, this id is linked to the p_1001 profile.
        app.act("facebook:10001");
        app.waitFor(MainActivity.class);
        assertTrue(app.screen(), app.current() instanceof MainActivity);
        assertEquals(Login.AuthType.FACEBOOK, Login.getAuthType(app.current()));
        assertEquals("p_1001", Authentication.getProfileId());
        // After sign-in a prompt covers the screen. It is dismissed before the drawer is opened.
        app.act("tap:No thanks");
        app.act("tap:Open menu");
        assertEquals("Alex Rivera", Login.getSecondaryAccountDisplayName(app.current()));
        // For a Facebook session the drawer button reads "Signed in", not the carrier's sign-in
        // label.
        assertEquals("Signed in", ((TextView) app.current().findViewById(R.id.sign_in_button)).getText().toString());
        assertTrue(app.screen(), app.screen().contains("Alex Rivera"));
    }
}
