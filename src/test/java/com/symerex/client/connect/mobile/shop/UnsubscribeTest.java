/*
 * Marks the sports offer paid on the backend before sign-in, so the shop and the pack's details
 * show it held and its channel plays. The unsubscribe screen is entered three times. The first
 * visit leaves by Cancel and the second by back with the box unticked. The third goes through the
 * terms box, the confirmation with a survey reason and the result dialog. The server's purchases
 * are read before and after the confirmation to see the status go from ACTIVE to CANCELED.
 */
package com.symerex.client.connect.mobile.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.symerex.client.connect.mobile.Start;

import org.junit.Test;

public class UnsubscribeTest extends ShopPhone {

    /**
     * With the Sports Pass paid by the test: the shop shows it subscribed and its channel plays; the
     * manage sheet's unsubscribe (terms box, confirmation with the survey) sends the cancel and shows the
     * app's result; the pack then stays until the end of the billing period.
     */
    @Test
    public void paidOfferPlaysAndUnsubscribeCancelsIt() throws Exception {
        String profile = server.Backend.profileIdFor(ALEX);
        // This is done before signedInEarlier and home, so the paid pack is already on the server
        // when the app first starts.
        server.Backend.markPaid(profile, "offer_sports");
        signedInEarlier(ALEX);
        Start app = home();
        app.act("link:symerex://tmobiletvhd/shop");
        app.act("tap:My packs");
        assertTrue(app.screen(), app.screen().contains("Arena Sports 1 live: every match, every night.\n  $9.99/mo + tax\n  Subscribed"));
        app.act("tap:Arena Sports 1 live: every match, every night.");
        assertTrue(app.screen(), app.screen().contains("Sports Pass\n  Subscribed\n  Manage"));
        app.act("tap:Arena Sports 1");
        // Tapping the channel starts play. The three-second settle lets the stream request reach
        // the backend, whose recorded calls must include a successful channel play.
        app.settle(3000);
        assertTrue(server.Backend.streamCalls(profile).toString(), server.Backend.streamCalls(profile).contains("channel play 200"));
        app.act("back");

        app.act("tap:Manage");
        // the unsubscribe screen answers its caller: Cancel changes nothing, the ticked box enables Unsubscribe
        app.act("tap:Unsubscribe");
        app.act("tap:#cancel_button");
        // Cancel returns to the offer details with no dialog left open.
        assertTrue(app.screen(), app.current() instanceof OfferDetailsActivity && !app.screen().contains("-- dialog"));
        app.act("tap:Manage");
        app.act("tap:Unsubscribe");
        // Opened again, the unsubscribe button starts disabled, and back then leaves without
        // unsubscribing.
        assertFalse(app.find("#unsubscribe_button").isEnabled());
        app.act("back");
        app.act("tap:Manage");
        app.act("tap:Unsubscribe");
        app.act("tap:#termsCheckBox");
        app.act("tap:#unsubscribe_button");
        String confirm = app.screen();
        assertTrue(confirm, confirm.contains("-- dialog\n  Unsubscribe\n  Do you want to unsubscribe from Sports Pass? Please tell us why.\n"
                + "  It costs too much\n"));
        // Until the survey dialog is confirmed nothing is sent, so the sports offer is still
        // ACTIVE on the server.
        assertEquals("[offer_basic ACTIVE, offer_movies ACTIVE, offer_sports ACTIVE]", purchasesOnServer().toString());
        app.act("tap:It costs too much");
        app.act("tap:#dialog_offers_positive_btn");
        String done = app.waitFor("You have unsubscribed");
        assertTrue(done, done.contains("-- dialog\n  Sports Pass\n  You have unsubscribed from Sports Pass. "
                + "You can keep watching Sports Pass until the end of the billing period."));
        // The cancel keeps the purchase listed but CANCELED, matching the result text about the
        // billing period.
        assertEquals("[offer_basic ACTIVE, offer_movies ACTIVE, offer_sports CANCELED]", purchasesOnServer().toString());
        app.act("tap:OK");
        String after = app.screen();
        // Back on the details, the state line gives an end date and Manage is gone. The date
        // itself is not checked.
        assertTrue(after, after.contains("Sports Pass\n  Subscription ends on ") && !after.contains("Manage"));
    }
}
