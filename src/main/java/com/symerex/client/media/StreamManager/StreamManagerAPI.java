/*
 * Sends stream-session actions to the stream manager REST service through a shared PrefsAPI and
 * turns Retrofit failures into StreamManagerResponse values instead of exceptions. getInstance
 * must be called first, since it creates the singleton and fetches the PrefsAPI on its first call
 * only. Both send methods call stream_sessions in JSON format and pass any RetrofitError to
 * getStreamManagerResponse, which parses the error body and maps its error_code to a numeric code.
 */
package com.symerex.client.media.StreamManager;

import android.content.Context;

import com.symerex.client.rest.MobiRestConnector;
import com.symerex.client.rest.PrefsAPI;
import com.symerex.client.rest.data.StreamManagerPostData;
import com.symerex.client.rest.data.StreamManagerResponse;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import retrofit.RetrofitError;

public class StreamManagerAPI {

    private static PrefsAPI mPrefsAPI = null;
    private static StreamManagerAPI mStreamManagerAPI = null;

    private final Logger mLogger = LoggerFactory.getLogger(StreamManagerAPI.class);

    /**
     * Only the first call uses its connector and context; later calls return the existing instance
     * unchanged.
     */
    public static StreamManagerAPI getInstance(MobiRestConnector mobiRestconnector, Context context) {
        if (mStreamManagerAPI == null) {
            mStreamManagerAPI = new StreamManagerAPI();
            mPrefsAPI = mobiRestconnector.getPrefService(context);
        }
        return mStreamManagerAPI;
    }

    public StreamManagerResponse sendActionToStreamManager(String profile_id, String ref_type, String action, String accessToken, StreamManagerPostData event_params) {
        StreamManagerResponse streamManagerResponse;

        try {
            // The current state slot is null here; only heartbeats fill it.
            streamManagerResponse = mPrefsAPI.stream_sessions(profile_id, ref_type, action, "json", (String) null, accessToken, event_params);
        } catch (RetrofitError e) {
            streamManagerResponse = getStreamManagerResponse(e);
        }
        return streamManagerResponse;
    }

    public StreamManagerResponse sendHeartbeatActionToStreamManager(String profile_id, String ref_type, String current_state, String accessToken, StreamManagerPostData event_params) {
        StreamManagerResponse streamManagerResponse;

        try {
            // The action is fixed to "heartbeat", and current_state fills the slot that
            // sendActionToStreamManager leaves null.
            streamManagerResponse = mPrefsAPI.stream_sessions(profile_id, ref_type, "heartbeat", "json", current_state, accessToken, event_params);
        } catch (RetrofitError e) {
            streamManagerResponse = getStreamManagerResponse(e);
        }
        return streamManagerResponse;
    }


    private StreamManagerResponse getStreamManagerResponse(retrofit.RetrofitError err) {
        StreamManagerResponse mStreamManagerResponse = new StreamManagerResponse();
        // 500 is the default, kept when there is no response, when the body cannot be parsed, or
        // when the error_code is not recognised.
        mStreamManagerResponse.errorCode = 500;

        if (err != null && err.getResponse() != null) {
            mLogger.info("From Media Library sendActionToStreamManagerRestCall() : RetrofitError getResponse getReason= " + err.getResponse().getReason());
            mLogger.info("From Media Library sendActionToStreamManagerRestCall() : RetrofitError getResponse getUrl= " + err.getResponse().getUrl());
            mLogger.info("From Media Library sendActionToStreamManagerRestCall() : RetrofitError getResponse getBody= " + err.getResponse().getBody());

            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(err.getResponse().getBody().in()));
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }
                mLogger.info("From Media Library sendActionToStreamManagerRestCall() : RetrofitError getResponse responseBody.toString()= " + sb.toString());
                JSONObject jsonObject = new JSONObject(sb.toString());
                // get throws if a key is missing, and the casts throw if a value is not a string;
                // both cases land in the catch below.
                String error_code = (String) jsonObject.get("error_code");
                mStreamManagerResponse.errorMessage = (String) jsonObject.get("error_message");
                // For example, "STRMGR412" yields 412, while an unlisted code such as "STRMGR999"
                // keeps 500 but still carries its error_message.
                if ("STRMGR400".equals(error_code)) {
                    mStreamManagerResponse.errorCode = 400;
                } else if ("STRMGR401".equals(error_code)) {
                    mStreamManagerResponse.errorCode = 401;
                } else if ("STRMGR403".equals(error_code)) {
                    mStreamManagerResponse.errorCode = 403;
                } else if ("STRMGR412".equals(error_code)) {
                    mStreamManagerResponse.errorCode = 412;
                } else if ("STRMGR500".equals(error_code)) {
                    mStreamManagerResponse.errorCode = 500;
                }

            } catch (Exception e) {
                // errorCode is still 500 here, since every step that can throw runs before it
                // changes.
                mStreamManagerResponse.errorMessage = e.getMessage();
            }
        }
        return mStreamManagerResponse;
    }

}
