/*
 * Checks a start with an expired access token whose refresh is refused. The app drops the stored
 * token and opens the login screen; closing that returns to the main screen, still signed out,
 * with a "Sign in" button.
 */
package com.symerex.client.connect.core.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.widget.TextView;

import com.symerex.client.connect.mobile.CarrierPhone;
import com.symerex.client.connect.mobile.MainActivity;
import com.symerex.client.connect.mobile.R;
import com.symerex.client.connect.mobile.Start;
import com.symerex.client.connect.mobile.login.LoginActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class RevokedSignInTest extends CarrierPhone {

    /**
     * An expired token whose refresh is refused (NEEDS_REAUTH): the start signs the user out and, as silent
     * sign-in needs the carrier network, opens the login screen; closing it leaves the app signed out.
     */
    @Test
    public void refusedRefreshAtStartSignsOutAndOpensTheLoginScreen() throws Exception {
        Account account = signedInEarlier("14255550101");
        AccountManager accounts = AccountManager.get(RuntimeEnvironment.getApplication());
        accounts.setUserData(account, "REFRESH_TOKEN", "revoked");
        // Two hours back, 2 × 3600 × 1000 = 7,200,000 ms, so the stored token reads as expired and
        // a refresh is tried.
        accounts.setUserData(account, "TOKEN_TIMESTAMP", String.valueOf(System.currentTimeMillis() - 2 * 3600 * 1000L));
        // Makes the server reject current access tokens as well, so the refused refresh is the
        // only way on.
        server.Backend.expireAccessTokens();

        Start app = new Start();
        app.launch();
        // The test uses launch rather than toHome, so these two steps answer the start's prompts
        // by hand.
        app.act("tap:OK");
        app.act("allow");
        app.waitFor(LoginActivity.class);
        assertTrue(app.screen(), app.current() instanceof LoginActivity && app.screen().contains("Sign in with T-Mobile"));
        assertNull(storedToken());
        app.act("tap:Close");
        app.waitFor(MainActivity.class);
        assertTrue(app.screen(), app.current() instanceof MainActivity);
        assertFalse(Login.isUserLoggedIn(app.current()));
        assertEquals("Sign in", ((TextView) app.current().findViewById(R.id.sign_in_button)).getText().toString());
    }
}
