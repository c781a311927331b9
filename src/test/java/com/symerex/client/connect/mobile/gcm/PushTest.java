/*
 * Sends a push message with alert text and checks the notification it raises. It then taps that
 * notification and checks that MainActivity opens on its first page.
 */
package com.symerex.client.connect.mobile.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.symerex.client.connect.mobile.MainActivity;
import com.symerex.client.connect.mobile.Start;

import org.junit.Test;

/** A push message gives a notification with its text; its tap opens MainActivity on the first tab. */
public class PushTest extends Start.Device {

    @Test
    public void pushMessageNotifiesAndItsTapOpensTheFirstTab() throws Exception {
        Start app = new Start();
        app.toHome();
        // The text after "alert=" becomes the alert text of the push message.
        app.act("push:alert=New episodes tonight");
        assertTrue(app.screen(), app.screen().contains("-- notification: T-Mobile TV: New episodes tonight"));
        app.act("notification");
        assertEquals(MainActivity.class, app.current().getClass());
        // The goto_featured extra in the notification's intent is what takes MainActivity to page
        // 0 of the landing pager.
        assertTrue(app.current().getIntent().getBooleanExtra("goto_featured", false));
        assertEquals(0, ((android.support.v4.view.ViewPager) app.find("#landing_pager")).getCurrentItem());
    }
}
