/*
 * Opens, from the shop, a channel of the sports pack, which ALEX has not bought, and presses
 * watch. Instead of playback the app must offer the pack, then confirm the chosen price. Each
 * dialog closes with its own Cancel.
 */
package com.symerex.client.connect.mobile.shop;

import static org.junit.Assert.assertTrue;

import com.symerex.client.connect.mobile.Start;
import com.symerex.client.connect.mobile.details.DetailsChannelActivity;

import org.junit.Test;

public class PurchaseOnPlayTest extends ShopPhone {

    /**
     * Playing a channel of a pack not bought offers that pack's purchase: the packs list, then the
     * confirmation of the chosen pack; backing out leaves the channel unplayed.
     */
    @Test
    public void playingAnItemNotBoughtLeadsToItsOfferPurchase() throws Exception {
        signedInEarlier(ALEX);
        Start app = home();
        app.act("link:symerex://tmobiletvhd/shop");
        app.act("tap:Arena Sports 1 live: every match, every night.");
        app.act("tap:Arena Sports 1");
        assertTrue(app.screen(), app.current() instanceof DetailsChannelActivity);
        app.act("tap:#channel_watch_btn");
        String packs = app.waitFor("Choose a pack");
        // The packs dialog lists the pack's Details entry and its price button, which leads to the
        // confirmation below.
        assertTrue(packs, packs.contains("-- dialog\n  Choose a pack\n  This content is part of the packs below.\n  Details\n  $9.99/mo + tax\n  Cancel"));

        app.act("tap:$9.99/mo + tax");
        assertTrue(app.screen(), app.screen().contains("-- dialog\n  Confirm\n  You will be charged $9.99 per month until you unsubscribe."));
        // Cancelling the confirmation returns to the packs dialog instead of closing everything.
        app.act("tap:Cancel");
        assertTrue(app.screen(), app.screen().contains("-- dialog\n  Choose a pack"));
        app.act("tap:Cancel");
        // After the second Cancel no dialog is left, and the details screen's watch button shows
        // again.
        assertTrue(app.screen(), !app.screen().contains("-- dialog") && app.find("#channel_watch_btn").isShown());
        // No stream call reached the backend for ALEX's profile, so the channel was never played.
        assertTrue(server.Backend.streamCalls(server.Backend.profileIdFor(ALEX)).isEmpty());
    }
}
