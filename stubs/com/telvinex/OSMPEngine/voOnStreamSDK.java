// Stand-in for com.telvinex.OSMPEngine.voOnStreamSDK (the playback engine of the OSMP player SDK, a vendor SDK
// that no registry serves). Open takes the stream handle of an osmpSourceMobi (getReadBufPtr) and plays that
// stream's clock: Run / Pause / Stop drive it and GetPos reads it. It decodes and renders nothing. Events go to
// the listener on the SDK's event thread: 22 (render start, duration known) on the first Run after an Open,
// 1 (play complete) when a stream of known duration reaches its end. Parameters it is set are kept;
// GetParam(14) is the engine status (2 = playing), GetParam(1) the volume, GetParam(10497) the caption style
// once playback has started.
package com.telvinex.OSMPEngine;

import com.telvinex.OSMPSubTitle.voSubTitleFormatSetting;
import com.telvinex.OSMPUtils.voOSOption;
import com.telvinex.OSMPUtils.voOSSubtitleLanguage;
import com.telvinex.OSMPUtils.voPlaybackState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class voOnStreamSDK {

    public interface onEventListener {
        int onEvent(int nID, int nParam1, int nParam2, Object obj);
    }

    private static final int VOOSMP_ERR_NONE = 0;
    private static final int VOOSMP_ERR_STATUS = 0x80000008;
    private static final int VOOSMP_ERR_POINTER = 0x80000009;

    private static final int EVENT_PLAY_COMPLETE = 1;
    private static final int EVENT_RENDER_START = 22;

    private static final long PARAM_VOLUME = 1;
    private static final long PARAM_STATUS = 14;
    private static final long PARAM_SUBTITLE_SETTING = 10497;

    private final Map<Long, Object> mParams = new HashMap<Long, Object>();
    private final voSubTitleFormatSetting mSubtitleSetting = new voSubTitleFormatSetting();
    private onEventListener mListener;
    private boolean mInitialized;
    private voPlaybackState mStream;
    private boolean mRenderStartPending;

    public void setEventListener(onEventListener listener) {
        mListener = listener;
    }

    public int Init(Object context, String libraryPath, List<voOSOption> options, long playerType, long initParam,
            long initFlag) {
        mInitialized = true;
        return VOOSMP_ERR_NONE;
    }

    public synchronized int Uninit() {
        Stop();
        mStream = null;
        mInitialized = false;
        return VOOSMP_ERR_NONE;
    }

    public synchronized int SetParam(long id, Object value) {
        if (!mInitialized) {
            return VOOSMP_ERR_STATUS;
        }
        mParams.put(id, value);
        return VOOSMP_ERR_NONE;
    }

    public synchronized Object GetParam(long id) {
        if (id == PARAM_STATUS) {
            return mStream != null ? mStream.getStatus() : voPlaybackState.STATUS_INIT;
        }
        if (id == PARAM_VOLUME) {
            return mParams.containsKey(id) ? mParams.get(id) : Integer.valueOf(100);
        }
        if (id == PARAM_SUBTITLE_SETTING) {
            int status = mStream != null ? mStream.getStatus() : voPlaybackState.STATUS_INIT;
            return status == voPlaybackState.STATUS_PLAYING || status == voPlaybackState.STATUS_PAUSED
                    ? mSubtitleSetting : null;
        }
        return mParams.get(id);
    }

    /** There is no picture to draw, so the view is not used. */
    public int SetView(Object view) {
        return mInitialized ? VOOSMP_ERR_NONE : VOOSMP_ERR_STATUS;
    }

    public int SetDisplaySize(int width, int height) {
        return mInitialized ? VOOSMP_ERR_NONE : VOOSMP_ERR_STATUS;
    }

    /** The source is the Integer handle of an osmpSourceMobi's stream. */
    public synchronized int Open(Object source, long flag) {
        if (!mInitialized) {
            return VOOSMP_ERR_STATUS;
        }
        voPlaybackState stream = source instanceof Integer ? voPlaybackState.forHandle((Integer) source) : null;
        if (stream == null || !stream.isOpen()) {
            return VOOSMP_ERR_POINTER;
        }
        mStream = stream;
        mRenderStartPending = true;
        stream.setOnComplete(new Runnable() {
            @Override
            public void run() {
                notifyListener(EVENT_PLAY_COMPLETE, 0, 0);
            }
        });
        return VOOSMP_ERR_NONE;
    }

    public synchronized int Run() {
        if (mStream == null || !mStream.run()) {
            return VOOSMP_ERR_STATUS;
        }
        if (mRenderStartPending) {
            mRenderStartPending = false;
            voPlaybackState.post(new Runnable() {
                @Override
                public void run() {
                    notifyListener(EVENT_RENDER_START, 0, 0);
                }
            });
        }
        return VOOSMP_ERR_NONE;
    }

    public synchronized int Pause() {
        if (mStream == null) {
            return VOOSMP_ERR_STATUS;
        }
        mStream.pause();
        return VOOSMP_ERR_NONE;
    }

    public synchronized int Stop() {
        if (mStream != null) {
            mStream.stop();
        }
        return VOOSMP_ERR_NONE;
    }

    public synchronized long GetPos() {
        return mStream != null ? mStream.getPosition() : 0;
    }

    /** Nothing is decoded, so there is no picture or sound to describe. */
    public int GetVideoWidth() {
        return 0;
    }

    public int GetVideoHeight() {
        return 0;
    }

    public int GetAudioBitPerSample() {
        return 0;
    }

    public int GetAudioChannels() {
        return 0;
    }

    public int GetAudioSampleRate() {
        return 0;
    }

    /** Streams carry no subtitle tracks the stand-in could list. */
    public List<voOSSubtitleLanguage> GetSubtitleLanguageInfo() {
        return new ArrayList<voOSSubtitleLanguage>();
    }

    public int SelectSubtitleLanguage(int index) {
        return GetSubtitleLanguageInfo().size() > index && index >= 0 ? VOOSMP_ERR_NONE : VOOSMP_ERR_POINTER;
    }

    private void notifyListener(int id, int param1, int param2) {
        onEventListener listener = mListener;
        if (listener != null) {
            listener.onEvent(id, param1, param2, null);
        }
    }
}
