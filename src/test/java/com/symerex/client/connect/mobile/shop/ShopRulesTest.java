/*
 * Puts the device in the intro_price variant before launch, then checks the shop from four
 * entries. These are the available tab, My packs, a deep link by the original sports offer id, and
 * a deep link to the withdrawn classics pack. The classics link ends in a dialog that leaves the
 * user in the shop.
 */
package com.symerex.client.connect.mobile.shop;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.symerex.client.connect.mobile.Start;

import org.junit.Test;

public class ShopRulesTest extends ShopPhone {

    /**
     * Which offers the shop shows: on a device in the intro_price A/B variant the Sports Pass (its trial
     * used up, so not held) is replaced by its alternative, also when opened by the original's id; a
     * withdrawn (suspended) pack that the user does not hold is hidden, and its details say discontinued.
     */
    @Test
    public void abAlternativeReplacesTheOfferAndWithdrawnPacksAreHidden() throws Exception {
        // This must come before home so the app starts with this id rather than the control id set
        // by ShopPhone.
        deviceId(INTRO_PRICE_DEVICE);
        signedInEarlier(ALEX);
        Start app = home();
        app.act("link:symerex://tmobiletvhd/shop");
        String available = app.screen();
        assertTrue(available, available.contains("Arena Sports 1 live at an introductory price.\n  $7.99/mo + tax\n  Subscribe"));
        // Neither the original sports card's text nor the withdrawn pack may show in the available
        // tab.
        assertFalse(available, available.contains("every match, every night") || available.contains("Black-and-white classics"));
        app.act("tap:My packs");
        assertFalse(app.screen(), app.screen().contains("Black-and-white classics"));

        // Opening by the original offer id must still show the alternative's name and price.
        app.act("link:symerex://tmobiletvhd/offer/offer_sports");
        assertTrue(app.screen(), app.current() instanceof OfferDetailsActivity
                && app.screen().contains("Sports Pass (intro price)\n  $7.99/mo + tax"));
        app.act("back");

        app.act("link:symerex://tmobiletvhd/offer/offer_classics");
        // The withdrawn pack's details only say it is discontinued, and OK returns to the shop.
        assertTrue(app.screen(), app.screen().contains("-- dialog\n  Pack discontinued\n  This pack is not available right now."));
        app.act("tap:OK");
        assertTrue(app.screen(), app.current() instanceof ShopActivity);
    }
}
