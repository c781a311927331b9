/*
 * A single public static slot, which is null until some code assigns it.
 */
package unnamed;

import com.symerex.client.sys.c2dm.C2dmClient;

/**
 * The push (C2DM) client of the running player.
 */
public final class PushRegistry {

    public static C2dmClient pushClient;

    private PushRegistry() {
    }
}
