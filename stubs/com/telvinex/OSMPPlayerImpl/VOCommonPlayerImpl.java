// Stand-in for com.telvinex.OSMPPlayerImpl.VOCommonPlayerImpl (the player of the OSMP player SDK, a vendor SDK
// that no registry serves). It opens a URL without fetching it and plays a voPlaybackState clock: start, pause,
// stop and setPosition drive it, getPosition and getPlayerStatus read it. It decodes and renders nothing and the
// streams have no audio or subtitle tracks to list. Events go to the listener on the SDK's event thread: video
// render start on the first start after an open, seek complete after each setPosition, and play complete when a
// stream of known duration reaches its end. Caption styles are kept in a voSubTitleFormatSetting.
package com.telvinex.OSMPPlayerImpl;

import android.graphics.Typeface;
import android.view.View;

import com.telvinex.OSMPPlayer.VOCommonPlayer;
import com.telvinex.OSMPPlayer.VOCommonPlayerListener;
import com.telvinex.OSMPPlayer.VOCommonPlayerListener.VO_OSMP_CB_EVENT_ID;
import com.telvinex.OSMPPlayer.VOOSMPInitParam;
import com.telvinex.OSMPPlayer.VOOSMPOpenParam;
import com.telvinex.OSMPPlayer.VOOSMPType;
import com.telvinex.OSMPPlayer.VOOSMPType.VO_OSMP_RETURN_CODE;
import com.telvinex.OSMPSubTitle.voSubTitleFormatSetting;
import com.telvinex.OSMPUtils.voPlaybackState;

public class VOCommonPlayerImpl implements VOCommonPlayer {

    private static final VO_OSMP_RETURN_CODE OK = VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
    private static final VO_OSMP_RETURN_CODE WRONG_STATE = VO_OSMP_RETURN_CODE.VO_OSMP_ERR_STATUS;

    private final voPlaybackState mStream = new voPlaybackState();
    private final voSubTitleFormatSetting mSubtitleSetting = new voSubTitleFormatSetting();
    private VOCommonPlayerListener mListener;
    private boolean mInitialized;
    private boolean mRenderStartPending;

    public VOCommonPlayerImpl() {
        mStream.setOnComplete(new Runnable() {
            @Override
            public void run() {
                notifyListener(VO_OSMP_CB_EVENT_ID.VO_OSMP_CB_PLAY_COMPLETE);
            }
        });
    }

    public synchronized VO_OSMP_RETURN_CODE init(VOOSMPType.VO_OSMP_PLAYER_ENGINE engine, VOOSMPInitParam param) {
        if (engine == null || param == null || param.getContext() == null) {
            return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_ARGUMENT;
        }
        mInitialized = true;
        return OK;
    }

    public synchronized VO_OSMP_RETURN_CODE destroy() {
        mStream.release();
        mInitialized = false;
        return OK;
    }

    public VO_OSMP_RETURN_CODE setOnEventListener(VOCommonPlayerListener listener) {
        mListener = listener;
        return OK;
    }

    /** Licence, DRM adapter, buffering times, SEI and the view only configure decoding and drawing. */
    public VO_OSMP_RETURN_CODE setLicenseContent(byte[] license) {
        return configured();
    }

    public VO_OSMP_RETURN_CODE setDRMAdapter(Object adapter, boolean isLibraryName) {
        return configured();
    }

    public VO_OSMP_RETURN_CODE setInitialBufferTime(int time) {
        return configured();
    }

    public VO_OSMP_RETURN_CODE setAnewBufferingTime(int time) {
        return configured();
    }

    public VO_OSMP_RETURN_CODE enableSEI(VOOSMPType.VO_OSMP_SEI_INFO_FLAG flag) {
        return configured();
    }

    public VO_OSMP_RETURN_CODE startSEINotification(int interval) {
        return configured();
    }

    public VO_OSMP_RETURN_CODE setView(View view) {
        return configured();
    }

    public VO_OSMP_RETURN_CODE setViewSize(int width, int height) {
        return configured();
    }

    public VO_OSMP_RETURN_CODE setSurfaceChangeFinished() {
        return configured();
    }

    public VO_OSMP_RETURN_CODE setVideoAspectRatio(VOOSMPType.VO_OSMP_ASPECT_RATIO ratio) {
        return configured();
    }

    public VO_OSMP_RETURN_CODE setParameter(int id, Object value) {
        return configured();
    }

    public synchronized VO_OSMP_RETURN_CODE open(String url, VOOSMPType.VO_OSMP_SRC_FLAG flag,
            VOOSMPType.VO_OSMP_SRC_FORMAT format, VOOSMPOpenParam param) {
        if (!mInitialized) {
            return WRONG_STATE;
        }
        if (url == null || url.length() == 0) {
            return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_ARGUMENT;
        }
        mStream.open(url, 0);
        mRenderStartPending = true;
        return OK;
    }

    public synchronized VO_OSMP_RETURN_CODE start() {
        if (!mStream.run()) {
            return WRONG_STATE;
        }
        if (mRenderStartPending) {
            mRenderStartPending = false;
            notifyListener(VO_OSMP_CB_EVENT_ID.VO_OSMP_CB_VIDEO_RENDER_START);
        }
        return OK;
    }

