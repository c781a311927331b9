/*
 * Stores an earlier carrier sign-in, launches, answers the permission dialogs and waits for the
 * EULA. Accepting it must set the local EULA flag and also the profile's eula_accepted on the
 * backend, read back with the stored token.
 */
package com.symerex.client.connect.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.symerex.client.connect.core.AppManager;
import com.symerex.client.connect.core.util.SharedPrefsManager;

import org.junit.Test;

public class EulaAcceptTest extends CarrierPhone {

    /** A signed-in subscriber whose profile has not accepted the EULA accepts it: the profile on the server records it. */
    @Test
    public void acceptingWithAProfileUpdatesTheServer() throws Exception {
        // The account is stored before launch so the app starts already signed in.
        signedInEarlier("14255550102");
        Start app = new Start();
        app.launch();
        app.act("tap:OK");
        app.act("allow");
        // Waits for the EULA for up to 50 passes of 200 ms, about 10 s.
        for (int i = 0; i < 50 && !app.screen().contains("End User License Agreement"); i++) {
            app.settle(200);
        }
        assertTrue(app.screen(), app.screen().contains("End User License Agreement"));
        app.act("tap:Accept");
        assertTrue(SharedPrefsManager.getInstance().getEULAState());
        assertEquals("true", AppManager.getSecureRestConnector().getCoreServices(app.current())
                .getProfile("Bearer " + storedToken()).eula_accepted);
    }
}
