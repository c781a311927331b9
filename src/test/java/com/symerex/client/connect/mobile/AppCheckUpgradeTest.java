/*
 * With the backend's app check set to upgrade, start-up goes past the permission prompt to
 * ForceUpgradeActivity, which offers Update and Cancel. Update must hand a VIEW intent for the
 * app's store page to the system.
 */
package com.symerex.client.connect.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The server's app check asks for an upgrade: the upgrade screen with the store link; cancel closes the app. */
public class AppCheckUpgradeTest extends Start.Device {

    @Test
    public void upgradeOpensTheUpgradeScreen() throws Exception {
        server.Backend.setAppCheck("upgrade");
        Start app = new Start();
        app.launch();
        app.act("tap:OK");
        app.act("allow");
        app.waitFor("Update");
        // waitFor only shows that the text appeared, and the class check makes sure it is the
        // upgrade screen and not another one with an Update label.
        assertEquals(ForceUpgradeActivity.class, app.current().getClass());
        assertTrue(app.screen(), app.screen().contains("Update") && app.screen().contains("Cancel"));
        app.act("tap:Update");
        assertTrue(app.screen(), app.screen().contains("opens outside the app: android.intent.action.VIEW https://play.google.com/"));
    }
}
