/*
 * Launches, taps OK on the first explanation and denies the permissions, then expects the closing
 * notice. Tapping App settings must launch the system settings action outside the app and leave
 * the app's activity gone or finishing.
 */
package com.symerex.client.connect.core.util;

import static org.junit.Assert.assertTrue;

import com.symerex.client.connect.mobile.Start;

import org.junit.Test;

public class PermissionsRefusedTest extends Start.Device {

    /** Permissions refused for good: the app offers its settings and closes. */
    @Test
    public void refusedPermissionsOpenTheAppSettingsAndClose() throws Exception {
        Start app = new Start();
        app.launch();
        app.act("tap:OK");
        app.act("deny");
        String close = app.screen();
        assertTrue(close, close.contains("The app cannot work without these permissions and will close."));
        app.act("tap:App settings");
        String after = app.screen();
        // this device has no screen for one app's details, so the code falls back to the settings app
        assertTrue(after, after.contains("opens outside the app: android.settings.SETTINGS"));
        // Either no current activity or one that is finishing counts as the app having closed.
        assertTrue(after, app.current() == null || app.current().isFinishing());
    }
}
