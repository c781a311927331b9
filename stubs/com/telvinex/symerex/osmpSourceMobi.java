// Stand-in for com.telvinex.symerex.osmpSourceMobi (the MediaKit stream source of the OSMP player SDK, a vendor
// SDK that no registry serves). It opens a URL, reading only an http stream's description from the media server
// (its length; no media is fetched or decoded), keeps the stream's state and clock
// (voPlaybackState, whose handle getReadBufPtr gives to voOnStreamSDK.Open), stores the MediaKit options it is
// set, and queues its events: track item start on open, and a full buffer then fragment start whenever it runs
// or seeks. The events are delivered to the listener when the app polls with setParam(EVT_PARAM_T_Event, 0), as
// with the real source.
package com.telvinex.symerex;

import android.content.Context;

import com.telvinex.OSMPUtils.voPlaybackState;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

public class osmpSourceMobi {

    /** Parameter id the app polls with to have queued events delivered. */
    public static final int EVT_PARAM_T_Event = 1;

    /** MediaKit result codes: success, a bad argument, a call in the wrong state. */
    private static final long MK_OK = 0;
    private static final long MK_ERR_ARGUMENT = 0x80000002L;
    private static final long MK_ERR_STATE = 0x80000003L;
    private static final long MK_ERR_SOURCE = 0x80000006L;

    /** MediaKit track event ids (the app uses the same numbers). */
    private static final int TRACK_EVENT_FRAG_START = 5;
    private static final int TRACK_EVENT_ITEM_START = 7;

    public enum VomeMsg {
        EMK_EVENT_UNDEFINED, EMK_EVENT_ENGINE_ERROR, EMK_EVENT_BUFFERING_UPDATE, EMK_EVENT_TRACK_EVENT,
        EMK_EVENT_MKLIB_EVENT, EMK_EVENT_ID3_TAG
    }

    public enum ErrorType {
        EMK_ERROR_VOME, EMK_ERROR_MKLIB
    }

    public interface OnEventListener {
        void onEvent(IVomeEvt evt);
    }

    public interface IVomeEvt {
        VomeMsg QueryEvt();
    }

    public interface IVomeStatus {
        boolean IsError();

        int QueryCode();

        ErrorType QueryType();
    }

    public static class VomeStatusEvt implements IVomeEvt {
        private final IVomeStatus mStatus;

        public VomeStatusEvt(IVomeStatus status) {
            mStatus = status;
        }

        public VomeMsg QueryEvt() {
            return VomeMsg.EMK_EVENT_ENGINE_ERROR;
        }

        public IVomeStatus QueryStatus() {
            return mStatus;
        }
    }

    public static class VomeBufferingEvt implements IVomeEvt {
        private final int mPercentage;

        public VomeBufferingEvt(int percentage) {
            mPercentage = percentage;
        }

        public VomeMsg QueryEvt() {
            return VomeMsg.EMK_EVENT_BUFFERING_UPDATE;
        }

        public int QueryPercentage() {
            return mPercentage;
        }
    }

    public static class TrackNotifyEvt implements IVomeEvt {
        private final int mTrackIndex;
        private final int mTrackEvent;
        private final String mTrackEventName;

        public TrackNotifyEvt(int trackIndex, int trackEvent, String trackEventName) {
            mTrackIndex = trackIndex;
            mTrackEvent = trackEvent;
            mTrackEventName = trackEventName;
        }

        public VomeMsg QueryEvt() {
            return VomeMsg.EMK_EVENT_TRACK_EVENT;
        }

        public int GetTrackIndex() {
            return mTrackIndex;
        }

        public int GetTrackEvent() {
            return mTrackEvent;
        }

        public String GetTrackEventName() {
            return mTrackEventName;
        }
    }

    public static class ID3TagNotifyEvt implements IVomeEvt {
        private final String mSchemeIdUri;
        private final byte[] mID3Data;

        public ID3TagNotifyEvt(String schemeIdUri, byte[] id3Data) {
            mSchemeIdUri = schemeIdUri;
            mID3Data = id3Data;
        }

        public VomeMsg QueryEvt() {
            return VomeMsg.EMK_EVENT_ID3_TAG;
        }

        public String GetSchemeIdUri() {
            return mSchemeIdUri;
        }

        public byte[] GetID3Data() {
            return mID3Data;
        }
    }

    private final voPlaybackState mStream = new voPlaybackState();
    private final Map<String, String> mOptions = new HashMap<String, String>();
    private final List<IVomeEvt> mPending = new ArrayList<IVomeEvt>();
    private OnEventListener mListener;
    private boolean mReleased;

    public osmpSourceMobi(Context context, String packageName, long mdaHandle, long mddHandle, String deviceId,
            int engineFlag) {
    }

    public void setEventListener(OnEventListener listener) {
        mListener = listener;
    }

    /** The MediaKit context handle the native* calls take. */
    public long getContext() {
        return mStream.getHandle();
    }

    public int getReadBufPtr() {
        return mStream.getHandle();
    }

