package com.ralritix.tv.mediadevices;

import android.net.Uri;

public final class MediaSourceTypes {
    /**
     * Scheme match ignores case: cvbs gives 6, vga 4, hdmi 3, atv 1, dtv 2; a null URI or anything
     * else gives 0.
     */
    public static int getSourceType(Uri source) {
        int sourceType = 0;
        if ((source != null) && "cvbs".equalsIgnoreCase(source.getScheme())) {
            sourceType = 6;
        }
        else if ((source != null) && "vga".equalsIgnoreCase(source.getScheme())) {
            sourceType = 4;
        }
        else if ((source != null) && "hdmi".equalsIgnoreCase(source.getScheme())) {
            sourceType = 3;
        }
        else if (MediaUriUtils.isATVUri(source)) {
            sourceType = 1;
        }
        else if (MediaUriUtils.isDTVUri(source)) {
            sourceType = 2;
        }

        return sourceType;
    }
}
