/*
 * Starts from an earlier session whose stored account carries the secondary account type only, and
 * opens the sports offer by deep link. It then tries both ways into a purchase, the price button
 * and playing the pack's channel. Both must end in the same carrier sign-in notice.
 */
package com.symerex.client.connect.mobile.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.symerex.client.connect.mobile.Start;

import org.junit.Test;

public class FacebookOnlyPurchaseTest extends ShopPhone {

    /**
     * A harmless mistake: a user signed in with Facebook only can't buy. The pack's purchase button and
     * playing its channel both answer with the carrier sign-in notice; no purchase dialog opens, nothing
     * is bought.
     */
    @Test
    public void facebookOnlyUserIsAskedForCarrierSignIn() throws Exception {
        signedInEarlierWithFacebookOnly(ALEX);
        Start app = home();
        app.act("link:symerex://tmobiletvhd/offer/offer_sports");
        app.act("tap:$9.99/mo + tax");
        String notice = app.screen();
        assertTrue(notice, notice.contains("-- dialog\n  Carrier sign-in needed\n  To subscribe, please sign in with your T-Mobile account."));
        app.act("tap:OK");

        app.act("tap:Arena Sports 1");
        app.act("tap:#channel_watch_btn");
        // Playing is answered only after the app checks the account, so the notice is waited for
        // rather than read at once.
        String play = app.waitFor("Carrier sign-in needed");
        assertTrue(play, play.contains("-- dialog\n  Carrier sign-in needed\n  To subscribe, please sign in with your T-Mobile account."));
        // Only the two packs ShopPhone's setup gives ALEX are on the server, so no sports purchase
        // was made.
        assertEquals("[offer_basic ACTIVE, offer_movies ACTIVE]", purchasesOnServer().toString());
    }
}
