/*
 * Carries the result of a remote DTV action as a Bundle that can cross process boundaries through
 * a Parcel; the public constructor starts with an empty bundle, while CREATOR rebuilds an instance
 * from a parcel.
 */
package com.ralritix.tv.mediadevices;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

/** The reply returned by {@link MrvlTvView#doAction(ActionEvent, Request)}. */
public final class Reply implements Parcelable {
    private Bundle mBundle;

    public Reply() {
        mBundle = new Bundle();
    }

    private Reply(Parcel parcel) {
        // Must read exactly what writeToParcel writes, a single bundle, or unparceling a Reply
        // breaks.
        mBundle = parcel.readBundle();
    }

    public static final Parcelable.Creator<Reply> CREATOR = new Parcelable.Creator<Reply>() {
        @Override
        public Reply createFromParcel(Parcel parcel) {
            return new Reply(parcel);
        }

        @Override
        public Reply[] newArray(int size) {
            return new Reply[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeBundle(mBundle);
    }
}
