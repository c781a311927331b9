/*
 * Holds a source-type code beside the inherited media info; the parcel constructor derives it from
 * the Uri scheme through MediaSourceTypes.
 */
package com.ralritix.tv.mediadevices;

import android.net.Uri;
import android.os.Parcel;

public final class AudioInfo extends A3CEMediaInfo {
    private int sourceType = 0;

    public AudioInfo() {
    }

    /**
     * Sets the code directly, with no Uri lookup.
     */
    public AudioInfo(int type) {
        this.sourceType = type;
    }

    public AudioInfo(Uri source, Parcel in) {
        super(in);
        sourceType = MediaSourceTypes.getSourceType(source);
    }
}
