// Stand-in for com.telvinex.vome.vome2player (the older VOME player of the OSMP / vome SDK, a vendor SDK that no
// registry serves). It opens a URL without fetching it and plays a voPlaybackState clock: run, pause, seek and
// stop drive it, getCurrentPosition reads it; every call answers with a status object. It decodes and renders
// nothing. Events go to the listener on the SDK's event thread: track item start on open and for each queued
// playlist URL it moves on to, play complete when a stream of known duration ends with nothing queued.
package com.telvinex.vome;

import android.content.Context;
import android.view.SurfaceHolder;

import com.telvinex.OSMPUtils.voPlaybackState;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

public class vome2player {

    /** MediaKit track event id of an item start (the app uses the same number). */
    private static final int TRACK_EVENT_ITEM_START = 7;
    private static final int ERR_ARGUMENT = 0x80000002;
    private static final int ERR_STATE = 0x80000003;

    public enum VomeMsg {
        EMK_EVENT_UNDEFINED, EMK_EVENT_ENGINE_ERROR, EMK_EVENT_PLAY_COMPLETE, EMK_EVENT_BUFFERING_UPDATE,
        EMK_EVENT_SET_VIDEOSIZE, EMK_EVENT_TRACK_EVENT, EMK_EVENT_MKLIB_EVENT
    }

    public enum ErrorType {
        EMK_ERROR_NONE, EMK_ERROR_VOME, EMK_ERROR_MKLIB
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

    public static class VideoSizeChangeEvt implements IVomeEvt {
        private final int mWidth;
        private final int mHeight;

        public VideoSizeChangeEvt(int width, int height) {
            mWidth = width;
            mHeight = height;
        }

        public VomeMsg QueryEvt() {
            return VomeMsg.EMK_EVENT_SET_VIDEOSIZE;
        }

        public int GetWidth() {
            return mWidth;
        }

        public int GetHeight() {
            return mHeight;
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

    private static final class Status implements IVomeStatus {
        private final int mCode;

        Status(int code) {
            mCode = code;
        }

        public boolean IsError() {
            return mCode != 0;
        }

        public int QueryCode() {
            return mCode;
        }

        public ErrorType QueryType() {
            return mCode != 0 ? ErrorType.EMK_ERROR_VOME : ErrorType.EMK_ERROR_NONE;
        }
    }

    private static final IVomeStatus OK = new Status(0);

    private final voPlaybackState mStream = new voPlaybackState();
    private final Map<String, String> mOptions = new HashMap<String, String>();
    private final LinkedList<String> mQueued = new LinkedList<String>();
    private OnEventListener mListener;
    private boolean mCreated;

    public vome2player() {
        mStream.setOnComplete(new Runnable() {
            @Override
            public void run() {
                String next;
                synchronized (mQueued) {
                    next = mQueued.poll();
                }
                if (next == null) {
                    notifyListener(new IVomeEvt() {
                        public VomeMsg QueryEvt() {
                            return VomeMsg.EMK_EVENT_PLAY_COMPLETE;
                        }
                    });
                } else {
                    mStream.open(next, 0);
                    mStream.run();
                    notifyItemStart(next);
                }
            }
        });
    }

    /** The player is handed itself, as the SDK's callers do. */
    public IVomeStatus create(vome2player player, Context context) {
        mCreated = true;
        return OK;
    }

    public void setEventListener(OnEventListener listener) {
        mListener = listener;
    }

    public long nativeMKSetOption(String key, String value) {
        if (key == null) {
            return ERR_ARGUMENT;
        }
        synchronized (mOptions) {
            mOptions.put(key, value);
        }
        return 0;
    }

    public long nativeVomeLibSetOptions(String key, String value) {
        return nativeMKSetOption(key, value);
    }

    public String nativeMKGetInfo(String key) {
        if ("MK_Player_GetPosition".equals(key) && mStream.isOpen()) {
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

    /** Adds a URL to play once the current one has ended. */
    public void nativeQueuePlaylist(String url) {
        synchronized (mQueued) {
            mQueued.add(url);
        }
    }

    public IVomeStatus open(String url, long flag) {
        if (!mCreated) {
            return new Status(ERR_STATE);
        }
        if (url == null || url.length() == 0) {
            return new Status(ERR_ARGUMENT);
        }
        mStream.open(url, 0);
        notifyItemStart(url);
        return OK;
    }

    public IVomeStatus run() {
        return mStream.run() ? OK : new Status(ERR_STATE);
    }

    public IVomeStatus pause() {
        mStream.pause();
        return OK;
    }

    public IVomeStatus seek(long positionMs) {
        return mStream.seek(positionMs) ? OK : new Status(ERR_STATE);
    }

    public IVomeStatus stop() {
        mStream.stop();
        return OK;
    }

    public void release() {
        mStream.release();
        mCreated = false;
    }

    public int getCurrentPosition() {
        return (int) mStream.getPosition();
    }

    public int getDuration() {
        return mStream.getDuration();
    }

    /** There is no sound or picture, so volume and display change nothing. */
    public IVomeStatus setVolume(float left, float right) {
        return OK;
    }

    public IVomeStatus setDisplay(SurfaceHolder holder, boolean use24BitColor) {
        return OK;
    }

    private void notifyItemStart(String url) {
        String name;
        try {
            name = new JSONObject().put("Url", url).toString();
        } catch (JSONException e) {
            name = null;
        }
        notifyListener(new TrackNotifyEvt(0, TRACK_EVENT_ITEM_START, name));
    }

    private void notifyListener(final IVomeEvt evt) {
        voPlaybackState.post(new Runnable() {
            @Override
            public void run() {
                OnEventListener listener = mListener;
                if (listener != null) {
                    listener.onEvent(evt);
                }
            }
        });
    }
}
