/*
 * Signs in from an earlier session and opens the shop from the drawer. It checks both tabs against
 * the packs ShopPhone's setup gives ALEX. The available tab shows a price or trial text with its
 * action button, and My packs shows the held packs with their state and a Subscribed button.
 */
package com.symerex.client.connect.mobile.shop;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.symerex.client.connect.mobile.Start;

import org.junit.Test;

public class ShopTest extends ShopPhone {

    /**
     * The drawer's Shop lists the server's offers by tab: price, free trial or days left, and the
     * purchased and trial packs under "My packs".
     */
    @Test
    public void shopListsOffersWithPriceTrialOrDaysLeft() throws Exception {
        signedInEarlier(ALEX);
        Start app = home();
        openDrawer(app);
        app.act("tap:Shop");
        String available = app.screen();
        assertTrue(available, app.current() instanceof ShopActivity);
        // a trial once used is not offered again: the price
        assertTrue(available, available.contains("Arena Sports 1 live: every match, every night.\n  $9.99/mo + tax\n  Subscribe"));
        // An offer whose trial was never used shows its trial length and a Free trial button
        // instead of the price.
        assertTrue(available, available.contains("Watch every channel you have in high definition.\n  Watch free for 7 days\n  Free trial"));
        // bought and withdrawn packs are not in this tab
        assertFalse(available, available.contains("Skyline TV") || available.contains("Black-and-white classics"));

        app.act("tap:My packs");
        String mine = app.screen();
        // The paid basic pack is flagged Ending soon. The movie trial shows its days left.
        assertTrue(mine, mine.contains("Ending soon\n  Skyline TV and Kids Zone live, plus every episode on demand.\n  $4.99/mo + tax\n  Subscribed"));
        assertTrue(mine, mine.contains("Cinema One live and every film on demand.\n  10 Days Left in Trial\n  Subscribed"));
        assertFalse(mine, mine.contains("Arena Sports") || mine.contains("Black-and-white classics"));
        // A held pack's Subscribed button is disabled, so it cannot start another purchase.
        assertFalse(app.find("Subscribed").isEnabled());
    }
}
