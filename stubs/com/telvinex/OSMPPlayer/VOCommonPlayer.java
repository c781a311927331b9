// Stand-in for com.telvinex.OSMPPlayer.VOCommonPlayer (OSMP player SDK, a vendor SDK that no registry serves):
// the player interface, with the calls its callers make. VOCommonPlayerImpl is the stand-in player.
package com.telvinex.OSMPPlayer;

import android.graphics.Typeface;
import android.view.View;

import com.telvinex.OSMPPlayer.VOOSMPType.VO_OSMP_RETURN_CODE;

public interface VOCommonPlayer extends VOCommonPlayerAssetSelection {

    VO_OSMP_RETURN_CODE init(VOOSMPType.VO_OSMP_PLAYER_ENGINE engine, VOOSMPInitParam param);

    VO_OSMP_RETURN_CODE destroy();

    VO_OSMP_RETURN_CODE setOnEventListener(VOCommonPlayerListener listener);

    VO_OSMP_RETURN_CODE setLicenseContent(byte[] license);

    VO_OSMP_RETURN_CODE setDRMAdapter(Object adapter, boolean isLibraryName);

    VO_OSMP_RETURN_CODE setInitialBufferTime(int time);

    VO_OSMP_RETURN_CODE setAnewBufferingTime(int time);

    VO_OSMP_RETURN_CODE enableSEI(VOOSMPType.VO_OSMP_SEI_INFO_FLAG flag);

    VO_OSMP_RETURN_CODE startSEINotification(int interval);

    VO_OSMP_RETURN_CODE setView(View view);

    VO_OSMP_RETURN_CODE setViewSize(int width, int height);

    VO_OSMP_RETURN_CODE setSurfaceChangeFinished();

    VO_OSMP_RETURN_CODE setVideoAspectRatio(VOOSMPType.VO_OSMP_ASPECT_RATIO ratio);

    VO_OSMP_RETURN_CODE setParameter(int id, Object value);

    VO_OSMP_RETURN_CODE open(String url, VOOSMPType.VO_OSMP_SRC_FLAG flag, VOOSMPType.VO_OSMP_SRC_FORMAT format,
            VOOSMPOpenParam param);

    VO_OSMP_RETURN_CODE start();

    VO_OSMP_RETURN_CODE pause();

    VO_OSMP_RETURN_CODE stop();

    VO_OSMP_RETURN_CODE close();

    VOOSMPType.VO_OSMP_STATUS getPlayerStatus();

    long getPosition();

    long setPosition(long position);

    long getDuration();

    String getVersion(VOOSMPType.VO_OSMP_MODULE_TYPE module);

    VO_OSMP_RETURN_CODE enableSubtitle(boolean enable);

    VO_OSMP_RETURN_CODE selectSubtitle(int index);

    VO_OSMP_RETURN_CODE setSubtitleFontColor(int color);

    VO_OSMP_RETURN_CODE setSubtitleFontOpacity(int opacity);

    VO_OSMP_RETURN_CODE setSubtitleFontSizeScale(int scale);

    VO_OSMP_RETURN_CODE setSubtitleFontName(String name);

    VO_OSMP_RETURN_CODE setSubtitleTypeface(Typeface typeface);

    VO_OSMP_RETURN_CODE setSubtitleFontBold(boolean bold);

    VO_OSMP_RETURN_CODE setSubtitleFontItalic(boolean italic);

    VO_OSMP_RETURN_CODE setSubtitleFontUnderline(boolean underline);

    VO_OSMP_RETURN_CODE setSubtitleFontBackgroundColor(int color);

    VO_OSMP_RETURN_CODE setSubtitleFontBackgroundOpacity(int opacity);

    VO_OSMP_RETURN_CODE setSubtitleFontEdgeColor(int color);

    VO_OSMP_RETURN_CODE setSubtitleFontEdgeOpacity(int opacity);

    VO_OSMP_RETURN_CODE setSubtitleFontEdgeType(int type);

    VO_OSMP_RETURN_CODE setSubtitleWindowBackgroundColor(int color);

    VO_OSMP_RETURN_CODE setSubtitleWindowBackgroundOpacity(int opacity);
}
