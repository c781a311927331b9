/*
 * Checks the push opt-in prompt on a signed-in carrier phone. It stays hidden on the first home
 * visit and shows after a return to home through Switch user and Close. After Allow, the flag, the
 * server's notification settings for the profile and the registration are all set.
 */
package com.symerex.client.connect.core.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.symerex.client.connect.core.AppManager;
import com.symerex.client.connect.mobile.CarrierPhone;
import com.symerex.client.connect.mobile.MainActivity;
import com.symerex.client.connect.mobile.Start;
import com.symerex.client.rest.data.SaveNotificationSettingsPostData;

import org.junit.Test;

import java.util.List;

public class PushOptInTest extends CarrierPhone {

    /**
     * A signed-in user back on the home screen after the first visit is asked about push notifications;
     * allowing registers this device's token with the server, and the choice is kept.
     */
    @Test
    public void allowingPushRegistersTheDevice() throws Exception {
        signedInEarlier("14255550101");
        Start app = new Start();
        app.toHome();
        assertFalse(app.screen(), app.screen().contains("Stay in the know"));
        app.act("tap:Open menu");
        app.act("tap:Switch user");
        app.act("tap:Close");
        assertTrue(app.screen(), app.current() instanceof MainActivity && app.screen().contains("Stay in the know"));
        app.act("tap:Allow");
        assertEquals(1, GcmManager.getInstance().getUserActionFlag());
        List<SaveNotificationSettingsPostData> settings = AppManager.getSecureRestConnector().getPrefService(app.current())
                .getNotificationSetting("Bearer " + storedToken(), "p_1001").notification_settings;
        assertEquals(1, settings.size());
        assertTrue(GcmManager.getInstance().isRegistered());

        // openDrawer leads into the same return to home; the prompt must not come back once a
        // choice is stored.
        openDrawer(app);
        app.act("tap:Switch user");
        app.act("tap:Close");
        assertFalse(app.screen(), app.screen().contains("Stay in the know"));
    }
}
