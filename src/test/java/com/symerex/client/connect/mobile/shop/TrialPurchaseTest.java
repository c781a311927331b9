/*
 * Runs the HD offer's free-trial purchase through its failure paths. First no country is known, so
 * the location check refuses and offers the settings. Then the US is restored and the test goes
 * through cancel, confirm and the billing failure. After each step Free trial is tapped again,
 * proving the flow can start over.
 */
package com.symerex.client.connect.mobile.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.symerex.client.connect.mobile.Start;

import org.junit.Test;

public class TrialPurchaseTest extends ShopPhone {

    /**
     * The opening lines of the trial confirmation, checked each of the three times it opens.
     */
    private static final String TRIAL_CONFIRMATION = "-- dialog\n  Confirm\n"
            + "  Your 7-day free trial starts now. After the trial you will be charged $2.99 per month.\n";

    /**
     * The purchase rules around a free trial: the location check refuses a user whose country is unknown
     * and offers the location settings; once known, the trial confirmation can be backed out of and started again; billing answers unpaid with the
     * trial's own failure, after which the flow is back at its start and can run again.
     */
    @Test
    public void locationCheckThenTrialConfirmationCancelAndUnpaidFailure() throws Exception {
        // An empty country code leaves the mobile network with no country to report, which the
        // purchase location check takes as an unknown location.
        inCountry("");
        signedInEarlier(ALEX);
        Start app = home();
        app.act("link:symerex://tmobiletvhd/offer/offer_hd");
        assertTrue(app.screen(), app.screen().contains("HD Upgrade\n  Watch free for 7 days\n  Free trial"));
        app.act("tap:Free trial");
        String location = app.waitFor("Not available here");
        assertTrue(location, location.contains("-- dialog\n  Not available here\n"
                + "  We could not determine your location. Turn on location services and try again."));
        app.act("tap:Location settings");
        // The settings screen is outside the app, so the dump records only the intent action that
        // would open it.
        assertTrue(app.screen(), app.screen().contains("-- opens outside the app: android.settings.LOCATION_SOURCE_SETTINGS"));

        // The country is restored without relaunching. The next tap runs the location check again
        // and passes it.
        inCountry("us");
        app.act("tap:Free trial");
        assertTrue(app.screen(), app.waitFor("Confirm").contains(TRIAL_CONFIRMATION));
        app.act("tap:Cancel");
        app.act("tap:Free trial");
        assertTrue(app.screen(), app.screen().contains(TRIAL_CONFIRMATION));
        app.act("tap:#dialog_offer_confirmation_checkbox");
        // The positive button reads Start free trial here rather than Subscribe, and it is tapped
        // by that text.
        app.act("tap:Start free trial");
        String failed = app.waitFor("Free trial unavailable");
        assertTrue(failed, failed.contains("-- dialog\n  Free trial unavailable\n  We could not start your free trial."));
        app.act("tap:OK");
        app.act("tap:Free trial");
        assertTrue(app.screen(), app.screen().contains(TRIAL_CONFIRMATION));
        // The failed trial leaves the server's purchases as the setup made them.
        assertEquals("[offer_basic ACTIVE, offer_movies ACTIVE]", purchasesOnServer().toString());
    }
}
