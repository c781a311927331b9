/*
 * Helpers that drive the app under Robolectric through a Start instance: they reach the home tab
 * on a first launch, select home tabs, draw the window so the pager moves, scroll lists and grids,
 * fake a pull-to-refresh gesture, and point the stub backend at a writable copy of its data. Every
 * waiting helper alternates an action with app.settle and polls app.screen() text, with an
 * iteration cap so a screen that never arrives ends the loop instead of hanging. copyOfServerData
 * is meant to come before runServerOn, so the backend starts on the copy.
 */
package com.symerex.client.connect.mobile;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * What the browse tests do on the device besides Start's actions: swipe the home pager to a tab, scroll a
 * list to its end, pull a list down to refresh it, and run the backend on a copy of its data that a test
 * may change.
 */
public final class Browsing {

    private Browsing() {
    }

    /**
     * Starts the app as a first-time user and waits until the home tab shows its modules, answering the
     * permission dialogs and the EULA whenever they come.
     */
    public static void home(Start app) throws Exception {
        app.launch();
        // The loop stops once a MainActivity is current and its screen text lists the home
        // modules. Each pass either answers one dialog or settles 100 ms, so 400 passes bound the
        // idle wait to about 40 s of app time.
        for (int i = 0; i < 400 && !(app.current() instanceof MainActivity && app.screen().contains("Marketing Tiles")); i++) {
            String screen = app.screen();
            if (screen.contains("Permissions needed")) {
                app.act("tap:OK");
            } else if (screen.contains("-- system asks to allow")) {
                app.act("allow");
            } else if (screen.contains("End User License Agreement")) {
                app.act("tap:Accept");
            } else {
                app.settle(100);
            }
        }
        // The exit test looks only at the activity and its text, so the EULA can still sit over a
        // home screen that already shows the modules; it is accepted once more here.
        if (app.screen().contains("End User License Agreement")) {
            app.act("tap:Accept");
        }
    }

