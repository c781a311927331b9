/*
 * Hosts the app on Robolectric and plays a user against it. A Start keeps a stack of activity
 * controllers whose top is the shown screen. settle runs the main looper in 10 ms slices; after
 * each slice it opens activities the app started, runs started services, and hands finished
 * activities' results to their callers before resuming what lies below. act parses one action,
 * applies it through find, tap or the system shadows, then settles a second, and screen renders
 * the state as text. Device prepares the system before each test, the shadow classes replace
 * native and Play services code, and main runs Host with command-line actions.
 */
package com.symerex.client.connect.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;

/**
 * The app's host here: Robolectric does Android's part. It creates the Application from the manifest,
 * launches the MAIN/LAUNCHER activity, follows the activities that the app starts, runs the user's actions
 * and prints the screen after each. Tests drive the app through the same class.
 *
 * The device it plays: Google Play services present, on Wi-Fi; the backend replacement (stubs/server) runs.
 * Activities started for a result hand it back to their caller as they finish; a start that clears the task
 * (FLAG_ACTIVITY_CLEAR_TASK) drops the screens below. #id may name a platform id
 * (#android:id/search_src_text).
 *
 * Actions: tap:TEXT (a view's text or content description) | tap:#id | touch:TEXT|#id (a finger down and up on it, as on a
 * player's video) | type:#id=TEXT | submit:#id (the keyboard's action key)
 * | back (a dialog first) | allow | deny (the system's permission dialog)
 * | link:URI | broadcast:ACTION | push:key=value,... | notification (tap the last one) | notification:ACTION (its button,
 * by title or icon name) | tv:NAME (a TV on the home network) | service:CLASS
 * | network:off|on (the device loses or regains its network) | airplane:on|off | setting:NAME=VALUE (Settings.Global)
 * | locale:LANG_COUNTRY (the device's language changes, e.g. locale:fr_FR)
 * | widget (place it on the home screen, then update it) | widget:TEXT | widget:#id (tap in it) | wait:MS
 * | until:TEXT (run until the screen shows it, 20 s at most) | shot:FILE.png
 * | facebook:ID (the Facebook user with that id signs in on the Facebook SDK's login page)
 */
public class Start {

