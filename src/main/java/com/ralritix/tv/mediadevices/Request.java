/*
 * Carries the arguments of a DTV action as a Bundle sent to the service through a Parcel;
 * writeToParcel writes the single bundle and CREATOR reads it back through the private
 * constructor, so both sides must change together.
 */
package com.ralritix.tv.mediadevices;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

/** Defines an operation to perform on the DTV through a call to {@link MrvlTvView#doAction(ActionEvent, Request)}. */
public final class Request implements Parcelable {

    private Bundle mBundle;

    public Request() {
        mBundle = new Bundle();
    }

    private Request(Parcel parcel) {
        mBundle = parcel.readBundle();
    }

    public static final Parcelable.Creator<Request> CREATOR = new Parcelable.Creator<Request>() {
        @Override
        public Request createFromParcel(Parcel parcel) {
            return new Request(parcel);
        }

        @Override
        public Request[] newArray(int size) {
            return new Request[size];
        }
    };

    @Override
    public int describeContents() {
        // Zero: the bitmask reports no special objects, such as file descriptors, in this
        // parcelable.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeBundle(mBundle);
    }
}
