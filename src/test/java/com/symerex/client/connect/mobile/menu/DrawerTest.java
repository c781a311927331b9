/*
 * Walks the drawer rows in order. Home returns MainActivity to its first tab, or opens
 * MainActivity from another screen such as Shop. Settings, which is not marked implemented, only
 * shows a fading "Coming soon" label. Games downloads an APK while no launcher activity for it
 * exists; once one is registered, the same row starts it. The rows react to touch events, so
 * Settings is pressed with synthetic touches. The rows that change screens are tapped through
 * Start.
 */
package com.symerex.client.connect.mobile.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.symerex.client.connect.mobile.MainActivity;
import com.symerex.client.connect.mobile.R;
import com.symerex.client.connect.mobile.Start;
import com.symerex.client.connect.mobile.shop.ShopActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;

/** Each drawer row does what BaseMobileActivity.selectItem says. */
public class DrawerTest extends Start.Device {

    @Test
    public void eachRowGoesWhereSelectItemSends() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Start app = new Start();
        app.toHome();

        // Home on MainActivity: back to the first tab
        app.act("tap:Shows");
        // "Marketing Tiles" appears only on the first tab, so it marks which tab is showing.
        assertFalse(app.screen(), app.screen().contains("Marketing Tiles"));
        app.act("tap:Open menu");
        app.act("tap:Home");
        assertTrue(app.screen(), app.screen().contains("Marketing Tiles"));

        // Shop, then Home from another screen opens MainActivity
        app.act("tap:Open menu");
        app.act("tap:Shop");
        assertTrue(app.screen(), app.current() instanceof ShopActivity && app.screen().contains("Available"));
        app.act("tap:Open menu");
        app.act("tap:Home");
        assertTrue(app.screen(), app.current() instanceof MainActivity && app.screen().contains("Marketing Tiles"));

        // Settings is not marked implemented: the touch shows "coming soon" and opens nothing
        app.act("tap:Open menu");
        // A touch rather than a tap, because Start's tap clicks list items, while the "Coming
        // soon" label reacts to touches.
        View settings = touch(app.find("Settings"));
        // 300 ms is long enough for the label to appear and short enough that its 2 s fade has not
        // ended.
        app.settle(300);
        // the label shows "Coming soon" and fades out within 2 s
        assertEquals("Coming soon", ((TextView) settings.findViewById(R.id.cell_txt_comingsoon)).getText().toString());
        assertTrue(app.screen(), app.current() instanceof MainActivity);
        assertFalse(app.screen(), app.screen().contains("opens outside the app"));

        // Games: not installed, so its APK is downloaded; installed, it is launched
        app.act("tap:Games");
        // Request 0 is the first download queued in this test, the one the Games row started.
        ShadowDownloadManager.ShadowRequest download = shadowOf(shadowOf((DownloadManager) context
                .getSystemService(Context.DOWNLOAD_SERVICE)).getRequest(0));
        assertEquals(context.getString(R.string.download_game_url), download.getUri().toString());
        ComponentName game = new ComponentName("com.x18thparallel.appstore", "com.x18thparallel.appstore.Main");
        // Registering an activity with a MAIN/LAUNCHER filter makes the package resolvable, so the
        // next tap launches it instead of downloading.
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(game);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(game, launcherFilter());
        app.act("tap:Open menu");
        app.act("tap:Games");
        // Intents that leave the app are printed on the screen text with their action.
        assertTrue(app.screen(), app.screen().contains("opens outside the app: android.intent.action.MAIN"));
    }

    /**
     * The filter a launcher entry carries, which a launch-intent lookup matches.
     */
    private static IntentFilter launcherFilter() {
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        return filter;
    }

    /** A finger on the row (the drawer's rows answer touches; Start's tap clicks list items). */
    private static View touch(View view) {
        View row = view;
        while (!(row.getParent() instanceof android.widget.ListView)) {
            row = (View) row.getParent();
        }
        long now = SystemClock.uptimeMillis();
        // DOWN at (1, 1), then UP 50 ms later with the same down time, which makes one short press
        // on the row.
        row.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        row.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 1, 1, 0));
        return row;
    }
}
