/*
 * Launches with the backend stopped, answers the permission prompts, and checks that dismissing
 * the server-error alert finishes every activity.
 */
package com.symerex.client.connect.mobile;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The server cannot be reached at start: the server-error alert, and the app closes when it is dismissed. */
public class ServerDownTest extends Start.Device {

    @Test
    public void serverErrorAlertClosesTheAppWhenDismissed() throws Exception {
        server.Backend.stop();
        Start app = new Start();
        app.launch();
        app.act("tap:OK");
        app.act("allow");
        assertTrue(app.screen(), app.waitFor("Server error").contains("Server error"));
        app.act("tap:OK");
        // current() is null only once the activity stack is empty.
        assertNull(app.screen(), app.current());
    }
}
