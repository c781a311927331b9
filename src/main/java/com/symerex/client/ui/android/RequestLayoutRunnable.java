/*
 * Calls requestLayout on the owning video view when run, so the call can be posted and run later.
 */
package com.symerex.client.ui.android;

class RequestLayoutRunnable implements Runnable {
    final AndroidMobiVideoView owner;

    RequestLayoutRunnable(AndroidMobiVideoView owner) {
        this.owner = owner;
    }

    public void run() {
        owner.requestLayout();
    }
}
