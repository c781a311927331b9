/*
 * Toggles the global AUTO_TIME setting through Robolectric's content resolver and watches the Live
 * tab. With the setting at 1 there is no dialog, and at 0 the date-and-time dialog shows over the
 * guide. After Do not show again and Close there is no dialog, though the setting is still 0.
 * Switching to Featured and back shows Live afresh after each change.
 */
package com.symerex.client.connect.mobile;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.provider.Settings;

import com.symerex.client.connect.mobile.epg.GuideDevice;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The harmless mistake: automatic date and time turned off. */
public class AutomaticTimeTest extends Start.Device {

    @Test
    public void automaticTimeOffShowsTheDialogOnTheLiveTabUntilTheUserOptsOut() throws Exception {
        ContentResolver settings = RuntimeEnvironment.getApplication().getContentResolver();
        // The setting is first put to 1 explicitly, so the no-dialog baseline doesn't depend on
        // the emulated default.
        Settings.Global.putInt(settings, Settings.Global.AUTO_TIME, 1);
        Start app = new Start();
        app.toHome();
        GuideDevice.openTab(app, "Live");
        assertFalse(app.screen(), app.screen().contains("-- dialog"));

        Settings.Global.putInt(settings, Settings.Global.AUTO_TIME, 0);
        GuideDevice.openTab(app, "Featured");
        GuideDevice.openTab(app, "Live");
        String live = app.screen();
        // the dialog tells the user; the guide stays usable beneath it
        assertTrue(live, live.contains("-- dialog\n  Date and time\n  Live TV needs the automatic date and time.")
                && live.contains("Metro Morning"));
        app.act("tap:Do not show again");
        app.act("tap:Close");

        GuideDevice.openTab(app, "Featured");
        GuideDevice.openTab(app, "Live");
        // AUTO_TIME is still 0 here, so only the stored opt-out keeps the dialog away.
        assertFalse(app.screen(), app.screen().contains("-- dialog"));
    }
}
