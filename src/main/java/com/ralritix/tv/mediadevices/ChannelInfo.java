/*
 * Holds a source-type code beside the inherited media info, derived from the Uri scheme when read
 * from a parcel.
 */
package com.ralritix.tv.mediadevices;

import android.net.Uri;
import android.os.Parcel;

public final class ChannelInfo extends A3CEMediaInfo {
    private int sourceType = 0;

    public ChannelInfo() {

    }

    public ChannelInfo(Uri source, Parcel in) {
        super(in);
        sourceType = MediaSourceTypes.getSourceType(source);
    }
}
