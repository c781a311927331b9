/*
 * Media info that carries a source type: 0 by default, given directly, or derived from a URI by
 * MediaSourceTypes when built from a parcel.
 */
package com.ralritix.tv.mediadevices;

import android.net.Uri;
import android.os.Parcel;

public final class VideoInfo extends A3CEMediaInfo {

	private int sourceType = 0;

	public VideoInfo() {
	}

	public VideoInfo(int type) {
		sourceType = type;
	}

	public VideoInfo(Uri uri, Parcel parcel) {
		super(parcel);
		sourceType = MediaSourceTypes.getSourceType(uri);
	}
}
