/*
 * Shared waits for the details tests: home() brings a fresh app to its home screen, and showing()
 * polls the screen until a text appears.
 */
package com.symerex.client.connect.mobile.details;

import com.symerex.client.connect.mobile.Start;

/** Waiting for what the app loads from the server. */
final class Screens {

    private Screens() {
    }

    /** A first-time user's start to home (Start.toHome). */
    static Start home() throws Exception {
        Start app = new Start();
        app.toHome();
        return app;
    }

    /** Lets the app run until the screen shows the text (up to 10 s); returns the screen. */
    static String showing(Start app, String text) throws Exception {
        // At most 100 rounds of settle(100), so about 10 s of app time; on a timeout it still
        // returns the screen, and the caller's assertion then prints what was shown.
        for (int i = 0; i < 100 && !app.screen().contains(text); i++) {
            app.settle(100);
        }
        return app.screen();
    }
}
