package com.symerex.client.connect.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.symerex.client.connect.core.util.ClientConfigManager;

import org.junit.Test;

/** Launch, the permission check, the EULA, then the home tabs and the drawer; the acceptance is kept for the next start. */
public class StartupTest extends Start.Device {

    @Test
    public void freshInstallShowsEulaThenHomeAndKeepsTheAcceptance() throws Exception {
        Start app = new Start();
        app.launch();
        assertEquals(StartupActivity.class, app.current().getClass());
        assertTrue(app.screen(), app.screen().contains("Permissions needed"));
        app.act("tap:OK");
        app.act("allow");
        app.waitFor("End User License Agreement");
        assertEquals(MainActivity.class, app.current().getClass());
        assertTrue(app.screen(), app.screen().contains("End User License Agreement"));
        app.act("tap:Accept");
        String home = app.screen();
        assertFalse(home, home.contains("End User License Agreement"));
        assertTrue(home, home.contains("Featured") && home.contains("Live") && home.contains("Movies"));
        // a value of the downloaded client config wins over its built-in default
        assertEquals("demo-partner", ClientConfigManager.getInstance().getString(ClientConfigManager.CONFIG_VEVO_PARTNER_KEY));
        app.act("tap:Open menu");
        String menu = app.screen();
        assertTrue(menu, menu.contains("Home") && menu.contains("Shop") && menu.contains("Sign in"));

        // the next start reads this flag and skips the EULA
        assertTrue(com.symerex.client.connect.core.util.SharedPrefsManager.getInstance().getEULAState());
    }
}
