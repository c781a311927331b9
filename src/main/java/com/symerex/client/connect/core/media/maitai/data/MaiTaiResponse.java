/*
 * Gson data classes for a MaiTai answer. The fields are public so Gson can fill them, and any key
 * missing from the JSON leaves its field null.
 */
package com.symerex.client.connect.core.media.maitai.data;

/**
 * Answer of the MaiTai stream-session service (Gson), e.g.
 * <pre>{"maiTaiResponseData": {"sessionId": "s-1", "policyCompliant": "true"}}</pre>
 * policyCompliant "true" (any case) means the stream may play.
 */
public class MaiTaiResponse {
    public MaiTaiResponseData maiTaiResponseData;

    public static class MaiTaiResponseData {
        public String sessionId;
        public String policyCompliant;
    }
}
