// Stand-in for io.fabric.sdk.android.Fabric (Fabric SDK, not served by Maven Central).
// A plain stand-in: with(...) keeps the kits it is given so getKit can hand them back; it starts nothing.
package io.fabric.sdk.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class Fabric {

    private static Fabric sInstance;

    private final List<Object> mKits = new ArrayList<Object>();

    public static synchronized Fabric with(Context context, Object... kits) {
        if (sInstance == null) {
            sInstance = new Fabric();
            for (Object kit : kits) {
                sInstance.mKits.add(kit);
            }
        }
        return sInstance;
    }

    /** The kit of the given type passed to with(...), or null before that. */
    public static synchronized <T> T getKit(Class<T> type) {
        // Fabric itself throws IllegalStateException here when with(...) has not run yet; this
        // stub returns null instead.
        if (sInstance != null) {
            for (Object kit : sInstance.mKits) {
                if (type.isInstance(kit)) {
                    return type.cast(kit);
                }
            }
        }
        return null;
    }
}
