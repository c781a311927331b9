/*
 * Follows the widget through its tiles: next and previous, a wrap to the last tile, and loading
 * the next window. It then taps a tile and checks the opened details screen and the launch extras
 * the app consumed.
 */
package com.symerex.client.tmobiletvhd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.symerex.client.connect.mobile.Start;
import com.symerex.client.connect.mobile.details.DetailsChannelActivity;

import org.junit.Test;

/** The home-screen widget shows the server's tiles, steps through them and opens the app on a tap. */
public class WidgetTest extends Start.Device {

    /**
     * Intent extra naming how the app was launched; the widget sets it to "widget".
     */
    private static final String LAUNCH_TYPE = "com.symerex.client.connect.core.APP_LAUNCH_TYPE";

    @Test
    public void widgetStepsThroughServerTilesAndOpensTheApp() throws Exception {
        Start app = new Start();
        app.act("widget");
        // a window of 3 live channels, 3 news and 3 marketing tiles
        assertTrue(app.screen(), app.waitFor("Metro News Live").contains("Live TV\n  Metro News Live"));
        app.act("widget:#nextBtn");
        assertTrue(app.screen(), app.waitFor("Arena Sports 1").contains("Arena Sports 1"));
        app.act("widget:#prevBtn");
        assertTrue(app.screen(), app.waitFor("Metro News Live").contains("Metro News Live"));
        // previous from the first tile wraps to the last one; next from there loads the next window
        app.act("widget:#prevBtn");
        // Wrapping back from the first tile lands on the window's last tile, a marketing tile.
        assertTrue(app.screen(), app.waitFor("Sports Pass").contains("Featured\n  Sports Pass"));
        app.act("widget:#nextBtn");
        assertTrue(app.screen(), app.waitFor("Cinema One").contains("Live TV\n  Cinema One"));

        app.act("widget:Cinema One");
        Intent opened = app.current().getIntent();
        assertEquals(DetailsChannelActivity.class, app.current().getClass());
        assertEquals("widget", opened.getStringExtra(LAUNCH_TYPE));
        // The tapped tile travels as a JSON string; only its ref_id is checked.
        assertTrue(opened.getStringExtra("widget_selected_json_string").contains("\"ref_id\":\"ch_cinema_one\""));
        app.act("tap:OK");
        app.act("allow");
        // After the dialog and the permission are handled, the channel details show the channel
        // number.
        assertTrue(app.screen(), app.waitFor("Ch 4").contains("Cinema One\n  Ch 4"));
        // the app logged the launch from the widget once, taking the extras off
        assertNull(opened.getStringExtra(LAUNCH_TYPE));
    }
}
