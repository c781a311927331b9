package com.symerex.client.connect.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * The app's host here: Robolectric does Android's part. It creates the Application from the manifest,
 * launches the MAIN/LAUNCHER activity, follows the activities that the app starts, runs the user's actions
 * and prints the screen after each. Tests drive the app through the same class.
 *
 * Actions: tap:TEXT | tap:#id | type:#id=TEXT | back | link:URI | broadcast:ACTION | push:key=value,...
 * | service:CLASS | widget | wait:MS | shot:FILE.png
 */
public class Start {

    public static void main(String[] args) {
        System.setProperty("start.actions", String.join(";", args));
        Result result = new JUnitCore().run(Host.class);
        for (Failure failure : result.getFailures()) {
            System.out.println("STOPPED: " + failure.getException());
            Throwable cause = failure.getException();
            while (cause.getCause() != null) {
                cause = cause.getCause();
                System.out.println("  caused by: " + cause);
            }
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Host {
        @Test
        public void run() throws Exception {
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

    private final Application mApp = RuntimeEnvironment.getApplication();
    private final Deque<ActivityController<? extends Activity>> mStack = new ArrayDeque<>();

    /** Launches the manifest's MAIN/LAUNCHER activity and waits up to 20 s for the app to leave it. */
    public Activity launch() throws Exception {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(mApp.getPackageName());
        open(main);
        Activity launcher = current();
        for (int i = 0; i < 200 && current() == launcher && !launcher.isFinishing(); i++) {
            settle(100);
        }
        return current();
    }

    public Activity current() {
        return mStack.isEmpty() ? null : mStack.peek().get();
    }

    /** Runs the main looper for the given time, following started and finished activities. */
    public void settle(long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(mApp).getNextStartedActivity();
            if (next != null) {
                open(next);
            }
            while (!mStack.isEmpty() && mStack.peek().get().isFinishing()) {
                mStack.pop().pause().stop().destroy();
                if (!mStack.isEmpty()) {
                    mStack.peek().restart().resume();
                }
            }
            Thread.sleep(10);
        } while (System.currentTimeMillis() < end);
    }

    @SuppressWarnings("unchecked")
    private void open(Intent intent) throws Exception {
        ComponentName component = intent.getComponent();
        if (component == null) {
            ResolveInfo info = mApp.getPackageManager().resolveActivity(intent, 0);
            if (info == null) {
                throw new IllegalStateException("No activity handles " + intent);
            }
            component = new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
        }
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(component.getClassName());
        if (!mStack.isEmpty()) {
            mStack.peek().pause();
        }
        mStack.push(Robolectric.buildActivity(type, intent.setComponent(component)).setup());
    }

    public void act(String action) throws Exception {
        String verb = action.contains(":") ? action.substring(0, action.indexOf(':')) : action;
        String arg = action.substring(verb.length()).replaceFirst("^:", "");
        switch (verb) {
            case "tap":
                tap(find(arg));
                break;
            case "type":
                ((EditText) find(arg.substring(0, arg.indexOf('=')))).setText(arg.substring(arg.indexOf('=') + 1));
                break;
            case "back":
                current().onBackPressed();
                break;
            case "link":
                mApp.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(arg)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                break;
            case "broadcast":
                mApp.sendBroadcast(new Intent(arg));
                break;
            case "push":
                push(arg);
                break;
            case "service":
                Robolectric.buildService(Class.forName(arg).asSubclass(android.app.Service.class)).create().startCommand(0, 1);
                break;
            case "widget":
                mApp.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setPackage(mApp.getPackageName())
                        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {1}));
                break;
            case "wait":
                settle(Long.parseLong(arg));
                return;
            case "shot":
                View root = current().getWindow().getDecorView();
                Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
                root.draw(new Canvas(bitmap));
                try (FileOutputStream out = new FileOutputStream(arg)) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                return;
            default:
                throw new IllegalArgumentException("Unknown action: " + action);
        }
        settle(1000);
    }

    /** Delivers a push message to the manifest's GCM listener service. */
    private void push(String arg) throws Exception {
        Bundle data = new Bundle();
        for (String pair : arg.split(",")) {
            if (pair.contains("=")) {
                data.putString(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
            }
        }
        ResolveInfo info = mApp.getPackageManager().resolveService(
                new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(mApp.getPackageName()), 0);
        if (info == null) {
            throw new IllegalStateException("No service receives push messages");
        }
        android.app.Service service = Robolectric.buildService(
                Class.forName(info.serviceInfo.name).asSubclass(android.app.Service.class)).create().get();
        service.getClass().getMethod("onMessageReceived", String.class, Bundle.class).invoke(service, "push", data);
    }

    /** A visible view by "#idName" or by its text, in the top dialog first, then in the activity. */
    public View find(String key) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        View found = dialog != null && dialog.isShowing() ? find(dialog.getWindow().getDecorView(), key) : null;
        found = found != null ? found : find(current().getWindow().getDecorView(), key);
        if (found == null) {
            throw new IllegalArgumentException("Nothing on screen matches " + key);
        }
        return found;
    }

    private View find(View view, String key) {
        if (!view.isShown()) {
            return null;
        }
        if (key.startsWith("#") ? view.getId() == mApp.getResources().getIdentifier(key.substring(1), "id", mApp.getPackageName())
                : view instanceof TextView && key.equals(String.valueOf(((TextView) view).getText()))) {
            return view;
        }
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
        if (ShadowToast.getTextOfLatestToast() != null) {
            sb.append("-- toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        }
        return sb.toString();
    }

    private void texts(View view, StringBuilder sb) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text.length() == 0 && view instanceof EditText && ((EditText) view).getHint() != null) {
                text = "[" + ((EditText) view).getHint() + "]";
            }
            if (text.length() > 0) {
                sb.append("  ").append(text).append('\n');
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), sb);
            }
        }
    }
}
