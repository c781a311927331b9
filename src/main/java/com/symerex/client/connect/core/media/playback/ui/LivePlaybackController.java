/*
 * Drives the playback controls for a live channel on top of the general controller. Binding a
 * player sets the HD state, live controls, seek-bar timer and visibility from the player's current
 * channel. Media time is measured either from a TBA start time on the server clock or from the
 * current program's start. When the seek bar reaches its end, the latest program for the channel
 * is fetched and the live controls are refreshed with it. Both seek-bar touch callbacks do
 * nothing, so the user cannot seek live content.
 */
package com.symerex.client.connect.core.media.playback.ui;

import android.app.Activity;

import com.symerex.client.connect.core.analytics.Analytics;
import com.symerex.client.connect.core.epg.EpgData;
import com.symerex.client.connect.core.media.playback.MobiLivePlayer;
import com.symerex.client.guide.Channel;
import com.symerex.client.guide.Program;
import com.symerex.client.util.ServerClock;
import com.symerex.client.vending.VendingManager;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class LivePlaybackController extends PlaybackController<MobiLivePlayer> {
    protected Program mCurrentProgram;

    private Channel mChannel;

    public LivePlaybackController(Activity activity, InterceptableFrameLayout layout, Channel channel, Program firstProgram) {
        super(activity, layout);
        mChannel = channel;
        mCurrentProgram = firstProgram;
    }

    @Override
    public void setPlayer(MobiLivePlayer player) {
        super.setPlayer(player);
        // updateContentStatus reads mPlayer, so it must run after super.setPlayer has stored the
        // player.
        updateContentStatus();
    }

    @Override
    public long getMediaTime() {
        long mediaTime = mPlayer.getMediaTime();
        // With a TBA start time, media time is the number of seconds since it on the server clock.
        // For example, 1,000,500 ms divided by 1000 is 1000 s, and 1000 minus 900 gives 100.
        // Otherwise the current program's start time is subtracted from the player's time.
        if (mControls.getTBAStartTimeSec() > 0) {
            mediaTime = (ServerClock.getInstance().getCurrentServerTimeMillis() / 1000L) - mControls.getTBAStartTimeSec();
        } else if (mCurrentProgram != null) {
            mediaTime -= mCurrentProgram.getStartTime();
        }

        return mediaTime;
    }

    /**
     * Overriding both touch callbacks as no-ops means the base class neither stops the timer nor
     * seeks the player.
     */
    @Override
    public void onSeekBarStartTrackingTouch() {
        // Ignore
    }

    @Override
    public void onSeekBarStopTrackingTouch() {
        // Ignore
    }

    @Override
    public void onSeekBarEnded() {
        updateCurrentProgram();
    }

    private void updateContentStatus() {
        Channel currentChannel = mPlayer.getCurrentChannel();
        boolean isMhdOfferPurchased = VendingManager.getInstance().isMhdOfferPurchased();
        String mediaAspectRatio = currentChannel.getMediaAspectRatio();
        // HD is marked only for a 16x9 aspect ratio, and the controls stay visible while the
        // player is not playing.
        mControls.setmHdState(isMhdOfferPurchased, "16x9".equals(mediaAspectRatio));
        mControls.setLiveControls(currentChannel, mCurrentProgram);
        mControls.setSeekBarTimer(true);
        mControls.setVisibility(!mPlayer.isPlaying(), true);
    }

    private void updateCurrentProgram() {
        // The lookup runs on the io scheduler and the result arrives on the main thread, where the
        // views are updated.
        EpgData.getInstance().getLatestProgramObservable(mChannel)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Program>() {
                    @Override
                    public void call(Program guide) {
                        // Updates are skipped while no player is bound.
                        if (mPlayer != null) {
                            mCurrentProgram = guide;
                            Analytics.fillContentInfo(mPlayer.getCurrentChannel(), guide);
                            mControls.setLiveControls(mPlayer.getCurrentChannel(), guide);
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        if (mPlayer != null) {
                            // On failure the controls are refreshed with no program, and
                            // mCurrentProgram keeps its previous value.
                            mControls.setLiveControls(mPlayer.getCurrentChannel(), null);
                        }
                    }
                });
    }
}