    public VO_OSMP_RETURN_CODE pause() {
        mStream.pause();
        return OK;
    }

    public VO_OSMP_RETURN_CODE stop() {
        mStream.stop();
        return OK;
    }

    public synchronized VO_OSMP_RETURN_CODE close() {
        mStream.close();
        return OK;
    }

    public VOOSMPType.VO_OSMP_STATUS getPlayerStatus() {
        return VOOSMPType.VO_OSMP_STATUS.valueOf(mStream.getStatus());
    }

    public long getPosition() {
        return mStream.getPosition();
    }

    /** Returns the position reached, or -1 when nothing is open. */
    public long setPosition(long position) {
        if (!mStream.seek(position)) {
            return -1;
        }
        notifyListener(VO_OSMP_CB_EVENT_ID.VO_OSMP_SRC_CB_SEEK_COMPLETE);
        return mStream.getPosition();
    }

    public long getDuration() {
        return mStream.getDuration();
    }

    public String getVersion(VOOSMPType.VO_OSMP_MODULE_TYPE module) {
        return "OSMP stand-in 1.0";
    }

    public int getSubtitleCount() {
        return 0;
    }

    public boolean isSubtitleAvailable(int index) {
        return index >= 0 && index < getSubtitleCount();
    }

    public VOOSMPAssetProperty getSubtitleProperty(int index) {
        return null;
    }

    public VOOSMPAssetProperty getAudioProperty(int index) {
        return null;
    }

    public VO_OSMP_RETURN_CODE enableSubtitle(boolean enable) {
        return configured();
    }

    public VO_OSMP_RETURN_CODE selectSubtitle(int index) {
        return isSubtitleAvailable(index) ? OK : VO_OSMP_RETURN_CODE.VO_OSMP_ERR_ARGUMENT;
    }

    public VO_OSMP_RETURN_CODE setSubtitleFontColor(int color) {
        mSubtitleSetting.setFontColor(color);
        return configured();
    }

    public VO_OSMP_RETURN_CODE setSubtitleFontOpacity(int opacity) {
        mSubtitleSetting.setFontOpacity(opacity);
        return configured();
    }

    public VO_OSMP_RETURN_CODE setSubtitleFontSizeScale(int scale) {
        mSubtitleSetting.setFontSizeScale(scale);
        return configured();
    }

    public VO_OSMP_RETURN_CODE setSubtitleFontName(String name) {
        mSubtitleSetting.setFontName(name);
        return configured();
    }

    public VO_OSMP_RETURN_CODE setSubtitleTypeface(Typeface typeface) {
        mSubtitleSetting.setTypeface(typeface);
        return configured();
    }

    public VO_OSMP_RETURN_CODE setSubtitleFontBold(boolean bold) {
        mSubtitleSetting.setFontBold(bold);
        return configured();
    }

    public VO_OSMP_RETURN_CODE setSubtitleFontItalic(boolean italic) {
        mSubtitleSetting.setFontItalic(italic);
        return configured();
    }

    public VO_OSMP_RETURN_CODE setSubtitleFontUnderline(boolean underline) {
        mSubtitleSetting.setFontUnderline(underline);
        return configured();
    }

    public VO_OSMP_RETURN_CODE setSubtitleFontBackgroundColor(int color) {
        mSubtitleSetting.setBackgroundColor(color);
        return configured();
    }

    public VO_OSMP_RETURN_CODE setSubtitleFontBackgroundOpacity(int opacity) {
        mSubtitleSetting.setBackgroundOpacity(opacity);
        return configured();
    }

    public VO_OSMP_RETURN_CODE setSubtitleFontEdgeColor(int color) {
        mSubtitleSetting.setEdgeColor(color);
        return configured();
    }

    public VO_OSMP_RETURN_CODE setSubtitleFontEdgeOpacity(int opacity) {
        mSubtitleSetting.setEdgeOpacity(opacity);
        return configured();
    }

    public VO_OSMP_RETURN_CODE setSubtitleFontEdgeType(int type) {
        mSubtitleSetting.setEdgeType(type);
        return configured();
    }

    public VO_OSMP_RETURN_CODE setSubtitleWindowBackgroundColor(int color) {
        mSubtitleSetting.setWindowColor(color);
        return configured();
    }

    public VO_OSMP_RETURN_CODE setSubtitleWindowBackgroundOpacity(int opacity) {
        mSubtitleSetting.setWindowOpacity(opacity);
        return configured();
    }

    private synchronized VO_OSMP_RETURN_CODE configured() {
        return mInitialized ? OK : WRONG_STATE;
    }

    private void notifyListener(final VO_OSMP_CB_EVENT_ID id) {
        voPlaybackState.post(new Runnable() {
            @Override
            public void run() {
                VOCommonPlayerListener listener = mListener;
                if (listener != null) {
                    listener.onVOEvent(id, 0, 0, null);
                }
            }
        });
    }
}
