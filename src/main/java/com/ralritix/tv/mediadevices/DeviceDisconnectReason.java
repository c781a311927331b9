/*
 * Lists the reasons a device can disconnect and sends each one through a Parcel as its ordinal.
 */
package com.ralritix.tv.mediadevices;

import android.os.Parcel;
import android.os.Parcelable;

public enum DeviceDisconnectReason implements Parcelable {
    DISCONNECTED, PREEMPTED, UNPAIRED;

    public static final Parcelable.Creator<DeviceDisconnectReason> CREATOR = new Parcelable.Creator<DeviceDisconnectReason>() {
        @Override
        public DeviceDisconnectReason createFromParcel(Parcel source) {
            return DeviceDisconnectReason.values()[source.readInt()];
        }

        @Override
        public DeviceDisconnectReason[] newArray(int size) {
            return new DeviceDisconnectReason[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The ordinal is the wire format, so both sides need the same constant order, and an
        // out-of-range int read back throws ArrayIndexOutOfBoundsException.
        dest.writeInt(ordinal());
    }
}
