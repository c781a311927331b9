package com.symerex.client.connect.mobile.details;

import com.symerex.client.connect.mobile.Start;

/** Waiting for what the app loads from the server. */
final class Screens {

    private Screens() {
    }

    /**
     * Start.toHome, waiting for the EULA of a fresh install however long the startup takes (toHome
     * looks for it once, 1 s after the permissions are allowed).
     */
    static Start home() throws Exception {
        Start app = new Start();
        app.launch();
        if (app.screen().contains("Permissions needed")) {
            app.act("tap:OK");
            app.act("allow");
        }
        if (showing(app, "End User License Agreement").contains("End User License Agreement")) {
            app.act("tap:Accept");
        }
        return app;
    }

    /** Lets the app run until the screen shows the text (up to 10 s); returns the screen. */
    static String showing(Start app, String text) throws Exception {
        for (int i = 0; i < 100 && !app.screen().contains(text); i++) {
            app.settle(100);
        }
        return app.screen();
    }
}
