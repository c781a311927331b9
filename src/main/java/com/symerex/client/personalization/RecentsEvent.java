/*
 * Wraps a Recents item with a one-way flag: it starts false, onServerConfirmed sets it true, and
 * nothing sets it back.
 */
package com.symerex.client.personalization;

import com.symerex.client.rest.data.RecentsListItem;

/**
 * One Recents entry (content, position and times) and whether the server has confirmed it.
 */
public class RecentsEvent {
    private final RecentsListItem mData;
    private boolean mServerConfirmed;

    public RecentsEvent(RecentsListItem data) {
        mData = data;
    }

    public RecentsListItem getData() {
        return mData;
    }

    public void onServerConfirmed() {
        mServerConfirmed = true;
    }

    public boolean isServerConfirmed() {
        return mServerConfirmed;
    }
}