    public String nativeMKGetInfo(long context, String key) {
        if ("MK_Player_GetVersion".equals(key)) {
            return "MediaKit stand-in 1.0";
        }
        if ("MK_Player_GetPosition".equals(key)) {
            if (!mStream.isOpen()) {
                return "";
            }
            try {
                return new JSONObject().put("Url", mStream.getUrl())
                        .put("Item-Time", String.valueOf(mStream.getPosition()))
                        .put("Tot-Time", String.valueOf(mStream.getDuration())).toString();
            } catch (JSONException e) {
                return "";
            }
        }
        synchronized (mOptions) {
            return mOptions.containsKey(key) ? mOptions.get(key) : "";
        }
    }

    public long nativeMKSetOption(long context, String key, String value) {
        if (key == null || mReleased) {
            return key == null ? MK_ERR_ARGUMENT : MK_ERR_STATE;
        }
        synchronized (mOptions) {
            mOptions.put(key, value);
        }
        return MK_OK;
    }

    /** Sets several options at once: the argument is a JSON object of option name to value. */
    public long nativeMKSetOptions(long context, String options) {
        try {
            JSONObject json = new JSONObject(options);
            JSONArray names = json.names();
            for (int i = 0; names != null && i < names.length(); i++) {
                nativeMKSetOption(context, names.getString(i), json.get(names.getString(i)).toString());
            }
            return MK_OK;
        } catch (JSONException e) {
            return MK_ERR_ARGUMENT;
        }
    }

    /**
     * Picks the variants of a manifest. The stand-in understands a JSON manifest with a "Variants" array and
     * keeps them all (it applies no media policy); any other manifest has no variant for it, so null.
     */
    public String nativeMKManifestFilter(long context, String manifest, String sku) {
        try {
            JSONArray variants = new JSONObject(manifest).optJSONArray("Variants");
            return variants != null && variants.length() > 0 ? new JSONObject().put("Variants", variants).toString() : null;
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Opens a stream URL, or (isJson 1) an inline JSON playlist whose items carry "URL" and "Duration" (ms); the
     * playlist's length is the sum of its items. An http stream must be known to the media server, whose
     * description gives its length. Returns 0 or a MediaKit error code.
     */
    public long openUrl(String url, int isJson) {
        if (mReleased) {
            return MK_ERR_STATE;
        }
        if (url == null || url.length() == 0) {
            return MK_ERR_ARGUMENT;
        }
        String itemUrl = url;
        int duration = 0;
        if (isJson == 1) {
            try {
                JSONArray items = url.startsWith("[") ? new JSONArray(url) : new JSONArray().put(new JSONObject(url));
                for (int i = 0; i < items.length(); i++) {
                    duration += items.getJSONObject(i).optInt("Duration", 0);
                }
                itemUrl = items.getJSONObject(0).optString("URL", "");
            } catch (JSONException e) {
                return MK_ERR_ARGUMENT;
            }
        } else if (url.startsWith("http")) {
            // The media server answers a stream URL with {"URL", "Duration" (ms, 0 for live)}.
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(5000);
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    connection.disconnect();
                    return MK_ERR_SOURCE;
                }
                Scanner body = new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A");
                duration = new JSONObject(body.hasNext() ? body.next() : "{}").optInt("Duration", 0);
                body.close();
            } catch (IOException | JSONException e) {
                return MK_ERR_SOURCE;
            }
        }
        mStream.open(url, duration);
        String itemStart;
        try {
            itemStart = new JSONObject().put("Url", itemUrl).toString();
        } catch (JSONException e) {
            itemStart = null;
        }
        queue(new TrackNotifyEvt(0, TRACK_EVENT_ITEM_START, itemStart));
        return MK_OK;
    }

    public int setPos(int positionMs) {
        if (!mStream.seek(positionMs)) {
            return -1;
        }
        // the buffer fills again from the new position
        queue(new VomeBufferingEvt(100));
        queue(new TrackNotifyEvt(0, TRACK_EVENT_FRAG_START, null));
        return 0;
    }

    public int getDuration() {
        return mStream.getDuration();
    }

    public int run() {
        if (!mStream.run()) {
            return -1;
        }
        // the buffer fills before the first fragment plays
        queue(new VomeBufferingEvt(100));
        queue(new TrackNotifyEvt(0, TRACK_EVENT_FRAG_START, null));
        return 0;
    }

    public int pause() {
        mStream.pause();
        return 0;
    }

    public int stop() {
        mStream.stop();
        synchronized (mPending) {
            mPending.clear();
        }
        return 0;
    }

    public int unInit() {
        mReleased = true;
        stop();
        mStream.release();
        return 0;
    }

    /** EVT_PARAM_T_Event delivers the queued events to the listener, on the calling thread. */
    public int setParam(int id, int value) {
        if (id == EVT_PARAM_T_Event) {
            List<IVomeEvt> events;
            synchronized (mPending) {
                events = new ArrayList<IVomeEvt>(mPending);
                mPending.clear();
            }
            OnEventListener listener = mListener;
            for (IVomeEvt evt : events) {
                if (listener != null) {
                    listener.onEvent(evt);
                }
            }
        }
        return 0;
    }

    private void queue(IVomeEvt evt) {
        synchronized (mPending) {
            mPending.add(evt);
        }
    }
}
