/*
 * AsyncTask that sends the "check" event for a held session through MaiTaiStartSession.sendEvent
 * off the main thread. It hands the answer, or null, to the listener on the main thread.
 */
package com.symerex.client.connect.core.media.maitai;

import android.os.AsyncTask;

import com.symerex.client.connect.core.media.maitai.data.MaiTaiResponse;

/**
 * Asks the MaiTai service whether the open session may go on playing ("check" event).
 */
public class MaiTaiCheckAuthorization extends AsyncTask<Void, Void, MaiTaiResponse> {

    private final MaiTaiSessionAsyncTaskListener<MaiTaiResponse> mListener;
    private final MaiTaiResponse mSession;

    public MaiTaiCheckAuthorization(MaiTaiSessionAsyncTaskListener<MaiTaiResponse> listener, MaiTaiResponse session) {
        mListener = listener;
        mSession = session;
    }

    @Override
    protected MaiTaiResponse doInBackground(Void... params) {
        // Without an open session there is nothing to authorize.
        return mSession != null ? MaiTaiStartSession.sendEvent("check", mSession) : null;
    }

    @Override
    protected void onPostExecute(MaiTaiResponse response) {
        // The listener is optional; with none set, the answer is dropped.
        if (mListener != null) {
            mListener.onMaiTaiAsyncCompleted(response);
        }
    }
}
