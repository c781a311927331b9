/*
 * Controls one engine-backed playback, as returned by the view-group play path. Pause, resume,
 * stop and caption calls go straight to the media engine, while seeking, pause state and callback
 * changes go through the state machine. Media time is kept in seconds. It starts from the seek
 * position and is refreshed from the engine except while seeking or paused. After stop() the
 * engine reference is null, so engine-only calls do nothing or return false or null, and
 * getMediaTime returns the last cached value.
 */
package com.symerex.client.media;

import com.symerex.client.media.constants.MediaConstants;
import com.symerex.client.media.constants.MediaPlayerState;
import com.symerex.client.media.log.MediaLog;
import com.symerex.client.mediaEngine.MobiMediaEngine;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MediaPlaybackInstance extends PlaybackInstance
{
    private final Logger mLogger = LoggerFactory.getLogger(MediaPlaybackInstance.class);

    private MobiMediaEngine mMediaEngine;
    private MediaStateMachine mMediaStateMachine;
    private PlayableParams mParams;

    /**
     * Last media time in seconds. It is seeded with the params' seek position so a reading taken
     * before the engine reports anything is still sensible.
     */
    private long mLastKnownMediaTimeSec;


    public MediaPlaybackInstance(
            MobiMediaEngine mediaEngine, MediaStateMachine mediaStateMachine, PlayableParams params, MediaLog mediaLog)
    {
        mMediaEngine = mediaEngine;
        mMediaStateMachine = mediaStateMachine;
        mParams = params;

        mMediaLog = mediaLog;

        mLastKnownMediaTimeSec = mParams.getSeekPosition();
    }


    @Override
    public void setCallback(IMediaCallback callback)
    {
        if (mMediaStateMachine != null)
        {
            mMediaStateMachine.setCallback(callback);
        }
    }


    @Override
    public boolean isPlaying()
    {
        return (mMediaEngine != null) && mMediaEngine.isPlaying();
    }


    @Override
    public boolean isPaused()
    {
        return (mMediaStateMachine != null) && (mMediaStateMachine.getPlayerState() == MediaPlayerState.PAUSED);
    }

    /**
     * Gets the current media time in seconds; while seeking or paused the last known time is returned.
     */
    @Override
    public long getMediaTime()
    {
        if (mMediaStateMachine != null)
        {
            MediaPlayerState state = mMediaStateMachine.getPlayerState();
            // While seeking or paused the cached value wins, so a target set by seek() is not
            // overwritten by a stale engine position.
            if (state == MediaPlayerState.SEEKING || state == MediaPlayerState.PAUSED)
            {
                return mLastKnownMediaTimeSec;
            }

            try
            {
                Object param = null;
                boolean isLive = mParams.getMediaType() == MediaConstants.MEDIA_TYPE.LIVE;
                if (mMediaEngine != null)
                {
                    param = mMediaEngine.getParam(1, isLive);
                }

                if (param != null)
                {
                    // The engine value is divided by 1000 to get seconds, and integer division
                    // truncates: 90500 becomes 90.
                    mLastKnownMediaTimeSec = ((Number) param).longValue() / 1000;
                }
            }
            catch (Exception ignore)
            {
                // Any failure, such as a result that is not a Number, leaves the previously cached
                // time in place.
                ignore.printStackTrace();
            }
        }
        return mLastKnownMediaTimeSec;
    }


    @Override
    public void pause()
    {
        if (mMediaEngine != null)
        {
            mMediaEngine.pause();
        }
    }


    @Override
    public void resume()
    {
        if (mMediaEngine != null)
        {
            mMediaEngine.resume();
        }
    }


    @Override
    public void seek(long time)
    {
        if (mMediaStateMachine != null)
        {
            // The target is cached before the state machine is told, so getMediaTime reports it
            // while the state is SEEKING.
            mLastKnownMediaTimeSec = time;
            mMediaStateMachine.seek(time);
        }
    }


    @Override
    public void showClosedCaption(SubtitleOptions closedCaption)
    {
        mLogger.info("showClosedCaption: {}", closedCaption);

        if (mMediaEngine != null)
        {
            if (closedCaption != null && closedCaption.getMobiSubtitleOpt() != null)
            {
                mMediaEngine.setParam(4, closedCaption.getMobiSubtitleOpt());
            }
            else
            {
                // With no options or no engine subtitle options, false is passed to the engine in
                // place of options.
                mMediaEngine.setParam(4, false);
            }
        }
    }


    @Override
    public String[] getClosedCaptionLanguages()
    {
        String[] languages = null;
        if (mMediaEngine != null)
        {
            Object languagesObj = mMediaEngine.getParam(7);
            if (languagesObj != null)
            {
                // Returns null when the engine reports no languages.
                languages = (String[]) languagesObj;
            }
        }
        return languages;
    }

    /**
     * Stops the current playback instance.
     */
    @Override
    public void stop()
    {
        if (mMediaEngine != null)
        {
            mMediaEngine.stop();
            // After stop, engine-only calls have no effect, and a second stop does nothing.
            mMediaEngine = null;
        }
    }
}
