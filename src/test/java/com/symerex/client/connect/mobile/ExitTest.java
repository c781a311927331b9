/*
 * On the home screen the first back only shows a toast, and the second finishes the app. A fresh
 * launch through the launcher intent opens StartupActivity, and back there must also leave no
 * activity once the splash's time has passed.
 */
package com.symerex.client.connect.mobile;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Back twice on the home screen closes the app; back on the splash closes it too. */
public class ExitTest extends Start.Device {

    @Test
    public void backTwiceOnHomeAndBackOnTheSplashClose() throws Exception {
        Start app = new Start();
        Activity home = app.toHome();
        app.act("back");
        assertTrue(app.screen(), app.screen().contains("-- toast: Press back again to exit"));
        // The first back must not finish anything.
        assertFalse(home.isFinishing());
        app.act("back");
        assertTrue(home.isFinishing());
        assertNull(app.screen(), app.current());

        // started again, the user backs out while the splash is still showing
        Context context = RuntimeEnvironment.getApplication();
        context.startActivity(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(context.getPackageName()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        // settle(0) lets the start request run so the splash is current before it is checked.
        app.settle(0);
        assertTrue(app.screen(), app.current() instanceof StartupActivity);
        app.act("back");
        // 3 s pass so anything the splash had scheduled has run before checking that nothing is
        // open.
        app.settle(3000);
        assertNull(app.screen(), app.current());
    }
}