    /** Taps the home tab with this title (scrolling the tab strip to it, as a user does) and lets the pager swipe there. */
    public static void showTab(Start app, String title) throws Exception {
        // The current activity must hold the R.id.tabs TabLayout; tab titles are matched whole,
        // with contentEquals against the tab's CharSequence text.
        TabLayout tabs = (TabLayout) app.current().findViewById(R.id.tabs);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            if (title.contentEquals(tabs.getTabAt(i).getText())) {
                tabs.getTabAt(i).select();
                // 1500 ms gives 15 drawn frames, which lets the pager finish its swipe to the
                // selected tab.
                frames(app, 1500);
                return;
            }
        }
        throw new IllegalArgumentException("No home tab " + title);
    }

    /** Lets the app run while its window is drawn every 100 ms, as a device's screen does (the pager swipes on drawing). */
    public static void frames(Start app, long millis) throws Exception {
        // One draw per 100 ms step, counted from 0. A millis of 1500 gives 15 frames, 150 gives 2
        // (at 0 and 100), and 0 gives none.
        for (long waited = 0; waited < millis; waited += 100) {
            View root = app.current().getWindow().getDecorView();
            // Before layout the decor view can measure 0×0, and createBitmap rejects a zero size,
            // so each side is at least 1 pixel.
            Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            bitmap.recycle();
            app.settle(100);
        }
    }

    /** Scrolls the list down a half screen at a time to its end; returns what the screen showed on the way. */
    public static String scrollToEnd(Start app, RecyclerView list) throws Exception {
        // Starts with the current screen so items visible before any scroll count too. Half-screen
        // steps overlap, so lines can repeat in the result.
        StringBuilder seen = new StringBuilder(app.screen());
        // At most 50 half-screen steps, about 25 screen heights; a list that is still growing may
        // be cut off.
        for (int i = 0; i < 50 && list.canScrollVertically(1); i++) {
            list.scrollBy(0, list.getHeight() / 2);
            app.settle(300);
            seen.append(app.screen());
        }
        return seen.toString();
    }

    /** Scrolls the list down a half screen at a time until a view with this text is on screen; returns that view. */
    public static View scrollTo(Start app, RecyclerView list, String text) throws Exception {
        // The screen text puts each view's text on its own line as two spaces, the text and a
        // newline, so matching that whole line keeps a longer title that merely contains the text
        // from stopping the scroll.
        for (int i = 0; i < 50 && !app.screen().contains("  " + text + "\n") && list.canScrollVertically(1); i++) {
            list.scrollBy(0, list.getHeight() / 2);
            app.settle(300);
        }
        return app.find(text);
    }

    /** Scrolls the grid down a half screen at a time until it is at its end and grows no more. */
    public static void scrollToEnd(Start app, AbsListView grid) throws Exception {
        // While the grid can scroll it steps down; at the bottom it waits 1 s and stops only if it
        // still cannot scroll and the adapter gained no items, so pages loaded on reaching the end
        // are scrolled through too. After 200 passes it returns without a check.
        for (int i = 0; i < 200; i++) {
            if (grid.canScrollList(1)) {
                grid.scrollListBy(grid.getHeight() / 2);
                app.settle(100);
            } else {
                int count = grid.getAdapter().getCount();
                app.settle(1000);
                if (!grid.canScrollList(1) && grid.getAdapter().getCount() == count) {
                    return;
                }
            }
        }
    }

    /** Drags a finger from the top of the layout down most of its height, as a user pulling to refresh. */
    public static void pull(View layout) {
        // All events share one downTime, so the layout reads them as a single gesture.
        long down = SystemClock.uptimeMillis();
        float x = layout.getWidth() / 2f;
        // The drag goes from 5% to 90% of the height. For a 1000 px layout it starts at 50, moves
        // to 220, 390, 560, 730 and 900 at 20 ms steps, and lifts at 900 after 120 ms.
        float y = layout.getHeight() * 0.05f;
        float end = layout.getHeight() * 0.9f;
        // Events go straight to the layout's dispatchTouchEvent rather than through the window, so
        // only that view tree sees them.
        layout.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int step = 1; step <= 5; step++) {
            layout.dispatchTouchEvent(MotionEvent.obtain(down, down + step * 20, MotionEvent.ACTION_MOVE, x,
                    y + (end - y) * step / 5, 0));
        }
        layout.dispatchTouchEvent(MotionEvent.obtain(down, down + 120, MotionEvent.ACTION_UP, x, end, 0));
    }

    /** A fresh copy of stubs/server/data, for a test to change before or while the backend runs on it. */
    public static File copyOfServerData() throws IOException {
        // Each call makes a new temporary directory, so tests never share changes; the directory
        // is left in place afterwards.
        File to = Files.createTempDirectory("server-data").toFile();
        // The relative path resolves against the test process's working directory.
        copy(new File("stubs/server/data"), to);
        return to;
    }

    private static void copy(File from, File to) throws IOException {
        // from must be an existing directory, since listFiles gives null for anything else.
        for (File file : from.listFiles()) {
            File target = new File(to, file.getName());
            if (file.isDirectory()) {
                // The subdirectory is made before recursing so files copied into it have a parent.
                target.mkdirs();
                copy(file, target);
            } else {
                // REPLACE_EXISTING lets a copy onto a folder that already holds the file overwrite
                // it instead of failing.
                Files.copy(file.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /**
     * Restarts the backend on that data folder (it reads its catalog when it starts and its tile lists on each
     * call); null goes back to stubs/server/data for the next start.
     */
    public static void runServerOn(File data) {
        // null only clears the property; a backend already running keeps its folder until
        // something starts it again.
        if (data == null) {
            System.clearProperty("server.data");
        } else {
            System.setProperty("server.data", data.getPath());
            // The property is set before start so that this start can pick up the new folder.
            server.Backend.start();
        }
    }
}
