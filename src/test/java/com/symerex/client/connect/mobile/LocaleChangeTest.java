/*
 * Changes the device locale from the home screen and expects the home activity to finish itself
 * and a new MainActivity to open through the startup path. The stored locale must change from
 * en_US to fr_FR.
 */
package com.symerex.client.connect.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.symerex.client.connect.core.util.SharedPrefsManager;

import org.junit.Test;

/** A change of the device's language on the home screen restarts the app through the splash; the new locale is stored. */
public class LocaleChangeTest extends Start.Device {

    @Test
    public void newLanguageRestartsTheAppAndIsStored() throws Exception {
        Start app = new Start();
        Activity home = app.toHome();
        // Before the change, the stored locale is en_US.
        assertEquals("en_US", SharedPrefsManager.getInstance().getLocale());
        app.act("locale:fr_FR");
        // the home screen finished itself (not recreated by the system) and the startup opened a new one
        assertTrue(home.isFinishing());
        assertEquals(app.screen(), MainActivity.class, app.current().getClass());
        // The home screen must be a new instance, not the same activity brought back.
        assertNotSame(home, app.current());
        // The new home screen must reach its content, not stop at the splash.
        assertTrue(app.screen(), app.screen().contains("Featured"));
        assertEquals("fr_FR", SharedPrefsManager.getInstance().getLocale());
    }
}
