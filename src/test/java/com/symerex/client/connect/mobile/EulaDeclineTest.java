package com.symerex.client.connect.mobile;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.symerex.client.connect.core.util.SharedPrefsManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class EulaDeclineTest extends Start.Device {

    /** J2: backing out of the EULA on the first start closes the app; the next start asks again. */
    @Test
    public void decliningTheEulaClosesTheApp() throws Exception {
        Start app = new Start();
        app.launch();
        app.act("tap:OK");
        app.act("allow");
        assertTrue(app.screen(), app.screen().contains("End User License Agreement"));
        // the back key goes to the dialog on top (Start's "back" presses it on the activity)
        ShadowDialog.getLatestDialog().onBackPressed();
        app.settle(1000);
        assertNull(app.screen(), app.current());
        assertFalse(SharedPrefsManager.getInstance().getEULAState());

        app.launch();
        assertTrue(app.screen(), app.current() instanceof MainActivity && app.screen().contains("End User License Agreement"));
    }
}
