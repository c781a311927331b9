/*
 * Builds a Parcel record that starts with a 4-byte total size and is followed by entries, each
 * written as entry size, key, value type and value. Callers construct it, call appendSize to
 * reserve the size slot, append entries, and then call updateSize to fill in the slot; checkKey
 * rescans the entries already written, so each key is stored at most once.
 */
package com.ralritix.tv.mediadevices;

import android.os.Parcel;

/**
 * A3CEMediaInfo: A3CE MediaInfo Util Class
 */
public class A3CEMediaInfo {
    protected Parcel mData = null;
    /**
     * Position where this record starts; the size slot sits here and checkKey scans from four
     * bytes past it.
     */
    protected int mBegin = -1;

    public A3CEMediaInfo()
    {
        mData = Parcel.obtain();
        mBegin = mData.dataPosition();
    }

    public A3CEMediaInfo(Parcel parcel)
    {
        mData = parcel;
        mBegin = mData.dataPosition();
    }

    public final Parcel getParcel() {
    	return mData;
    }   	

    public final void appendSize()
    {
        // Placeholder that updateSize overwrites, so this must be the first write after
        // construction.
        mData.writeInt(4);
    }

    public final void updateSize()
    {
        // Covers the header too: a header plus one int entry gives 4 + 16 = 20.
        int end = mData.dataPosition();
        mData.setDataPosition(mBegin);
        mData.writeInt(end - mBegin);
        mData.setDataPosition(end);
    }

    // Walks the entries written so far; fails if the key is already present or an entry is malformed
    private boolean checkKey(int key)
    {
        boolean ret = true;
        int curr = mData.dataPosition();
        mData.setDataPosition(mBegin + 4);

        // Bytes of entries not yet scanned; an entry that claims more than this ends the scan with
        // false.
        int tmp = curr - mBegin - 4;
        while (tmp > 0) {
            int bpos = mData.dataPosition();

            int len = mData.readInt();
            if (len > tmp) {
                ret = false;
                break;
            }

            int type = mData.readInt();
            if (type == key) {
                ret = false;
                break;
            }

            mData.setDataPosition(bpos + len);
            tmp -= len;
        }

        mData.setDataPosition(curr);
        return ret;
    }

    public final boolean appendInt(int key, int val)
    {
        boolean ret = true;
        if (!checkKey(key)) {
            ret = false;
        }
        else {
            // entry size, key, value type (integer), value
            mData.writeInt(16);

            mData.writeInt(key);
            mData.writeInt(2);

            mData.writeInt(val);
            ret = true;
        }

        return ret;
    }

    public final boolean appendString$4f70807c(String val)
    {
        boolean ret = true;
        if (!checkKey(0)) {
            ret = false;
        }
        else {
        	int len = val.length();
			// String length rounded the way Parcel stores it (UTF-16 chars plus terminator, padded
			// to 4): "abc" gives (6+2+3)&~3 = 8, so the entry size is 24.
			len = ((len * 2 + 2 + 3) & (~3));
			// entry size, key, value type (string), value
			mData.writeInt(16
                    + len);

            mData.writeInt(0);
            mData.writeInt(1);

            mData.writeString(val);
            ret = true;
        }

        return ret;
    }
}
