/*
 * Hosts a Lua script player inside an Android activity. onCreate builds the shared ScriptLock, a
 * Scheduler on its own thread, the EventDispatcher, BundleLoader, device, service registry and
 * config store, then shows a loading view. initPlayer, called later with a bitmap and size, builds
 * the script environment, view and AppSystem, fills the Lua globals and the arg table from the
 * launching intent, runs the script and swaps the player view in. Lifecycle callbacks, keys, new
 * intents and configuration changes become numbered events on the EventDispatcher, while pause and
 * resume also unregister and register receivers and pass keyguard state to the BundleLoader.
 */
package com.symerex.client.luaj.android;

import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Window;

import com.symerex.client.android.AndroidReceiver;
import com.symerex.client.android.PlayerView;
import com.symerex.client.sys.c2dm.C2dmClient;
import com.symerex.client.sys.device.AndroidDevice;
import com.symerex.client.sys.device.DeviceHost;
import com.symerex.client.sys.media.AndroidMediaPlayerManager;
import com.symerex.client.sys.net.NetworkManager;
import com.symerex.client.ui.android.AndroidPlatformUtils;
import com.symerex.client.ui.android.AndroidUiBundle;
import com.symerex.client.ui.android.AndroidUiLib;

import unnamed.Callback;
import unnamed.ScriptLock;
import unnamed.ScriptContext;
import unnamed.AppSystem;
import unnamed.CacheStore;
import unnamed.EventDispatcher;
import unnamed.BundleLoader;
import unnamed.ServiceRegistry;
import unnamed.ScreenManager;
import unnamed.RenderRequest;
import unnamed.ScriptEnvironment;
import unnamed.Scheduler;
import unnamed.LifecycleListener;
import unnamed.ResourceHelper;
import org.luaj.vm2.LuaString;
import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaValue;
import unnamed.Bootstrap;
import unnamed.PushRegistry;
import org.luaj.vm2.lib.MathLib;
import unnamed.CallbackRegistry;
import unnamed.ScriptRunner;

/**
 * As Callback, call finishes the activity; as DeviceHost, it offers account adding and a
 * main-thread check.
 */
public class AndroidLuaJPlayer extends Activity implements Callback, DeviceHost, LifecycleListener {

    /**
     * One lock instance is shared by the scheduler, service registry, script environment and media
     * manager, and is also the error log used in onNewIntent and onResume.
     */
    final ScriptLock scriptLock = new ScriptLock(true);
    
    private Scheduler scheduler;
    private EventDispatcher eventDispatcher;
    private ServiceRegistry serviceRegistry;
    private ConfigStore configStore;
    private AndroidUiLib uiLib;
    private UiBridge uiBridge;

    private BundleLoader bundleLoader;
    
    /**
     * Set in onResume when the screen lock restricts input; the deferred resume then happens in
     * onWindowFocusChanged, which clears it.
     */
    private boolean keyguardLocked = false;
    /**
     * Holds what bundleLoader.resume() returned, and is handed back to bundleLoader.pause() on the
     * next pause.
     */
    private boolean wasKeyguardLocked = false;
    /**
     * While false, onNewIntent only replaces the stored intent so initPlayer reads it; once true,
     * new intents are dispatched as events at once.
     */
    boolean launchHandled = false;

    Handler handler;

