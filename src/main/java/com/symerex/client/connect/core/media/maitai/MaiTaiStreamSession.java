/*
 * Maps a stream session's lifecycle onto asynchronous tasks: acquire starts a session,
 * checkAuthorization re-checks it, and sendHeartbeat and release send the "alive" and "stop"
 * events. The last response from acquire or checkAuthorization is kept in maiTaiResponse and
 * passed to the later calls, so they see whatever was last stored, which is null until a call has
 * completed. Each completed result becomes a policy-compliance flag for the caller's callback, and
 * a null response is reported as false.
 */
package com.symerex.client.connect.core.media.maitai;

import com.symerex.client.connect.core.log.MobiLog;
import com.symerex.client.connect.core.media.maitai.data.MaiTaiResponse;
import com.symerex.client.media.PlayableParams;
import com.symerex.client.media.StreamManager.StreamSession;

public class MaiTaiStreamSession implements StreamSession {

    public static final String TAG = MaiTaiStreamSession.class.getSimpleName();
    /**
     * Returned as the heartbeat period, in seconds, by getHeartbeatIntervalSecs.
     */
    private static final  int HEARTBEAT_INTERVAL_SECONDS = 60;
    /**
     * Replaced by every completed start or check, including by a null result.
     */
    MaiTaiResponse maiTaiResponse;
    private static final String heartbeatEvent = "alive";
    private static final String releaseEvent = "stop";

    public MaiTaiStreamSession() {
        MobiLog.getLog().d(TAG,"[StreamingSessionManager] constructor");
    }

    @Override
    public void acquire(PlayableParams params, final StreamSession.AuthCallback acquireCallback) {
        MobiLog.getLog().d(TAG, "[MaiTaiStreamSession] acquire");
        new MaiTaiStartSession(new MaiTaiSessionAsyncTaskListener<MaiTaiResponse>() {
            @Override
            public void onMaiTaiAsyncCompleted(MaiTaiResponse result) {
                MobiLog.getLog().d(TAG, "[MaiTaiStreamSession] Start Session completed callback");
                maiTaiResponse = result;
                if (acquireCallback != null) {
                    Boolean policycompliance;
                    if(maiTaiResponse != null) {
                        // Boolean.parseBoolean gives true only for "true" in any letter case; null
                        // or any other text gives false.
                        policycompliance = Boolean.parseBoolean(maiTaiResponse.maiTaiResponseData.policyCompliant);
                        acquireCallback.callback(policycompliance);
                    } else {
                        // A missing response is reported to the caller as not compliant instead of
                        // skipping the callback.
                        policycompliance = false;
                        acquireCallback.callback(policycompliance);
                    }
                }
            }
        }).execute();
    }


    @Override
    public void checkAuthorization(final StreamSession.AuthCallback authCallback) {
        MobiLog.getLog().d(TAG, "[MaiTaiStreamSession] checkAuthorization");
        new MaiTaiCheckAuthorization(new MaiTaiSessionAsyncTaskListener<MaiTaiResponse>() {
            @Override
            public void onMaiTaiAsyncCompleted(MaiTaiResponse result) {
                MobiLog.getLog().d(TAG, "[MaiTaiStreamSession] Check authorization completed callback");
                maiTaiResponse = result;
                if (authCallback != null) {
                    Boolean policycompliance;
                    if(maiTaiResponse != null) {
                        policycompliance = Boolean.parseBoolean(maiTaiResponse.maiTaiResponseData.policyCompliant);
                        authCallback.callback(policycompliance);
                    } else {
                        policycompliance = false;
                        authCallback.callback(policycompliance);
                    }
                }
            }
        }, maiTaiResponse).execute();
    }

    @Override
    public void sendHeartbeat() {
        MobiLog.getLog().d(TAG, "[MaiTaiStreamSession] sendHeartBeat");
        // Heartbeat and release use the same task with the stored response and differ only in the
        // event string.
        new MaiTaiSendHeartbeat(maiTaiResponse, heartbeatEvent).execute();
    }

    @Override
    public  int getHeartbeatIntervalSecs() {
        MobiLog.getLog().d(TAG, "[MaiTaiStreamSession] getHeartbeatIntervalSecs");
       return HEARTBEAT_INTERVAL_SECONDS;
    }

    @Override
    public void release() {
        MobiLog.getLog().d(TAG, "[MaiTaiStreamSession] release");
        // The stored response is not cleared here, so a later heartbeat would still use it.
        new MaiTaiSendHeartbeat(maiTaiResponse, releaseEvent).execute();
    }

}
