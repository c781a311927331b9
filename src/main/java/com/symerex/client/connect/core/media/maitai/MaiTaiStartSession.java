/*
 * Builds and sends every MaiTai session request. As a task it sends "start" in the background and
 * delivers the answer on the main thread, while the static sendEvent is shared with the check and
 * heartbeat tasks. Each request is a synchronous OkHttp POST of a small JSON object. Every failure
 * becomes a null result after a warning log.
 */
package com.symerex.client.connect.core.media.maitai;

import android.os.AsyncTask;

import com.google.gson.Gson;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.symerex.client.connect.core.AppManager;
import com.symerex.client.connect.core.log.MobiLog;
import com.symerex.client.connect.core.media.maitai.data.MaiTaiResponse;
import com.symerex.client.connect.core.util.ClientConfigManager;
import com.symerex.client.util.AppUtil;
import com.symerex.client.util.MobiUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * Opens a MaiTai stream session: POSTs {"event": "start", "deviceId": ...} to the client-config
 * URL mai_tai_session_init_url. The same URL takes the session's later events (check, alive,
 * stop), each carrying the session id of the last answer.
 */
public class MaiTaiStartSession extends AsyncTask<Void, Void, MaiTaiResponse> {
    private static final String TAG = MaiTaiStartSession.class.getSimpleName();
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    private final MaiTaiSessionAsyncTaskListener<MaiTaiResponse> mListener;

    public MaiTaiStartSession(MaiTaiSessionAsyncTaskListener<MaiTaiResponse> listener) {
        mListener = listener;
    }

    @Override
    protected MaiTaiResponse doInBackground(Void... params) {
        // Starting a session passes no earlier answer, so the request carries no sessionId.
        return sendEvent("start", null);
    }

    @Override
    protected void onPostExecute(MaiTaiResponse response) {
        if (mListener != null) {
            mListener.onMaiTaiAsyncCompleted(response);
        }
    }

    /**
     * Sends one session event and returns the parsed answer, or null when the service is not
     * configured, can not be reached or answers with an error.
     */
    static MaiTaiResponse sendEvent(String event, MaiTaiResponse session) {
        // The URL is read from client config on every call, so a changed config applies to the
        // next event.
        String url = ClientConfigManager.getInstance().getString(ClientConfigManager.CONFIG_MAI_TAI_TEMPLATE);
        if (!MobiUtil.isValid(url)) {
            MobiLog.getLog().w(TAG, "no MaiTai session url in client config");
            return null;
        }
        // Gson serializes the map as a flat JSON object, for example
        // {"event":"check","deviceId":"d1","sessionId":"s-1"}. HashMap gives no key order.
        Map<String, String> body = new HashMap<String, String>();
        body.put("event", event);
        body.put("deviceId", AppUtil.getDeviceId(AppManager.getContext()));
        // The session id is added only when the whole chain of fields is present. An answer
        // without data still sends the event, just without an id.
        if (session != null && session.maiTaiResponseData != null && session.maiTaiResponseData.sessionId != null) {
            body.put("sessionId", session.maiTaiResponseData.sessionId);
        }
        try {
            Gson gson = new Gson();
            OkHttpClient client = ClientConfigManager.getInstance().getRestConnector().getHttpClient(AppManager.getContext());
            Request request = new Request.Builder().url(url).post(RequestBody.create(JSON, gson.toJson(body))).build();
            // execute blocks the calling thread until the answer arrives. Every caller shown runs
            // it inside doInBackground, off the main thread.
            Response response = client.newCall(request).execute();
            if (!response.isSuccessful()) {
                MobiLog.getLog().w(TAG, "MaiTai {} refused: HTTP {}", event, response.code());
                return null;
            }
            // An empty body parses to null, and missing keys leave null fields. A malformed body
            // throws and lands in the catch below.
            return gson.fromJson(response.body().string(), MaiTaiResponse.class);
        } catch (Exception e) {
            MobiLog.getLog().w(TAG, "MaiTai {} failed: {}", event, e.toString());
            return null;
        }
    }
}
