/*
 * Checks that a start after an earlier sign-in refreshes an expired access token with no login or
 * EULA screen. The stored token changes, the new one reads the same profile from the server, and
 * the favorites and sign-in label are as before.
 */
package com.symerex.client.connect.core.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.widget.TextView;

import com.symerex.client.connect.core.AppManager;
import com.symerex.client.connect.mobile.CarrierPhone;
import com.symerex.client.connect.mobile.MainActivity;
import com.symerex.client.connect.mobile.R;
import com.symerex.client.connect.mobile.Start;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class TokenExpiryTest extends CarrierPhone {

    /**
     * The next start after a sign-in restores it silently (RestoreLoginStateTask); a token past its expiry is
     * refreshed with the stored refresh token first, even on Wi-Fi.
     */
    @Test
    public void expiredTokenIsRefreshedAtTheNextStart() throws Exception {
        Account account = signedInEarlier("14255550101");
        String expired = storedToken();
        AccountManager.get(RuntimeEnvironment.getApplication()).setUserData(account, "TOKEN_TIMESTAMP",
                String.valueOf(System.currentTimeMillis() - 2 * 3600 * 1000L));
        // Makes the server refuse the old access token, so the profile read below succeeds only
        // with the refreshed one.
        server.Backend.expireAccessTokens();

        Start app = new Start();
        app.toHome();
        // no login screen, and no EULA either: this subscriber's profile has accepted it
        assertTrue(app.screen(), app.current() instanceof MainActivity && !app.screen().contains("End User License Agreement"));
        String token = storedToken();
        // A different stored token shows a refresh happened rather than reuse of the old token.
        assertNotEquals(expired, token);
        assertEquals("p_1001", AppManager.getSecureRestConnector().getCoreServices(app.current()).getProfile("Bearer " + token).profile_id);
        assertTrue(Login.isUserLoggedIn(app.current()));
        assertTrue(AppManager.getModels().getPrefDataModel().isFavorite("sr_harbor_lights"));
        assertEquals("Signed in with T-Mobile", ((TextView) app.current().findViewById(R.id.sign_in_button)).getText().toString());
    }
}
