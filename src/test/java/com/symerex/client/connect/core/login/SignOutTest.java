/*
 * Checks switching from a carrier sign-in to Facebook from the Shop's drawer. The switch clears
 * the stored token, the signed-in state and the favorites before the Facebook screen opens. The
 * Facebook sign-in then returns to the Shop with that account's name and picture in the drawer
 * header.
 */
package com.symerex.client.connect.core.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.facebook.drawee.view.SimpleDraweeView;
import com.symerex.client.connect.core.AppManager;
import com.symerex.client.connect.mobile.CarrierPhone;
import com.symerex.client.connect.mobile.R;
import com.symerex.client.connect.mobile.Start;
import com.symerex.client.connect.mobile.login.LoginActivity;
import com.symerex.client.connect.mobile.shop.ShopActivity;

import org.junit.Test;

public class SignOutTest extends CarrierPhone {

    /**
     * Switching user from the drawer to Facebook signs the carrier user out first (account and personal
     * data cleared), then the Facebook sign-in ends signed in with Facebook, back on the Shop. The Shop's drawer
     * has home's header: "Switch user" for each user, the Facebook user's name and picture.
     */
    @Test
    public void switchingToFacebookSignsOut() throws Exception {
        signedInEarlier("14255550101");
        Start app = new Start();
        app.toHome();
        // This favorite comes from the stored profile, so its absence later shows that personal
        // data was cleared rather than never loaded.
        assertTrue(AppManager.getModels().getPrefDataModel().isFavorite("sr_harbor_lights"));
        app.act("link:symerex://tmobiletvhd/shop");
        app.act("tap:Open menu");
        assertTrue(app.screen(), app.screen().contains("Signed in with T-Mobile\n  Switch user\n"));
        app.act("tap:Switch user");
        String login = app.screen();
        assertTrue(login, app.current() instanceof LoginActivity && login.contains("Stay signed in with T-Mobile"));
        app.act("tap:Sign in with Facebook");
        // Gives the sign-out time to finish before the cleared state is checked.
        app.settle(1000);
        assertNull(storedToken());
        assertFalse(Login.isUserLoggedIn(app.current()));
        assertFalse(AppManager.getModels().getPrefDataModel().isFavorite("sr_harbor_lights"));
        // The Facebook screen is compared by class name because its class is not imported here.
        assertEquals(app.screen(), "com.facebook.FacebookActivity", app.current().getClass().getName());
        // Completes the Facebook sign-in as the user with the given id.
        app.act("facebook:10001");
        app.waitFor(ShopActivity.class);
        assertTrue(app.screen(), app.current() instanceof ShopActivity);
        assertEquals(Login.AuthType.FACEBOOK, Login.getAuthType(app.current()));
        assertEquals("Alex Rivera", Login.getSecondaryAccountDisplayName(app.current()));
        app.act("tap:Open menu");
        assertTrue(app.screen(), app.screen().contains("Alex Rivera\n  Signed in\n  Switch user\n"));
        // hasController shows that an image request was set on the account picture view.
        assertTrue(((SimpleDraweeView) app.current().findViewById(R.id.account_image)).hasController());
    }
}
