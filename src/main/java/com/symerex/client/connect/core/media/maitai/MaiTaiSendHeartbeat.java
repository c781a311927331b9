/*
 * AsyncTask that sends one named event for a session through MaiTaiStartSession.sendEvent in the
 * background. It has no listener and no onPostExecute, so the answer, or null on failure, is
 * discarded.
 */
package com.symerex.client.connect.core.media.maitai;

import android.os.AsyncTask;

import com.symerex.client.connect.core.media.maitai.data.MaiTaiResponse;

/**
 * Sends a session event that needs no answer: "alive" while playing, "stop" on release.
 */
public class MaiTaiSendHeartbeat extends AsyncTask<Void, Void, MaiTaiResponse> {

    private final MaiTaiResponse mSession;
    private final String mEvent;

    public MaiTaiSendHeartbeat(MaiTaiResponse session, String event) {
        mSession = session;
        mEvent = event;
    }

    @Override
    protected MaiTaiResponse doInBackground(Void... params) {
        return mSession != null ? MaiTaiStartSession.sendEvent(mEvent, mSession) : null;
    }
}
