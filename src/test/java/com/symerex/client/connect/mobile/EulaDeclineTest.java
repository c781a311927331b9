/*
 * On a first launch, backing out of the EULA must close every activity and leave the stored EULA
 * state unaccepted.
 */
package com.symerex.client.connect.mobile;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.symerex.client.connect.core.util.SharedPrefsManager;

import org.junit.Test;

public class EulaDeclineTest extends Start.Device {

    /** Backing out of the EULA on the first start closes the app, and nothing is accepted. */
    @Test
    public void decliningTheEulaClosesTheApp() throws Exception {
        Start app = new Start();
        app.launch();
        // The permission dialog and the system prompt come before the EULA.
        app.act("tap:OK");
        app.act("allow");
        assertTrue(app.screen(), app.screen().contains("End User License Agreement"));
        app.act("back");
        assertNull(app.screen(), app.current());
        assertFalse(SharedPrefsManager.getInstance().getEULAState());
    }
}
