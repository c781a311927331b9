/*
 * Goes from the shop's My packs tab into the movie pack's details and checks the trial status
 * lines and the content sections. It then opens the Manage sheet and its pricing dialog, and
 * finally a listed movie. Screen texts are matched as lines indented by two spaces, and a dialog
 * begins with a "-- dialog" line.
 */
package com.symerex.client.connect.mobile.shop;

import static org.junit.Assert.assertTrue;

import com.symerex.client.connect.mobile.Start;
import com.symerex.client.connect.mobile.details.DetailsMovieActivity;

import org.junit.Test;

public class OfferDetailsTest extends ShopPhone {

    /**
     * A shop card opens the pack's details: its state (trial days left, then the price), the content
     * sections of its SKUs, the manage sheet with the pricing; a content item opens that content.
     */
    @Test
    public void offerOpensItsDetailsWithContentSections() throws Exception {
        signedInEarlier(ALEX);
        Start app = home();
        app.act("link:symerex://tmobiletvhd/shop");
        app.act("tap:My packs");
        app.act("tap:Cinema One live and every film on demand.");
        String details = app.screen();
        assertTrue(details, app.current() instanceof OfferDetailsActivity);
        // The 10 days come from the trial that ShopPhone's setup runs for ALEX. The price is what
        // applies once the trial ends.
        assertTrue(details, details.contains("Movie Pack\n  Watch free for 10 more days\n  then $6.99 per month\n  Manage"));
        assertTrue(details, details.contains("Networks\n  Cinema One\n  Channels\n") && details.contains("Movies\n  Iron Orbit\n  117 mins"));

        app.act("tap:Manage");
        // The Manage sheet is a dialog listing its three choices, and Pricing opens a second
        // dialog with the monthly price.
        assertTrue(app.screen(), app.screen().contains("-- dialog\n  Pricing\n  Terms of Service\n  Unsubscribe"));
        app.act("tap:Pricing");
        assertTrue(app.screen(), app.screen().contains("-- dialog\n  Movie Pack\n  $6.99 + tax per month"));
        app.act("tap:OK");

        app.act("tap:Iron Orbit");
        assertTrue(app.screen(), app.current() instanceof DetailsMovieActivity && app.screen().contains("Iron Orbit"));
    }
}