    /**
     * The arguments are joined with ';' into start.actions, which Host.run splits again, so one
     * argument holding a ';' becomes two actions.
     */
    public static void main(String[] args) {
        System.setProperty("start.actions", String.join(";", args));
        // JUnit runs Host so that Robolectric's runner sets up the Application and shadows exactly
        // as it does for the tests.
        Result result = new JUnitCore().run(Host.class);
        for (Failure failure : result.getFailures()) {
            System.out.println("STOPPED: " + failure.getException());
            if (System.getProperty("start.trace") != null) {
                failure.getException().printStackTrace(System.out);
            }
            // After the failure itself, every cause down the chain prints on its own line;
            // start.trace adds the full stack trace.
            Throwable cause = failure.getException();
            while (cause.getCause() != null) {
                cause = cause.getCause();
                System.out.println("  caused by: " + cause);
            }
        }
        // The exit status is 0 only when the run succeeded, 1 otherwise.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** The device and the backend, for the start command and the tests. */
    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(shadows = Start.PlayServices.class, qualifiers = "w411dp-h891dp-port-mdpi")
    public abstract static class Device {
        /**
         * Runs before every test, so each test gets the backend, permissions, alarm scheduling,
         * settings and Wi-Fi afresh.
         */
        @Before
        public void startDevice() {
            // Failures are keyed by their string form, so an exception repeated by a background
            // task prints once per test, while a different message prints again.
            final java.util.Set<String> seen = new java.util.HashSet<>();
            Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                @Override
                public void uncaughtException(Thread thread, Throwable e) {
                    // the app's background threads: each distinct failure once
                    if (seen.add(String.valueOf(e))) {
                        System.out.println("-- background error: " + e);
                    }
                }
            });
            // Started here, before the test body launches the app, so the app's first requests
            // find it; ServerDownTest stops it again in its body to launch without it.
            server.Backend.start();
            try {
                // the device's URL connections are Android's own, OkHttp's HttpURLConnection (the JVM's refuses what
                // Android allows, such as a GET in chunked streaming mode, as the Facebook SDK's Graph requests do)
                java.net.URL.setURLStreamHandlerFactory(new com.squareup.okhttp.OkUrlFactory(new com.squareup.okhttp.OkHttpClient()));
            } catch (Error alreadySet) {
                // set once per process, for its first test
            }
            // the manifest's install-time (normal) permissions are granted as the app is installed
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.INTERNET",
                    "android.permission.ACCESS_NETWORK_STATE", "android.permission.ACCESS_WIFI_STATE",
                    "android.permission.CHANGE_WIFI_STATE", "android.permission.WAKE_LOCK", "android.permission.MODIFY_AUDIO_SETTINGS",
                    "android.permission.FOREGROUND_SERVICE", "android.permission.READ_SYNC_SETTINGS", "android.permission.WRITE_SYNC_SETTINGS");
            // the system fires the app's alarms as its clock goes on
            org.robolectric.shadows.ShadowAlarmManager.setAutoSchedule(true);
            // automatic date and time on, as a phone comes
            android.provider.Settings.Global.putInt(RuntimeEnvironment.getApplication().getContentResolver(),
                    android.provider.Settings.Global.AUTO_TIME, 1);
            // Play services' advertising-id service is not bound on this host
            shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
            // Wi-Fi is the active, connected network; act's network and airplane actions replace
            // this info later.
            ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                    .getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
            shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                    ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        }

        /**
         * Runs after every test, so the next test's startDevice starts the backend from scratch.
         */
        @After
        public void stopDevice() {
            server.Backend.stop();
        }
    }

    /** Fresco's native bitmap helpers (libbitmaps), which a phone has and this host cannot load. */
    @Implements(value = com.facebook.imagepipeline.nativecode.Bitmaps.class, isInAndroidSdk = false)
    public static class FrescoBitmaps {
        /**
         * An empty body replaces the class's static initializer in Robolectric, so the class loads
         * without its native library.
         */
        @Implementation
        protected static void __staticInitializer__() {
        }

        /**
         * Heap bitmaps need no pinning, so this does nothing.
         */
        @Implementation
        protected static void nativePinBitmap(Bitmap bitmap) {
        }

        /**
         * Copies by drawing the source onto dest at its top-left corner, leaving the pixel layout
         * to Canvas.
         */
        @Implementation
        protected static void nativeCopyBitmap(Bitmap dest, int destStride, Bitmap source, int sourceStride, int rows) {
            new Canvas(dest).drawBitmap(source, 0, 0, null);
        }
    }

    /** Fresco's native image memory (libmemchunk), which a phone has and this host cannot load, kept on the heap. */
    @Implements(value = com.facebook.imagepipeline.memory.NativeMemoryChunk.class, isInAndroidSdk = false)
    public static class FrescoMemory {
        /**
         * Each allocated block, keyed by the address handed out for its first byte; the sorted
         * keys let floorEntry find the block that holds any address inside it.
         */
        private static final java.util.TreeMap<Long, byte[]> sBlocks = new java.util.TreeMap<Long, byte[]>();
        /**
         * The next address to hand out; it starts at 65536 and only grows, so a freed address is
         * never handed out again.
         */
        private static long sNext = 1 << 16;

        @Implementation
        protected static void __staticInitializer__() {
        }

        @Implementation
        protected static synchronized long nativeAllocate(int size) {
            // Blocks are spaced 16 bytes past their end: allocating 100 bytes at 65536 sets the
            // next address to 65652, so 65600 maps through floorEntry to the block at 65536, at
            // offset 64, never to its neighbour.
            long address = sNext;
            sNext += size + 16;
            sBlocks.put(address, new byte[size]);
            return address;
        }

        @Implementation
        protected static synchronized void nativeFree(long address) {
            // Dropping the entry lets the block's array be collected.
            sBlocks.remove(address);
        }

        @Implementation
        protected static synchronized void nativeCopyToByteArray(long address, byte[] bytes, int offset, int count) {
            // The block at or below the address holds it; the distance from the block's key is the
            // offset into its array.
            java.util.Map.Entry<Long, byte[]> block = sBlocks.floorEntry(address);
            System.arraycopy(block.getValue(), (int) (address - block.getKey()), bytes, offset, count);
        }

        @Implementation
        protected static synchronized void nativeCopyFromByteArray(long address, byte[] bytes, int offset, int count) {
            // The same lookup as nativeCopyToByteArray, with the copy running from the caller's
            // array into the block.
            java.util.Map.Entry<Long, byte[]> block = sBlocks.floorEntry(address);
            System.arraycopy(bytes, offset, block.getValue(), (int) (address - block.getKey()), count);
        }

        @Implementation
        protected static synchronized void nativeMemcpy(long to, long from, int count) {
            // The copy goes through a temporary array, so overlapping source and target ranges
            // copy from a snapshot of the source.
            byte[] bytes = new byte[count];
            nativeCopyToByteArray(from, bytes, 0, count);
            nativeCopyFromByteArray(to, bytes, 0, count);
        }

        @Implementation
        protected static synchronized byte nativeReadByte(long address) {
            // Reads one byte at the address's offset inside its block.
            java.util.Map.Entry<Long, byte[]> block = sBlocks.floorEntry(address);
            return block.getValue()[(int) (address - block.getKey())];
        }
    }
    /** The device has Google Play services installed. */
    @Implements(GoogleApiAvailability.class)
    public static class PlayServices {
        @Implementation
        protected int isGooglePlayServicesAvailable(android.content.Context context) {
            // Reporting SUCCESS makes the app take its path for a device with Play services.
            return ConnectionResult.SUCCESS;
        }
    }

    /**
     * The start command's device: a T-Mobile phone (CarrierPhone) in Bellevue, WA, US, on Wi-Fi, whose images
     * decode (Fresco's native libraries played on the heap; the tests run without them but where a job needs them).
     */
    @Config(shadows = {com.symerex.client.connect.mobile.epg.GuideDevice.Bellevue.class, FrescoMemory.class, FrescoBitmaps.class})
    public static class Host extends CarrierPhone {
        // Sets the network's country and the device's location before run launches the app.
        @Before
        public void inBellevue() {
            inCountry("us");
            com.symerex.client.connect.mobile.epg.GuideDevice.locateInBellevue();
        }

        @Test
        public void run() throws Exception {
            // Prints the first screen after launch; each non-blank action then prints as '>
            // action' followed by the screen after it, giving a transcript of the session.
            Start app = new Start();
            app.launch();
            System.out.println(app.screen());
            for (String action : System.getProperty("start.actions", "").split(";")) {
                if (!action.trim().isEmpty()) {
                    System.out.println("> " + action.trim());
                    app.act(action.trim());
                    System.out.println(app.screen());
                }
            }
        }
    }

    /**
     * The Application that Robolectric created from the manifest for the current test.
     */
    private final Application mApp = RuntimeEnvironment.getApplication();
    /**
     * peek is the top, shown screen; iteration runs from top to bottom, since push adds at the
     * front.
     */
    private final Deque<ActivityController<? extends Activity>> mStack = new ArrayDeque<>();
    /** The request code each activity of the stack was started with for a result. */
    private final java.util.Map<Activity, Integer> mRequests = new java.util.HashMap<>();
    /**
     * Compared by identity, so pendingPermissions stops reporting an answered request until the
     * activity asks again.
     */
    private ShadowActivity.PermissionsRequest mAnswered;
    /**
     * An intent the app started for something outside its package, kept for screen until the next
     * act clears it.
     */
    private Intent mOutside;
    /**
     * Reused between frames while the window size stays the same.
     */
    private Bitmap mFrame;
    /**
     * 0 while no widget is placed.
     */
    private int mWidgetId;
    /**
     * Counts every service start across all services, giving each startCommand a new start id.
     */
    private int mServiceStarts;
    /**
     * One controller per service class name, so repeated starts reach the same instance.
     */
    private final java.util.Map<String, ServiceController<? extends android.app.Service>> mServices = new java.util.HashMap<>();

    /** Launches the manifest's MAIN/LAUNCHER activity and waits up to 20 s for the app to leave it. */
    public Activity launch() throws Exception {
        // Resolved by action, category and package through open's resolveActivity path.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(mApp.getPackageName());
        if (!open(main, null)) {
            throw new IllegalStateException("The manifest names no launcher activity");
        }
        Activity launcher = current();
        // Polls in 100 ms settles, at most 200 times (20 s). It stops once the launcher activity
        // is replaced, or once a dialog or permission request holds it for the user.
        for (int i = 0; i < 200 && current() == launcher && !waitsForUser(); i++) {
            settle(100);
        }
        return current();
    }

    /** Lets the app run until the screen shows the text (20 s at most); returns the screen. */
    public String waitFor(String text) throws Exception {
        // 200 settles of 100 ms give the 20 s limit; the screen is returned even when the text
        // never came, so callers check it themselves.
        for (int i = 0; i < 200 && !screen().contains(text); i++) {
            settle(100);
        }
        return screen();
    }

    /** Lets the app run until that screen is on top (10 s at most); returns the top screen. */
    public Activity waitFor(Class<? extends Activity> screen) throws Exception {
        // 100 settles of 100 ms give 10 s; the top activity is returned even when it is of another
        // type.
        for (int i = 0; i < 100 && !screen.isInstance(current()); i++) {
            settle(100);
        }
        return current();
    }

    /** A dialog or the system's permission request waits for the user. */
    private boolean waitsForUser() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Either a showing dialog or an unanswered permission request counts.
        return dialog != null && dialog.isShowing() || pendingPermissions(current()) != null;
    }

    /** Launches the app and, as a first-time user does, accepts the permission dialogs and the EULA. */
    public Activity toHome() throws Exception {
        launch();
        if (screen().contains("Permissions needed")) {
            act("tap:OK");
            act("allow");
        }
        // waitFor returns the screen even on timeout, so contains decides whether the agreement
        // came; if it never appears, nothing is tapped after the 20 s wait.
        if (waitFor("End User License Agreement").contains("End User License Agreement")) {
            act("tap:Accept");
        }
        return current();
    }

    public Activity current() {
        // null once every activity has finished and been popped.
        return mStack.isEmpty() ? null : mStack.peek().get();
    }

    /** Runs the main looper for the given time, following started and finished activities. */
    public void settle(long millis) throws Exception {
        // At least one slice runs even for 0 ms, and the loop ends on wall-clock time; each slice
        // advances the looper 10 ms and sleeps 10 ms, so background threads get real time too.
        long end = System.currentTimeMillis() + millis;
        int tick = 0;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
            // Every fifth slice, about every 50 ms of looper time, the top window is drawn, so
            // views that change while drawn make progress.
            if (++tick % 5 == 0 && !mStack.isEmpty()) {
                frame(current().getWindow().getDecorView());
            }
            // The app's next started activity is matched by intent identity against the current
            // activity's started-for-result records. Records for other intents are skipped, so
            // afterwards request belongs to next, or is null when none matches.
            Intent next = shadowOf(mApp).getNextStartedActivity();
            ShadowActivity.IntentForResult request = null;
            while (next != null && !mStack.isEmpty() && (request = shadowOf(current()).getNextStartedActivityForResult()) != null
                    && request.intent != next) {
                // the system's record of each start, to the one of this intent and its request code
            }
            // The start counts as for a result only with a request code of 0 or more; a start
            // outside the app is kept for screen. After a successful open, current() is the new
            // activity, which is why its request code is stored under it.
            if (next != null && !open(next, request != null && request.requestCode >= 0 ? current() : null)) {
                mOutside = next;
            } else if (next != null && request != null && request.requestCode >= 0) {
                mRequests.put(current(), request.requestCode);
            }
            // At most one started service is run per slice.
            Intent service = shadowOf(mApp).getNextStartedService();
            if (service != null) {
                startService(service);
            }
            // finishing activities below the top go without being shown again; then the top one
            for (java.util.Iterator<ActivityController<? extends Activity>> below = mStack.iterator(); below.hasNext(); ) {
                ActivityController<? extends Activity> activity = below.next();
                // The top is skipped here even when finishing, so the loop below can deliver its
                // result first.
                if (activity != mStack.peek() && activity.get().isFinishing()) {
                    below.remove();
                    activity.destroy();
                }
            }
            // For example, top C finishing with request code 7 over B: C is paused and popped, B
            // receives onActivityResult(7, C's result code and data), then B restarts and resumes,
            // and only then is C stopped and destroyed.
            while (!mStack.isEmpty() && mStack.peek().get().isFinishing()) {
                ActivityController<? extends Activity> done = mStack.pop().pause();
                Integer requestCode = mRequests.remove(done.get());
                if (!mStack.isEmpty()) {
                    if (requestCode != null) {
                        shadowOf(current()).callOnActivityResult(requestCode, shadowOf(done.get()).getResultCode(),
                                shadowOf(done.get()).getResultIntent());
                    }
                    mStack.peek().restart().resume();
                }
                done.stop().destroy();
            }
            Thread.sleep(10);
        } while (System.currentTimeMillis() < end);
    }

    /** Draws a frame, as the device's screen does: views that move while drawn (drawers, scrollers) go on. */
    private Bitmap frame(View root) {
        // Recreated only when the window size changes; a zero-sized root still gets a 1×1 bitmap,
        // since createBitmap refuses zero sizes.
        if (mFrame == null || mFrame.getWidth() != Math.max(root.getWidth(), 1) || mFrame.getHeight() != Math.max(root.getHeight(), 1)) {
            mFrame = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        }
        // Cleared to transparent so the previous frame leaves nothing behind.
        mFrame.eraseColor(0);
        root.draw(new Canvas(mFrame));
        return mFrame;
    }

    /** Opens an activity of the app (started for a result by the caller, or null); false for one outside it. */
    @SuppressWarnings("unchecked")
    private boolean open(Intent intent, Activity caller) throws Exception {
        // An explicit component is used as given; otherwise the package manager picks one, and
        // false means no activity matches.
        ComponentName component = intent.getComponent();
        if (component == null) {
            ResolveInfo info = mApp.getPackageManager().resolveActivity(intent, 0);
            if (info == null) {
                return false;
            }
            component = new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
        }
        // Another app's activity is not built; settle records it as opened outside the app.
        if (!component.getPackageName().equals(mApp.getPackageName())) {
            return false;
        }
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(component.getClassName());
        // Old screens are only marked finishing here; settle's next pass destroys them, while the
        // new activity goes on top.
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            // a new task in place of the app's: its screens go
            for (ActivityController<? extends Activity> old : mStack) {
                old.get().finish();
            }
        }
        // The screen below pauses before the new one is created and stops only after it is shown,
        // the lifecycle order Android uses.
        ActivityController<? extends Activity> below = mStack.peek();
        if (below != null) {
            below.pause();
        }
        // setComponent fixes the resolved component on the intent the activity receives.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent.setComponent(component));
        if (caller != null) {
            // Lets the new activity's getCallingActivity name its caller, as a start for a result
            // does.
            shadowOf(controller.get()).setCallingActivity(caller.getComponentName());
        }
        // setup takes the activity through create, start and resume until it is visible.
        mStack.push(controller.setup());
        if (below != null) {
            // the new screen covers it
            below.stop();
        }
        return true;
    }

    /**
     * Applies one user action, then lets the app run a second; wait, until and shot return without
     * that extra second.
     */
    public void act(String action) throws Exception {
        // Cleared so screen reports only a start outside the app that this action caused.
        mOutside = null;
        String verb = action.contains(":") ? action.substring(0, action.indexOf(':')) : action;
        String arg = action.substring(verb.length()).replaceFirst("^:", "");
        switch (verb) {
            case "tap":
                tap(find(arg));
                break;
            case "touch":
                // a finger on the middle of the view: the window hands the touch down to it
                View touched = find(arg);
                // The touch lands at the view's centre in window coordinates: a 400×300 view at
                // (0, 200) is touched at (200, 350). Down and up are 50 ms apart and start at the
                // root, so parents see them first.
                int[] at = new int[2];
                touched.getLocationInWindow(at);
                float x = at[0] + touched.getWidth() / 2f;
                float y = at[1] + touched.getHeight() / 2f;
                long now = android.os.SystemClock.uptimeMillis();
                touched.getRootView().dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
                touched.getRootView().dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 50, android.view.MotionEvent.ACTION_UP, x, y, 0));
                break;
            case "type":
                ((EditText) find(arg.substring(0, arg.indexOf('=')))).setText(arg.substring(arg.indexOf('=') + 1));
                break;
            case "submit":
                TextView field = (TextView) find(arg);
                // The IME_MASK_ACTION bits of the field's imeOptions give the action its keyboard
                // key would send.
                field.onEditorAction(field.getImeOptions() & android.view.inputmethod.EditorInfo.IME_MASK_ACTION);
                break;
            case "back":
                // A showing dialog takes back before the activity does.
                Dialog dialog = ShadowDialog.getLatestDialog();
                if (dialog != null && dialog.isShowing()) {
                    dialog.onBackPressed();
                } else {
                    current().onBackPressed();
                }
                break;
            case "allow":
            case "deny":
                answerPermissions("allow".equals(verb));
                break;
            case "link":
                // NEW_TASK because the start comes from the Application, not an activity; the next
                // settle opens the resolved activity or records it as outside.
                mApp.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(arg)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                break;
            case "broadcast":
                mApp.sendBroadcast(new Intent(arg));
                break;
            case "push":
                push(arg);
                break;
            case "network":
            case "airplane":
                // the device loses its network (network:off, airplane:on) or joins Wi-Fi again; the system tells the apps
                boolean offline = "network".equals(verb) ? "off".equals(arg) : "on".equals(arg);
                NetworkInfo wifi = ShadowNetworkInfo.newInstance(offline ? NetworkInfo.DetailedState.DISCONNECTED
                        : NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, !offline);
                shadowOf((ConnectivityManager) mApp.getSystemService(android.content.Context.CONNECTIVITY_SERVICE))
                        .setActiveNetworkInfo(offline ? null : wifi);
                if ("airplane".equals(verb)) {
                    // Airplane mode also updates the global setting and sends its own broadcast
                    // before the connectivity one.
                    android.provider.Settings.Global.putInt(mApp.getContentResolver(), android.provider.Settings.Global.AIRPLANE_MODE_ON, offline ? 1 : 0);
                    mApp.sendBroadcast(new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED).putExtra("state", offline));
                }
                mApp.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, wifi)
                        .putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, offline));
                break;
            case "setting":
                // a system setting changed by the user (Settings.Global), e.g. setting:auto_time=0
                android.provider.Settings.Global.putString(mApp.getContentResolver(), arg.substring(0, arg.indexOf('=')),
                        arg.substring(arg.indexOf('=') + 1));
                break;
            case "locale":
                // the user picks another language (locale:fr_FR): the system's configuration takes it, then each running
                // screen handles the change itself where its manifest entry declares it, or is recreated
                RuntimeEnvironment.setQualifiers("+" + arg.replace("_", "-r"));
                for (ActivityController<? extends Activity> running : mStack) {
                    running.configurationChange(mApp.getResources().getConfiguration());
                }
                break;
            case "service":
                // A fresh instance every time, separate from those startService keeps, started
                // with no flags and start id 1.
                Robolectric.buildService(Class.forName(arg).asSubclass(android.app.Service.class)).create().startCommand(0, 1);
                break;
            case "widget":
                if (!arg.isEmpty()) {
                    // With an argument, a view in mWidgetId's layout is clicked, and the alarms
                    // below are not run.
                    View found = find(shadowOf(AppWidgetManager.getInstance(mApp)).getViewFor(mWidgetId), arg);
                    if (found == null) {
                        throw new IllegalArgumentException("Nothing in the widget matches " + arg);
                    }
                    found.performClick();
                    break;
                } else if (mWidgetId == 0) {
                    placeWidget();
                } else {
                    mApp.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setPackage(mApp.getPackageName())
                            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {mWidgetId}));
                }
                // then the wall-clock (RTC) alarms that are due go off, as the widget's rotation: Robolectric's
                // own schedule takes every alarm's time as elapsed time, so those would never come
                org.robolectric.shadows.ShadowAlarmManager alarms = shadowOf((android.app.AlarmManager) mApp.getSystemService(
                        android.content.Context.ALARM_SERVICE));
                for (org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
                    // Types 0 and 1 are RTC_WAKEUP and RTC, the wall-clock kinds; only those
                    // already due fire.
                    if (alarm.type <= android.app.AlarmManager.RTC && alarm.triggerAtTime <= System.currentTimeMillis()) {
                        alarms.fireAlarm(alarm);
                    }
                }
                break;
            case "notification":
                List<Notification> notifications = shadowOf((NotificationManager) mApp.getSystemService(
                        android.content.Context.NOTIFICATION_SERVICE)).getAllNotifications();
                // Only the last posted notification is used; with an argument, every button whose
                // title or icon entry name matches is sent.
                Notification last = notifications.get(notifications.size() - 1);
                if (arg.isEmpty()) {
                    last.contentIntent.send();
                } else {
                    for (Notification.Action button : last.actions) {
                        if (arg.equals(String.valueOf(button.title)) || arg.equals(mApp.getResources().getResourceEntryName(button.icon))) {
                            button.actionIntent.send();
                        }
                    }
                }
                break;
            case "tv":
                // a TV on the home network answers the media router's discovery (stand-in: stubs/android/support/v7/media)
                android.support.v7.media.MediaRouter.getInstance(mApp).addRoute("tv-" + arg, arg,
                        android.support.v7.media.MediaControlIntent.CATEGORY_REMOTE_PLAYBACK);
                break;
            case "facebook":
                facebook(arg);
                break;
            case "wait":
                // Runs the looper for exactly the given time, without act's closing second.
                settle(Long.parseLong(arg));
                return;
            case "until":
                waitFor(arg);
                return;
            case "shot":
                // The frame is drawn at the moment of the shot and written as PNG to the given
                // path.
                try (FileOutputStream out = new FileOutputStream(arg)) {
                    frame(current().getWindow().getDecorView()).compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                return;
            default:
                throw new IllegalArgumentException("Unknown action: " + action);
        }
        settle(1000);
    }

    private ShadowActivity.PermissionsRequest pendingPermissions(Activity activity) {
        // null when there is no activity, no request, or only the request already answered.
        ShadowActivity.PermissionsRequest request = activity == null ? null : shadowOf(activity).getLastRequestedPermission();
        return request == mAnswered ? null : request;
    }

    /** Runs a service of the app that it started, as the system does: one instance per service, each start delivered to it. */
    private void startService(Intent intent) {
        // Errors, including classes that fail to link, are printed rather than thrown, so a
        // failing service does not end the session.
        try {
            ComponentName component = intent.getComponent();
            if (component == null) {
                ResolveInfo info = mApp.getPackageManager().resolveService(intent, 0);
                if (info == null) {
                    return;
                }
                component = new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name);
            }
            if (!component.getPackageName().equals(mApp.getPackageName())) {
                return; // another app's service (Play services' own), which this device does not run
            }
            // Created once per class name; later starts hand the new intent to the same instance.
            ServiceController<? extends android.app.Service> controller = mServices.get(component.getClassName());
            if (controller == null) {
                controller = Robolectric.buildService(Class.forName(component.getClassName())
                        .asSubclass(android.app.Service.class), intent).create();
                mServices.put(component.getClassName(), controller);
            }
            // Start ids run 1, 2, 3 and on across every service this host runs.
            controller.withIntent(intent).startCommand(0, ++mServiceStarts);
        } catch (Exception | LinkageError e) {
            System.out.println("-- service error: " + e);
        }
    }

    /** The user puts the app's widget on the home screen (the manifest's provider, its initial layout). */
    @SuppressWarnings("unchecked")
    private void placeWidget() throws Exception {
        // The first of the app's receivers for APPWIDGET_UPDATE is taken as the provider; get(0)
        // throws when the app declares none.
        ResolveInfo info = mApp.getPackageManager().queryBroadcastReceivers(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .setPackage(mApp.getPackageName()), PackageManager.GET_META_DATA).get(0);
        android.content.res.XmlResourceParser xml = info.activityInfo.loadXmlMetaData(mApp.getPackageManager(),
                AppWidgetManager.META_DATA_APPWIDGET_PROVIDER);
        while (xml.next() != android.content.res.XmlResourceParser.START_TAG) {
            // to the appwidget-provider element
        }
        // 0 when the provider declares no initial layout.
        int layout = xml.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "initialLayout", 0);
        // The id returned here is what later widget actions update, search and tap.
        mWidgetId = shadowOf(AppWidgetManager.getInstance(mApp)).createWidget(
                (Class<? extends android.appwidget.AppWidgetProvider>) Class.forName(info.activityInfo.name), layout);
    }

    /** Answers the system's permission dialog for the current activity's last request. */
    private void answerPermissions(boolean allow) {
        // Uses the same check as screen, so a request answered once cannot be answered again.
        ShadowActivity.PermissionsRequest request = pendingPermissions(current());
        if (request == null) {
            throw new IllegalStateException("No permission request is showing");
        }
        // One result per requested permission, all alike: allow grants every permission asked,
        // deny refuses every one.
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (allow) {
            // Granted on the application too, so the app's later permission checks see them.
            shadowOf(mApp).grantPermissions(request.requestedPermissions);
        }
        mAnswered = request;
        current().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    /**
     * The person with this Facebook user id signs in on the login page in the Facebook SDK's web dialog and grants what
     * it asks: the page redirects to the dialog's redirect URI with an access token from the Facebook stand-in
     * (server.GraphApi), its expiry and the signed request the SDK reads the user id from.
     */
    private void facebook(String userId) throws Exception {
        // Looks through the shown dialogs for one still showing that holds a WebView, the SDK's
        // login page.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            android.webkit.WebView page = dialog.isShowing() ? find(dialog.getWindow().getDecorView(), android.webkit.WebView.class) : null;
            if (page != null) {
                // The page's last loaded URL carries redirect_uri, scope and e2e, which the
                // redirect copies back.
                Uri asked = Uri.parse(shadowOf(page).getLastLoadedUrl());
                // A signature part, a dot, then the Base64 of a JSON payload with the algorithm,
                // the user id and issued_at in seconds.
                String signed = "stand-in." + android.util.Base64.encodeToString(("{\"algorithm\":\"HMAC-SHA256\",\"user_id\":\""
                        + userId + "\",\"issued_at\":" + System.currentTimeMillis() / 1000 + "}").getBytes("UTF-8"), android.util.Base64.NO_WRAP);
                // The backend issues the access token for this user; the token and the other
                // fields go in the URI fragment after '#'.
                String redirect = asked.getQueryParameter("redirect_uri") + "#access_token=" + server.Backend.facebookSignIn(userId)
                        + "&expires_in=5184000&granted_scopes=" + Uri.encode(asked.getQueryParameter("scope"))
                        + "&denied_scopes=&signed_request=" + Uri.encode(signed) + "&e2e=" + Uri.encode(asked.getQueryParameter("e2e"));
                // Given to the page's WebViewClient as if the page had navigated there, which is
                // how the dialog learns the login's outcome.
                shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, redirect);
                return;
            }
        }
        throw new IllegalStateException("No Facebook login page is showing");
    }

    /**
     * Depth-first, parent before children: the first view of the type in layout order, or null;
     * visibility is not checked.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Delivers a push message to the manifest's GCM listener service. */
    private void push(String arg) throws Exception {
        // 'k1=v1,k2=v2' gives two string extras; a pair without '=' is dropped, and a value cannot
        // hold a comma.
        Bundle data = new Bundle();
        for (String pair : arg.split(",")) {
            if (pair.contains("=")) {
                data.putString(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
            }
        }
        // The app's service for the RECEIVE action is taken as the listener.
        ResolveInfo info = mApp.getPackageManager().resolveService(
                new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(mApp.getPackageName()), 0);
        if (info == null) {
            throw new IllegalStateException("No service receives push messages");
        }
        // A new service instance for each push, separate from those startService keeps.
        android.app.Service service = Robolectric.buildService(
                Class.forName(info.serviceInfo.name).asSubclass(android.app.Service.class)).create().get();
        // Called by reflection with 'push' as the sender; the class needs a public
        // onMessageReceived(String, Bundle).
        service.getClass().getMethod("onMessageReceived", String.class, Bundle.class).invoke(service, "push", data);
    }

    /** A visible view by "#idName", by its text or its content description, in the top dialog first, then in the activity. */
    public View find(String key) {
        // A showing dialog is searched first, so its matches win over the activity's; a key found
        // nowhere throws.
        Dialog dialog = ShadowDialog.getLatestDialog();
        View found = dialog != null && dialog.isShowing() ? find(dialog.getWindow().getDecorView(), key) : null;
        found = found != null ? found : find(current().getWindow().getDecorView(), key);
        if (found == null) {
            throw new IllegalArgumentException("Nothing on screen matches " + key);
        }
        return found;
    }

    private View find(View view, String key) {
        // An invisible view hides its whole subtree from the search.
        if (!visible(view)) {
            return null;
        }
        // '#name' resolves in the app's package, while a qualified name such as
        // 'android:id/search_src_text' resolves on its own, since getIdentifier ignores its other
        // arguments for one. Otherwise a TextView's text or any view's content description must
        // equal the key exactly.
        if (key.startsWith("#") ? view.getId() == mApp.getResources().getIdentifier(key.substring(1), "id", mApp.getPackageName())
                : view instanceof TextView && key.equals(String.valueOf(((TextView) view).getText()))
                || key.equals(String.valueOf(view.getContentDescription()))) {
            return view;
        }
        // Children in layout order, depth-first: the first match wins.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View child = find(((ViewGroup) view).getChildAt(i), key);
                if (child != null) {
                    return child;
                }
            }
        }
        return null;
    }

    /** Clicks the view or its nearest clickable ancestor; a list row is clicked as its list's item. */
    public void tap(View view) {
        // Climbs from the view: under an AdapterView it is a row, clicked as the item at its
        // position; otherwise the first clickable view on the way is clicked. Reaching the root
        // without either clicks the view itself.
        View target = view;
        while (target != null) {
            ViewParent parent = target.getParent();
            if (parent instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) parent;
                int position = list.getPositionForView(target);
                list.performItemClick(target, position, list.getItemIdAtPosition(position));
                return;
            }
            if (target.isClickable()) {
                target.performClick();
                return;
            }
            target = parent instanceof View ? (View) parent : null;
        }
        view.performClick();
    }

    /** The current activity's name and the text of its visible views, in order; then a dialog and a toast. */
    public String screen() {
        // The first line is '== ' and the activity's class name; visible texts follow, indented
        // two spaces, then sections that begin with '-- '.
        StringBuilder sb = new StringBuilder();
        Activity activity = current();
        sb.append("== ").append(activity == null ? "(no activity)" : activity.getClass().getName()).append('\n');
        if (activity != null) {
            texts(activity.getWindow().getDecorView(), sb);
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            sb.append("-- dialog\n");
            texts(dialog.getWindow().getDecorView(), sb);
        }
        // A pending permission request hides the outside-start line, since the system's dialog is
        // what the user would see.
        ShadowActivity.PermissionsRequest request = pendingPermissions(activity);
        if (request != null) {
            sb.append("-- system asks to allow: ").append(Arrays.toString(request.requestedPermissions)).append('\n');
        }
        if (request == null && mOutside != null) {
            sb.append("-- opens outside the app: ").append(mOutside.getAction()).append(' ')
                    .append(mOutside.getDataString() != null ? mOutside.getDataString() : mOutside.getPackage()).append('\n');
        }
        for (Notification notification : shadowOf((NotificationManager) mApp.getSystemService(
                android.content.Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            sb.append("-- notification: ").append(notification.extras.getCharSequence(Notification.EXTRA_TITLE)).append(": ")
                    .append(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
            // Buttons are listed in brackets, each by its title or, when untitled, by its icon's
            // entry name, as ' [A, B]'.
            for (int i = 0; notification.actions != null && i < notification.actions.length; i++) {
                sb.append(i == 0 ? " [" : ", ").append(notification.actions[i].title != null ? notification.actions[i].title
                        : mApp.getResources().getResourceEntryName(notification.actions[i].icon)).append(i == notification.actions.length - 1 ? "]" : "");
            }
            sb.append('\n');
        }
        // The widget's texts are listed once it is placed, whatever activity is on top.
        if (mWidgetId != 0) {
            sb.append("-- widget\n");
            texts(shadowOf(AppWidgetManager.getInstance(mApp)).getViewFor(mWidgetId), sb);
        }
        if (ShadowToast.getTextOfLatestToast() != null) {
            sb.append("-- toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        }
        return sb.toString();
    }

    /** Visible, and on screen where it is in a window (a widget's views are in the launcher's, not ours). */
    private static boolean visible(View view) {
        // A view must be VISIBLE. A detached one, such as a widget's, passes on that alone, while
        // an attached one must also be shown with all its ancestors and have part of it inside the
        // window's visible area.
        return view.getVisibility() == View.VISIBLE && (!view.isAttachedToWindow()
                || view.isShown() && view.getGlobalVisibleRect(new android.graphics.Rect()));
    }

    private void texts(View view, StringBuilder sb) {
        if (!visible(view)) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            // An empty EditText shows its hint in brackets, as '[hint]', so empty fields still
            // appear on the screen.
            if (text.length() == 0 && view instanceof EditText && ((EditText) view).getHint() != null) {
                text = "[" + ((EditText) view).getHint() + "]";
            }
            if (text.length() > 0) {
                sb.append("  ").append(text).append('\n');
            }
        }
        // Children are visited in layout order, so the texts print top-down as the layout declares
        // them.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), sb);
            }
        }
    }
}
