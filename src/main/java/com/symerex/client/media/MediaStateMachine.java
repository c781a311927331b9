/*
 * Bridges media engine events to the client's playback callback on the Android main thread and
 * keeps the inherited playback state in step with them. The inner MobiMediaCallback adapter
 * receives each engine event, runs the base engine callback, then posts a Runnable to a
 * main-looper Handler. That Runnable logs, updates mCurrentState, mMediaLog or mMediaStats, calls
 * the inherited BaseStateMachine hooks, and then forwards to mCallback if one is set. seek() is
 * the one command here: it drives the engine directly and marks the state SEEKING, leaving later
 * events to move the state on.
 */
package com.symerex.client.media;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.symerex.client.media.constants.MediaConstants;
import com.symerex.client.media.constants.MediaPlayerState;
import com.symerex.client.mediaEngine.MobiMediaEngine;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fields used here without a declaration (mCurrentState, mCallback, mMediaLog, mMediaStats,
 * mPlayableParams, mContext) come from BaseStateMachine and are shared by the adapter and seek().
 */
class MediaStateMachine extends BaseStateMachine {
    private final Logger mLogger = LoggerFactory.getLogger(MediaStateMachine.class);

    private MobiMediaEngine mMediaEngine;

    /**
     * Bound to the main looper, so every posted event runs on the UI thread one at a time, in the
     * order the adapter posted them, whichever thread the engine calls from.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Set to true on the first onStarted event and never cleared afterwards; only the constructor
     * sets it false.
     */
    private boolean mInitialStartReceived;

    private MobiMediaCallback mMobiMediaCallback;

    /**
     * Adapter returned by getMediaCallback(). Each override first runs the superclass handler
     * synchronously on the calling thread, then defers its own work to mHandler, so state changes
     * and client callbacks happen later than the engine event.
     */
    private class MobiMediaCallback extends MobiMediaEngine.MediaCallback {

