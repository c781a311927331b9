/*
 * Starts signed out, with the backend's gateway set to ALEX's number, and taps Subscribe in the
 * shop. The test follows sign-in back to the shop, then runs the confirmation dialog through to
 * payment. The test backend answers the payment as unpaid. The app must then show its failure
 * dialog, keep the offer for sale and record the purchase on neither side.
 */
package com.symerex.client.connect.mobile.shop;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.symerex.client.connect.mobile.Start;
import com.symerex.client.connect.mobile.login.LoginActivity;
import com.symerex.client.vending.VendingManager;

import org.junit.Test;

public class PurchaseTest extends ShopPhone {

    /**
     * Buying from the shop asks a signed-out user to sign in, then runs the confirmation (terms box)
     * to the payment; billing answers unpaid, the app shows its purchase failure and nothing is bought.
     */
    @Test
    public void buyingRunsTheDialogsToPaymentAndBillingAnswersUnpaid() throws Exception {
        // Sets the number the backend's gateway reports. No other sign-in setup is done before the
        // carrier sign-in below.
        server.Backend.setGatewayMsisdn(ALEX);
        Start app = home();
        app.act("link:symerex://tmobiletvhd/shop");
        app.act("tap:Subscribe");
        // Subscribe needs a signed-in user, so the tap leads to the login screen first.
        assertTrue(app.screen(), app.current() instanceof LoginActivity);
        app.act("tap:Sign in with T-Mobile");
        app.act("tap:Turn off Wi-Fi");
        String shop = app.waitFor("$9.99/mo + tax");
        assertTrue(shop, app.current() instanceof ShopActivity
                && shop.contains("Arena Sports 1 live: every match, every night.\n  $9.99/mo + tax\n  Subscribe"));

        app.act("tap:Subscribe");
        String confirm = app.screen();
        assertTrue(confirm, confirm.contains("-- dialog\n  Confirm\n  You will be charged $9.99 per month until you unsubscribe.\n"
                + "  I agree to pay $9.99 per month and accept the Terms of Service.\n  Cancel\n  Subscribe"));
        // The positive button starts disabled and is enabled by ticking the terms box. Both are
        // tapped by id because Subscribe is also the shop card's text.
        assertFalse("the terms box is not ticked yet", app.find("#dialog_offers_positive_btn").isEnabled());
        app.act("tap:#dialog_offer_confirmation_checkbox");
        app.act("tap:#dialog_offers_positive_btn");
        String failed = app.waitFor("Purchase failed");
        // The error code shown is the one the app gives for billing's unpaid answer.
        assertTrue(failed, failed.contains("-- dialog\n  Purchase failed\n  Payment could not be completed (Error code: VND4020)"));
        app.act("tap:OK");

        assertTrue(app.screen(), app.screen().contains("Arena Sports 1 live: every match, every night.\n  $9.99/mo + tax\n  Subscribe"));
        // Both the client's VendingManager state and the server's purchase list are checked, so a
        // purchase recorded on either side alone would fail the test.
        assertFalse(VendingManager.getInstance().getOffer("offer_sports").isPurchased());
        assertFalse(purchasesOnServer().toString(), purchasesOnServer().toString().contains("offer_sports"));
    }
}
