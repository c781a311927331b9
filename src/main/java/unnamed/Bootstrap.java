/*
 * Maps each scheme and file suffix to the player class that handles it, so init has to run before
 * playback is requested.
 */
package unnamed;

import com.symerex.client.sys.media.AndroidMedia;
import com.symerex.client.sys.media.AndroidMediaPlayerManager;
import com.symerex.lib.vomeplayer.MobiMKPlayer;

/**
 * Start-up of the script player: registers its media players with the media manager. RTSP goes
 * to the platform MediaPlayer (AndroidMedia), the MediaKit formats to the VOME engine; anything
 * else falls back to the manager's default player.
 */
public final class Bootstrap {

    /**
     * These suffixes are shared by the http and file registrations, so a local file and a streamed
     * one of the same format go to the same engine.
     */
    private static final String[] MEDIAKIT_TYPES = {".fmp4", ".mpm", ".m2g", ".ini"};

    private Bootstrap() {
    }

    public static void init() {
        // The "*" pattern takes every rtsp URL, whatever its suffix.
        AndroidMediaPlayerManager.registerPlayback("rtsp", new String[] {"*"}, AndroidMedia.class);
        AndroidMediaPlayerManager.registerPlayback("http", MEDIAKIT_TYPES, MobiMKPlayer.class);
        AndroidMediaPlayerManager.registerPlayback("file", MEDIAKIT_TYPES, MobiMKPlayer.class);
    }
}
