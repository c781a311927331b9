/*
 * Holds every platform service the script runtime uses in one object. The fields are public and
 * final, so luaj's Java coercion exposes each of them to the script as a field of sys, for example
 * sys.scheduler or sys.cache.
 */
package unnamed;

import com.symerex.client.sys.device.AndroidDevice;
import com.symerex.client.sys.media.AndroidMediaPlayerManager;
import com.symerex.client.sys.net.NetworkManager;

/**
 * What the script reaches of the platform. ScriptRunner.installSystem puts it into the script's
 * globals as "sys"; the UI library and its elements use it to log and to call back into the
 * script.
 */
public class AppSystem {
    /**
     * ScriptLock is both the Lua-state lock and the log (log, logError, record), so this one
     * object serves as sys.logger.
     */
    public final ScriptLock logger;
    public final ScriptEnvironment runtime;
    public final ScreenManager screens;
    public final Scheduler scheduler;
    public final EventDispatcher dispatcher;
    public final NetworkManager net;
    public final AndroidMediaPlayerManager media;
    public final AndroidDevice device;
    public final CacheStore cache;
    public final ResourceHelper resources;
    public final ServiceRegistry services;

    /**
     * Stores each argument as given, with no null checks; any service the script touches must be
     * set.
     */
    public AppSystem(ScriptLock logger, ScriptEnvironment runtime, ScreenManager screens,
            Scheduler scheduler, EventDispatcher dispatcher, NetworkManager net,
            AndroidMediaPlayerManager media, AndroidDevice device, CacheStore cache,
            ResourceHelper resources, ServiceRegistry services) {
        this.logger = logger;
        this.runtime = runtime;
        this.screens = screens;
        this.scheduler = scheduler;
        this.dispatcher = dispatcher;
        this.net = net;
        this.media = media;
        this.device = device;
        this.cache = cache;
        this.resources = resources;
        this.services = services;
    }
}
