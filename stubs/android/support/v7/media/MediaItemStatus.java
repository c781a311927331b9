// Stand-in for android.support.v7.media.MediaItemStatus (mediarouter-v7 is not served by Maven Central): the
// playback state and position of an item on a remote playback route, carried in a Bundle.
package android.support.v7.media;

import android.os.Bundle;

public final class MediaItemStatus {

    public static final int PLAYBACK_STATE_PENDING = 0;
    public static final int PLAYBACK_STATE_PLAYING = 1;
    public static final int PLAYBACK_STATE_PAUSED = 2;
    public static final int PLAYBACK_STATE_BUFFERING = 3;
    public static final int PLAYBACK_STATE_FINISHED = 4;
    public static final int PLAYBACK_STATE_CANCELED = 5;

    private static final String KEY_PLAYBACK_STATE = "playbackState";
    private static final String KEY_CONTENT_POSITION = "contentPosition";

    private final Bundle mBundle;

    private MediaItemStatus(Bundle bundle) {
        mBundle = bundle;
    }

    public static MediaItemStatus fromBundle(Bundle bundle) {
        return bundle != null ? new MediaItemStatus(bundle) : null;
    }

    public Bundle asBundle() {
        return mBundle;
    }

    public int getPlaybackState() {
        return mBundle.getInt(KEY_PLAYBACK_STATE, PLAYBACK_STATE_PENDING);
    }

    /** Position in ms, or -1 when unknown. */
    public long getContentPosition() {
        return mBundle.getLong(KEY_CONTENT_POSITION, -1);
    }

    public static final class Builder {
        private final Bundle mBundle = new Bundle();

        /**
         * This stub builder stores only the state, unlike the library's builder, which also stamps
         * the status with the current elapsed realtime.
         */
        public Builder(int playbackState) {
            mBundle.putInt(KEY_PLAYBACK_STATE, playbackState);
        }

        public Builder setContentPosition(long positionMs) {
            mBundle.putLong(KEY_CONTENT_POSITION, positionMs);
            return this;
        }

        public MediaItemStatus build() {
            return new MediaItemStatus(mBundle);
        }
    }
}
