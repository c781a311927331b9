/*
 * Checks re-asking after a decline. Starting from a launch count of 8, one start counts 9 without
 * asking and the next launch asks; declining again resets the count to 0 and leaves the device
 * unregistered.
 */
package com.symerex.client.connect.core.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.symerex.client.connect.mobile.CarrierPhone;
import com.symerex.client.connect.mobile.MainActivity;
import com.symerex.client.connect.mobile.Start;

import org.junit.Test;

public class PushReaskTest extends CarrierPhone {

    /** A user who declined push is asked again only once ten launches have passed since. */
    @Test
    public void declinedPushIsAskedAgainAfterTenLaunches() throws Exception {
        signedInEarlier("14255550101");
        // 2 is the value the test expects after tapping No thanks below, so the run starts as if
        // push had been declined.
        GcmManager.getInstance().setUserAction(2);
        GcmManager.getInstance().setLaunchCount(8);
        Start app = new Start();
        app.toHome();
        app.act("tap:Open menu");
        app.act("tap:Switch user");
        app.act("tap:Close");
        assertEquals(9, GcmManager.getInstance().getLaunchCount());
        assertFalse(app.screen(), app.screen().contains("Stay in the know"));

        // Backs out at most three times, stopping once no activity is left, so that launch starts
        // the app afresh.
        for (int i = 0; i < 3 && app.current() != null; i++) {
            app.act("back");
        }
        app.launch();
        assertTrue(app.screen(), app.current() instanceof MainActivity && app.screen().contains("Stay in the know"));
        app.act("tap:No thanks");
        assertEquals(2, GcmManager.getInstance().getUserActionFlag());
        assertEquals(0, GcmManager.getInstance().getLaunchCount());
        assertFalse(GcmManager.getInstance().isRegistered());
    }
}