        @Override
        public void onBuffering(final int duration) {
            super.onBuffering(duration);
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mLogger.info("onBuffering() : duration = {}", duration);
                    // The inherited hook runs before the client callback, so anything it sets is
                    // already in place when the client is told.
                    startBuffering();

                    if (mCallback != null) {
                        mCallback.onBuffering(duration);
                    }
                }
            });
        }

        @Override
        public void onClosed() {
            super.onClosed();
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mLogger.info("onClosed()");
                    // Marks STOPPED directly without calling mediaStopped(), unlike onStopped and
                    // onEndOfMedia.
                    mCurrentState = MediaPlayerState.STOPPED;

                    if (mCallback != null) {
                        mCallback.onClosed();
                    }
                }
            });
        }

        @Override
        public void onEndOfMedia() {
            super.onEndOfMedia();
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mLogger.info("onEndOfMedia()");
                    // The finish type is recorded before mediaStopped() runs, so the log already
                    // carries EOM at that point.
                    mMediaLog.setFinishType(MediaConstants.MEDIA_FINISH_TYPE.EOM);
                    mediaStopped();

                    if (mCallback != null) {
                        mCallback.onEndOfMedia();
                    }
                }
            });
        }

        @Override
        public void onError(final String description, final long errorCode) {
            super.onError(description, errorCode);
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mLogger.info("onError() : description = {} : errorCode = {}", description, errorCode);
                    // Errors skip the mCallback null check; reporting is left to the inherited
                    // sendError().
                    sendError(description, errorCode);
                }
            });
        }

        @Override
        public void onMediaDuration(final int duration) {
            super.onMediaDuration(duration);
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Integer division truncates to whole seconds, e.g. 125500 becomes 125 and
                    // anything under 1000 becomes 0.
                    int durationSec = duration / 1000;
                    mLogger.info("onMediaDuration() : duration (seconds) = {}", durationSec);

                    if (mCallback != null) {
                        mCallback.onMediaDuration(durationSec);
                    }
                }
            });
        }

        @Override
        public void onPaused() {
            super.onPaused();
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mLogger.info("onPaused()");
                    // State is set to PAUSED before mediaPaused(), so that hook already sees the
                    // paused state.
                    mCurrentState = MediaPlayerState.PAUSED;
                    mediaPaused();

                    if (mCallback != null) {
                        mCallback.onPaused();
                    }
                }
            });
        }

        @Override
        public void onPlaying() {
            super.onPlaying();
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mLogger.info("onPlaying()" + ", mCurrentState:" + MediaStateMachine.this.mCurrentState);
                    // mediaPlaying() runs while mCurrentState still holds the previous value, for
                    // example SEEKING after seek() or PAUSED after onPaused. The switch to
                    // PLAYING_CONTENT happens only afterwards.
                    mediaPlaying();

                    mCurrentState = MediaPlayerState.PLAYING_CONTENT;
                    if (mCallback != null) {
                        mCallback.onPlaying();
                    }
                }
            });
        }

        @Override
        public void onPreempted() {
            super.onPreempted();
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mLogger.info("onPreempted()");

                    if (mCallback != null) {
                        mCallback.onPreempted();
                    }
                }
            });
        }

        @Override
        public void onResumable() {
            super.onResumable();
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mLogger.info("onResumable()");
                    // The stream manager is asked to resume before the client hears that the
                    // stream is resumable.
                    sendActionToStreamManager("resume");
                    if (mCallback != null) {
                        mCallback.onResumable();
                    }
                }
            });
        }

        @Override
        public void onStarted() {
            super.onStarted();
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mLogger.info("onStarted()");

                    if (!mInitialStartReceived) {
                        mInitialStartReceived = true;
                    }
                    mediaStarted();

                    if (mCallback != null) {
                        mCallback.onStarted();
                    }
                }
            });
        }

        @Override
        public void onStatus(final String description) {
            super.onStatus(description);
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mLogger.info("onStatus() : description = {}", description);

                    if (mCallback != null) {
                        mCallback.onStatus(description);
                    }
                }
            });
        }

        @Override
        public void onStopped() {
            super.onStopped();
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mLogger.info("onStopped()");
                    mediaStopped();
                    if (mCallback != null) {
                        mCallback.onStopped();
                        // This setParam call follows the client callback and is skipped whenever
                        // mCallback is null.
                        mMediaEngine.setParam(3, null);
                    }
                }
            });
        }

        @Override
        public void onUrlChanged(final String url, final float timeInSeconds) {
            super.onUrlChanged(url, timeInSeconds);
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mLogger.info("onUrlChanged() : url = {} : timeInSeconds = {}", url, timeInSeconds);

                    if (mCallback != null) {
                        mCallback.onUrlChanged(url, timeInSeconds);
                    }
                }
            });
        }

        @Override
        public void onVideoSize(final int width, final int height) {
            super.onVideoSize(width, height);
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mLogger.info("onVideoSize() : width = {} : height = {}", width, height);

                    if (mCallback != null) {
                        mCallback.onVideoSize(width, height);
                    }
                }
            });
        }

        @Override
        public void onMediaStats(final String jsonString) {
            super.onMediaStats(jsonString);
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mLogger.info("onMediaStats() : jsonString = {}", jsonString);
                    // mMediaStats parses the JSON first. The log then copies its byte count and,
                    // when a current variant is known, both adds and increments that variant with
                    // the current video bitrate.
                    mMediaStats.handleMediaStats(jsonString);
                    mMediaLog.setBytesReceived(mMediaStats.getBytesReceived());
                    String variant = mMediaStats.getCurrentVariant();
                    if (variant != null) {
                        mMediaLog.addVariant(variant, mMediaStats.getVideoBitrate());
                        mMediaLog.incrementVariant(variant, mMediaStats.getVideoBitrate());
                    }

                    if (mCallback != null) {
                        // The client receives the parsed stats object rather than the raw JSON.
                        mCallback.onMediaStats(mMediaStats);
                    }
                }
            });
        }

        @Override
        public void onMediaMetadata(final String jsonString) {
            super.onMediaMetadata(jsonString);
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mLogger.info("onMediaMetadata() : jsonString = {}", jsonString);

                    if (mCallback != null) {
                        mCallback.onMediaMetadata(jsonString);
                    }
                }
            });
        }

        @Override
        public void onProgress(final int percent) {
            super.onProgress(percent);
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mLogger.info("onProgress() : percent = {}", percent);

                    if (mCallback != null) {
                        mCallback.onProgress(percent);
                    }
                }
            });
        }

        @Override
        public void onProgress(final int startPercent, final int endPercent) {
            super.onProgress(startPercent, endPercent);
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mLogger.info("onProgress() : startPercent = {} : endPercent = {}", startPercent, endPercent);

                    if (mCallback != null) {
                        mCallback.onProgress(startPercent, endPercent);
                    }
                }
            });
        }

        @Override
        public void onADBegin(final int duration) {
            super.onADBegin(duration);
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mLogger.info("onADBegin() : duration = {}", duration);
                    // PLAYING_AD stays set through onADEnd, which leaves the state alone, until a
                    // later event such as onPlaying or onPaused sets another state.
                    mCurrentState = MediaPlayerState.PLAYING_AD;
                    if (mCallback != null) {
                        mCallback.onADBegin(duration);
                    }
                }
            });
        }

        @Override
        public void onADEnd() {
            super.onADEnd();
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mLogger.info("onADEnd()");

                    if (mCallback != null) {
                        mCallback.onADEnd();
                    }
                }
            });
        }

        @Override
        public void onID3Tag(final String urn, final byte[] data) {
            super.onID3Tag(urn, data);
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mLogger.info("onID3Tag()");

                    if (mCallback != null) {
                        // Only the byte payload reaches the client; the urn is not passed on.
                        mCallback.onID3(data);
                    }
                }
            });
        }
    }

    /**
     * Stores the context and callback and builds the single adapter instance that
     * getMediaCallback() returns on every call. The callback may be null, which the forwarding
     * branches check for.
     */
    MediaStateMachine(Context context, MobiMediaEngine mediaEngine, IMediaCallback callback) {
        mContext = context;
        mCallback = callback;
        mMediaEngine = mediaEngine;
        mInitialStartReceived = false;
        mMobiMediaCallback = new MobiMediaCallback();
    }

    /**
     * Does nothing when there is no engine or the media is LIVE, and mPlayableParams must already
     * be set or the type check throws NullPointerException. Otherwise it marks SEEKING and sends
     * the position, e.g. 90 becomes 90000. The long product is narrowed to int, so positions above
     * 2147483 seconds wrap around.
     */
    public void seek(final long timeSec) {
        if ((mMediaEngine != null) && (mPlayableParams.getMediaType() != MediaConstants.MEDIA_TYPE.LIVE)) {
            mLogger.info("seek() : seek position in seconds = {}", timeSec);
            mCurrentState = MediaPlayerState.SEEKING;
            // engine expects the seek position in milliseconds
            mMediaEngine.setParam(1, (int) (timeSec * 1000));
        }
    }

    MobiMediaEngine.MediaCallback getMediaCallback() {
        return mMobiMediaCallback;
    }
}
