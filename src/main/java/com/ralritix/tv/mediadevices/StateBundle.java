/*
 * Parcelable holder for a Bundle plus a timestamp, where -1 means no timestamp was set. CREATOR
 * rebuilds it through the private parcel constructor.
 */
package com.ralritix.tv.mediadevices;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * A Bundle with an optional timestamp.
 */
public final class StateBundle implements Parcelable {
	public static final Parcelable.Creator<StateBundle> CREATOR = new Parcelable.Creator() {
		public final Object createFromParcel(Parcel parcel) {
			return new StateBundle(parcel);
		}

		public final Object[] newArray(int amount) {
			return new StateBundle[amount];
		}
	};

	Bundle mBundle;
	private long mTimestamp;

	public StateBundle() {
		this.mBundle = new Bundle();
		this.mTimestamp = -1;
	}

	private StateBundle(Parcel parcel) {
		super();
		// Reads the bundle before the long, the same order writeToParcel writes them; changing
		// only one side misreads the parcel.
		this.mBundle = parcel.readBundle();
		this.mTimestamp = parcel.readLong();
	}

	public final int describeContents() {
		return 0;
	}

	public final void writeToParcel(Parcel dest, int flags) {
		dest.writeBundle(this.mBundle);
		dest.writeLong(this.mTimestamp);
	}
}