    private PlayerView view;
    private ScreenManager screenManager;
    AndroidDevice device;
    private Display display;
    /**
     * Baseline for the diff in onConfigurationChanged; it is replaced only when a change is
     * actually processed.
     */
    private Configuration lastConfiguration = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Installed first so that failures during the rest of setup also reach CrashHandler.
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this, this));
        // The platform requires window features to be requested before any content view is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        new ActivityHook(this);

        getWindow().setFormat(PixelFormat.TRANSPARENT);

        display = getWindowManager().getDefaultDisplay();

        lastConfiguration = new Configuration(getResources().getConfiguration());
        setContentView(new LoadingView(this, this));

        // Bound to the main looper, so anything posted through it runs on the UI thread whatever
        // thread posts it.
        handler = new Handler(getMainLooper());
        scheduler = new Scheduler(scriptLock, this);
        // Scheduler runs on its own thread with a 512 KB stack
        Thread schedThread = new Thread(Thread.currentThread().getThreadGroup(), scheduler, "Schedule", 524288L);
        // The thread is started before registration, and the scheduler is given that thread
        // together with this activity.
        schedThread.start();
        scheduler.register(this, schedThread, null);
        // Events go through the scheduler rather than straight to scripts, so they are delivered
        // on its thread under its ordering.
        eventDispatcher = new EventDispatcher(scheduler);
        bundleLoader = new BundleLoader(eventDispatcher, this);

        device = new AndroidDevice(getApplicationContext(), eventDispatcher, handler, this);

        serviceRegistry = new ServiceRegistry(this, scheduler, scriptLock);

        configStore = new ConfigStore(this, scheduler);
    }

    @Override
    protected void onDestroy() {

        // Runs again here because onDestroy can be reached without a matching onPause having
        // unregistered everything.
        AndroidReceiver.unregisterAll(this);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        super.onDestroy();

        // Ends the whole process, which also stops the Schedule thread started in onCreate.
        System.exit(0);
    }

    @Override
    public final void addGoogleAccount() {
        // Passing this activity lets the platform show its own login screen; the call returns a
        // future at once instead of a result.
        final AccountManagerFuture<Bundle> future = AccountManager.get(this)
                .addAccount("com.google", null, null, null, this, null, null);
        // The future is handed to AccountLoginTask on a new thread, leaving the calling thread
        // free.
        Thread t = new Thread(new AccountLoginTask(this, future));
        t.start();

    }

    @Override
    public final boolean isMainThread() {
        return Thread.currentThread() == getMainLooper().getThread();
    }

    /**
     * Must run after onCreate, since it uses the scheduler, dispatcher, device, service registry
     * and config store built there.
     */
    protected final void initPlayer(Bitmap b, int width, int height) {
        ScriptEnvironment scriptEnv = new ScriptEnvironment(scriptLock, scheduler);

        RenderRequest renderRequest = new RenderRequest(scriptEnv, b, width, height);
        eventDispatcher.postRender(renderRequest);
        // The context is read from the request right after posting it and handed to ScreenManager.
        ScriptContext scriptContext = renderRequest.context;

        scheduler.register(scriptEnv, null, null);

        view = new PlayerView(this, scriptEnv, scheduler, eventDispatcher);
        screenManager = new ScreenManager(1, scriptEnv, eventDispatcher, scriptContext, view);
        view.setScreenManager(screenManager);
        // The screen takes the bitmap's size first; the media manager and AppSystem are built only
        // after view and screen manager are wired together.
        screenManager.resize(width, height, false);
        AndroidMediaPlayerManager mediaMan = new AndroidMediaPlayerManager(scriptLock, this, handler, view, device);
        screenManager.setView(view);
        scheduler.register(mediaMan, null, null);

        NetworkManager net = new NetworkManager(this, scheduler, handler);
        final AppSystem appSystem = new AppSystem(scriptLock, scriptEnv, screenManager, scheduler, eventDispatcher,
                net,
                mediaMan, device,
                new CacheStore(this), new ResourceHelper(), serviceRegistry);
        CallbackRegistry.register(new ScriptRunnable(this, appSystem));
        PushRegistry.pushClient = new C2dmClient(getApplicationContext());

        ScriptRunner script = new ScriptRunner();
        LuaValue globalenv = script.globals;

        // Load Config Lib
        globalenv.load(configStore);

        // Replaces print after the config library is loaded and before the system is installed, so
        // later loads see this version.
        globalenv.set("print", new PrintFunction(this));
        script.installSystem(appSystem);

        script.globals.load(new MathLib());

        Bootstrap.init();

        // A "script" config value overrides the static default script name; null keeps the
        // default.
        String scriptName = configStore.getString("script");
        if (scriptName != null) ScriptRunner.script = scriptName;

        // Index 0 holds the script name, index 1 the launch payload, and index -1 an event code:
        // 38 for a push launch, 34 for a data URL, none for SMS or a plain launch.
        LuaTable args = LuaValue.tableOf();
        args.set(0, LuaValue.valueOf(ScriptRunner.script));

        Intent it = getIntent();
        String action = it.getAction();

        if (action != null && action.equals("com.symerex.client.action.SMSLAUNCH")) {
            args.set(1, LuaValue.valueOf(it.getExtras().getString("message")));
        } else if (action != null && action.equals("com.symerex.client.action.PUSH_LAUNCH")) {
            Bundle bun = it.getExtras();
            String header = bun.getString("header");
            String body = bun.getString("body");

            args.set(-1, LuaValue.valueOf(38));

            LuaTable msg = LuaValue.tableOf();

            LuaString name = LuaString.valueOf(body);
            msg.set("header", LuaValue.valueOf(header));
            // The body text is compiled with Lua load and called, so body must be a Lua chunk
            // whose return value becomes msg.body; if it fails to compile, checkfunction raises a
            // Lua error and setup stops here.
            msg.set("body", globalenv.get("load").invoke(name).arg1().checkfunction().call());
            args.set(1, msg);
        } else {
            String str = it.getDataString();
            if (str != null) {
                args.set(-1, LuaValue.valueOf(34));
                args.set(1, LuaValue.valueOf(str));
            }
        }
        // arg is set before the UI libraries load and before the script runs, so both can read it.
        globalenv.set("arg", args);
        this.uiLib = new AndroidUiLib(this, appSystem);
        script.globals.load(this.uiLib);
        script.globals.load(new AndroidPlatformUtils());
        this.uiBridge = new UiBridge(this, appSystem);
        script.globals.load(this.uiBridge);
        script.run(appSystem);

        // The loading view stays until the script has run; the render task is then queued on the
        // main handler.
        setContentView(view);
        view.requestFocus();
        handler.post(new RenderTask(this, b));
    }

    @Override
    public void call(Object[] args) {
        // The arguments are ignored; any callback simply finishes the activity.
        finish();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // The camera key is not handled here
        if (keyCode == KeyEvent.KEYCODE_CAMERA) {
            return false;
        }

        // With the player view showing, keys go to the dispatcher with 2 for key-up; otherwise to
        // the bundle UI if a bundle was loaded; otherwise false leaves them to default handling.
        if (view != null && view.isShown()) {
            return (eventDispatcher.dispatchKey(2, keyCode, event, 1));
        } else if (uiLib != null && uiLib.lastBundleLoaded != null) {
            return AndroidUiBundle.onKeyUp(keyCode, event);
        }

        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The camera key is not handled here
        if (keyCode == KeyEvent.KEYCODE_CAMERA) {
            return false;
        }

        if (view != null && view.isShown()) {
            // Same routing as onKeyUp, with 1 marking key-down.
            return (eventDispatcher.dispatchKey(1, keyCode, event, 1));
        } else if (uiLib != null && uiLib.lastBundleLoaded != null) {
            return AndroidUiBundle.onKeyDown(keyCode, event);
        }

        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // handle pluggable libraries
        try {
            // An optional library singleton is looked up by name, so the player works without it:
            // a missing class is ignored silently, and results are forwarded only when requestCode
            // equals its AUTH_ACTIVITY_CODE.
            Class<?> cl = Class.forName("com.symerex.lib.facebook.android.FacebookSingleton");
            Object obj = cl.getMethod("getInstance").invoke(null);

            if (requestCode == cl.getField("AUTH_ACTIVITY_CODE").getInt(obj)) {
                cl.getMethod("authorizeCallback", int.class, int.class, Class.forName("android.content.Intent")).invoke(obj, requestCode, resultCode, data);
            }
        } catch (ClassNotFoundException e) {
        // Facebook module not present
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
    	super.onConfigurationChanged(config);	
		boolean keyguardRestricted = ((KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE)).inKeyguardRestrictedInputMode();
        
        // When input is keyguard-restricted with a fixed orientation requested, or before
        // initPlayer has created uiLib, the change is skipped and lastConfiguration is kept, so
        // the next processed diff covers every change since.
        if ((keyguardRestricted && getRequestedOrientation() >= 0) || uiLib == null) {
        	return;
        }
    	
    	// The screen is resized to the display size only when a UI bundle has been loaded.
    	if (uiLib != null && uiLib.lastBundleLoaded != null) {
            screenManager.resize(display.getWidth(), display.getHeight(), false);
    	}
    	
    	int diff = lastConfiguration.diff(config);
        if ((diff & ActivityInfo.CONFIG_ORIENTATION) == ActivityInfo.CONFIG_ORIENTATION) {
            // Orientation is tested by the portrait bit: ORIENTATION_PORTRAIT (1) gives
            // "portrait", while ORIENTATION_LANDSCAPE (2) and undefined (0) give "landscape".
            eventDispatcher.dispatchOrientation(((config.orientation & Configuration.ORIENTATION_PORTRAIT) == Configuration.ORIENTATION_PORTRAIT ? "portrait" : "landscape"), System.currentTimeMillis());
        	uiLib.reloadBundle(diff);
        }
    	lastConfiguration = new Configuration(config);
    }

    @Override
    protected void onNewIntent(Intent t) {
        if (t != null) {
            // Before launch is handled, the newest intent simply replaces the stored one for
            // initPlayer to read.
            if (!launchHandled) {
                setIntent(t);
            } else {
                String action = t.getAction();
                if (action != null && action.equals("com.symerex.client.action.SMSLAUNCH")) {
                    String msg = null;
                    Long time = 0L;
                    Bundle extra = null;
                    try {
                        extra = t.getExtras();
                        msg = extra.getString("message");
                        time = extra.getLong("time");
                        // Sent as event 38 with the message and converted time; missing extras are
                        // logged with the values read so far instead of thrown.
                        eventDispatcher.dispatchEvent(38, msg, Scheduler.convertTime(time));
                    } catch (Exception e) {
                        scriptLock.logError("onNewIntent, extra = " + extra + ", msg = " + msg
                                + ", time = " + time, e);
                    }
                } else if (action != null && action.equals("com.symerex.client.action.PUSH_LAUNCH")) {
                    // Only stored, because onResume follows a new intent and dispatches push
                    // launches from getIntent().
                    setIntent(t);
                } else {
                    String url = null;
                    try {
                        url = t.getDataString();
                        if (url != null) {
                            // Any other intent carrying a data string is sent as event 34 stamped
                            // with the scheduler's current time.
                            eventDispatcher.dispatchEvent(34, url, scheduler.now());
                        }
                    } catch (Exception e) {
                        scriptLock.logError("onNewIntent, url = " + url, e);
                    }
                }
            }
        }
    }

    @Override
    protected void onPause() {
        if (eventDispatcher != null) {
            // Event 32 is sent before receivers are unregistered and the bundle loader pauses,
            // while the script can still react.
            eventDispatcher.dispatchEvent(32, null, scheduler.now());
        }
        AndroidReceiver.unregisterAll(this);
        if (bundleLoader != null) bundleLoader.pause(wasKeyguardLocked);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        KeyguardManager keyguardManager = (KeyguardManager)getSystemService(Context.KEYGUARD_SERVICE);
        keyguardLocked = keyguardManager.inKeyguardRestrictedInputMode();
        // While the screen lock is up, the scheduler stays paused and receivers unregistered until
        // onWindowFocusChanged sees focus.
        if (keyguardLocked) return;
        scheduler.resume();
        if (eventDispatcher != null) {
            if ("com.symerex.client.action.PUSH_LAUNCH".equals(getIntent().getAction())) {
                // Push launches first send event 33 tagged with 38, then the header and body as
                // message 38.
                eventDispatcher.dispatchEventWithArg(33, null, scheduler.now(), 38);
                String msg = null;
                Long time = 0L;
                Bundle extra = null;
                String header = null;
                try {
                    extra = getIntent().getExtras();
                    header = extra.getString("header");
                    msg = extra.getString("body");
                    time = extra.getLong("time");
                } catch (Exception e) {
                    // A failed extras read is only logged; dispatchMessage still runs with
                    // whatever was read, for example null header and time 0.
                    scriptLock.logError("onResume, extra = " + extra + ", msg = " + msg
                            + ", time = " + time, e);
                }
                eventDispatcher.dispatchMessage(38, header, msg, Scheduler.convertTime(time));
            } else {
                eventDispatcher.dispatchEvent(33, null, scheduler.now());
            }
        }
        AndroidReceiver.registerAll(this);
        if (bundleLoader != null) wasKeyguardLocked = bundleLoader.resume();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);		
	// Completes a resume deferred by the keyguard, sending only plain event 33, never the push
	// path; clearing the flag makes it run once.
	if (keyguardLocked && hasFocus) {
            scheduler.resume();
            if (eventDispatcher != null) {
                eventDispatcher.dispatchEvent(33, null, scheduler.now());
            }
            AndroidReceiver.registerAll(this);
            if (bundleLoader != null) wasKeyguardLocked = bundleLoader.resume();
            keyguardLocked = false;
        }
    }
}
