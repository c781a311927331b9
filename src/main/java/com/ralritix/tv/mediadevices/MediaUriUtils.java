/*
 * Tests whether a Uri's scheme is "atv" or "dtv", ignoring case; a null Uri or a null scheme gives
 * false.
 */
package com.ralritix.tv.mediadevices;

import android.net.Uri;

public final class MediaUriUtils {
    public static boolean isATVUri(Uri source) {
        return (source != null) && "atv".equalsIgnoreCase(source.getScheme());
    }

    public static boolean isDTVUri(Uri source) {
        return (source != null) && "dtv".equalsIgnoreCase(source.getScheme());
    }
}
