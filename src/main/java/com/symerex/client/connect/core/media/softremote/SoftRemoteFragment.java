/*
 * The soft remote bar fragment. Its own flags say whether it is shown, expanded and animating, and
 * its buttons forward every action to the SoftRemote singleton. updateUI posts to the root view
 * and redraws from the fragment's flags and the singleton's state. It can be called from any
 * thread and does nothing once the view is gone. show, hide and setExpanded change the flags first
 * and then let updateUI apply them. postPlayOnDongle loads a session model for a media id and
 * hands it to SoftRemote.playRemotely.
 */
package com.symerex.client.connect.core.media.softremote;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.symerex.client.connect.core.R;
import com.symerex.client.connect.core.log.MobiLog;
import com.symerex.client.connect.core.media.data.PlaybackContext;
import com.symerex.client.connect.core.media.data.PlaybackSessionModel;
import com.symerex.client.connect.core.media.data.PlaylistProvider;
import com.symerex.client.connect.core.util.ControllerManager;
import com.symerex.client.media.constants.MediaConstants;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

/**
 * The soft remote bar at the bottom of the screens: what plays on the TV, play/pause and stop;
 * expanded, also mute and volume. It is added to each screen while a TV device is ready, and
 * shown while a remote session runs.
 */
public class SoftRemoteFragment extends Fragment implements View.OnClickListener {
    public static final String TAG = SoftRemoteFragment.class.getSimpleName();
    private static final long EXPAND_ANIMATION_MS = 250;

    /**
     * Set in onCreateView and cleared in onDestroyView. A null value tells updateUI and
     * setExpanded that no view exists.
     */
    private View mRoot;
    private View mExpandedPanel;
    private TextView mTitle;
    private TextView mSubtitle;
    private TextView mDeviceName;
    private Button mPlayPauseBtn;
    private Button mMuteBtn;
    private Button mExpandBtn;

    /**
     * These flags outlive the view, so the state set while no view exists is applied by the next
     * updateUI.
     */
    private boolean mIsShown;
    private boolean mIsExpanded;
    /**
     * True only while the expand/collapse fade runs; it keeps updateUI from resetting the panel
     * during the fade.
     */
    private boolean mIsMoving;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRoot = inflater.inflate(R.layout.soft_remote_fragment, container, false);
        mExpandedPanel = mRoot.findViewById(R.id.soft_remote_expanded_panel);
        mTitle = (TextView) mRoot.findViewById(R.id.soft_remote_title);
        mSubtitle = (TextView) mRoot.findViewById(R.id.soft_remote_subtitle);
        mDeviceName = (TextView) mRoot.findViewById(R.id.soft_remote_device_name);
        mPlayPauseBtn = (Button) mRoot.findViewById(R.id.soft_remote_btn_playpause);
        mMuteBtn = (Button) mRoot.findViewById(R.id.soft_remote_btn_mute);
        mExpandBtn = (Button) mRoot.findViewById(R.id.soft_remote_btn_expand);
        mPlayPauseBtn.setOnClickListener(this);
        mMuteBtn.setOnClickListener(this);
        mExpandBtn.setOnClickListener(this);
        mRoot.findViewById(R.id.soft_remote_btn_stop).setOnClickListener(this);
        mRoot.findViewById(R.id.soft_remote_btn_vol_up).setOnClickListener(this);
        mRoot.findViewById(R.id.soft_remote_btn_vol_down).setOnClickListener(this);
        return mRoot;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A bar left shown when the session ended in the meantime is hidden on return.
        mIsShown = mIsShown && SoftRemote.getInstance().hasSession();
        updateUI();
    }

    @Override
    public void onDestroyView() {
        // Cleared before super, so runnables already posted see null and skip the detached views.
        mRoot = null;
        super.onDestroyView();
    }

    @Override
    public void onClick(View view) {
        SoftRemote remote = SoftRemote.getInstance();
        int id = view.getId();
        if (id == R.id.soft_remote_btn_playpause) {
            remote.togglePlayPause();
        } else if (id == R.id.soft_remote_btn_stop) {
            remote.stop(null);
        } else if (id == R.id.soft_remote_btn_mute) {
            remote.toggleMute();
        } else if (id == R.id.soft_remote_btn_vol_up) {
            remote.volUpOnDongle();
        } else if (id == R.id.soft_remote_btn_vol_down) {
            remote.volDownOnDongle();
        } else if (id == R.id.soft_remote_btn_expand) {
            setExpanded(!mIsExpanded);
        }
    }

    public boolean isShown() {
        return mIsShown;
    }

    public boolean isExpanded() {
        return mIsExpanded;
    }

    public boolean isMoving() {
        return mIsMoving;
    }

    public void hide() {
        mIsShown = false;
        updateUI();
    }

    public void show(boolean expanded) {
        mIsShown = true;
        mIsExpanded = expanded;
        updateUI();
    }

    public void setExpanded(boolean expanded) {
        // Repeating the current state changes nothing and does not restart the animation.
        if (mIsExpanded == expanded) {
            return;
        }
        mIsExpanded = expanded;
        // The state is still recorded when there is no view or the bar is hidden; it takes effect
        // without animation at the next updateUI.
        if (mRoot == null || !mIsShown) {
            return;
        }
        mIsMoving = true;
        // The panel must be visible while collapsing too. Collapsing fades from 1 to 0, and the
        // end action's updateUI then sets it GONE.
        mExpandedPanel.setVisibility(View.VISIBLE);
        mExpandedPanel.setAlpha(expanded ? 0f : 1f);
        mExpandedPanel.animate().alpha(expanded ? 1f : 0f).setDuration(EXPAND_ANIMATION_MS).withEndAction(new Runnable() {
            @Override
            public void run() {
                mIsMoving = false;
                updateUI();
            }
        });
    }

    /**
     * Shows the session's state on the bar (on the main thread).
     */
    void updateUI() {
        if (mRoot == null) {
            return;
        }
        // Posting to the view puts all view changes on the main thread, whichever thread called
        // updateUI.
        mRoot.post(new Runnable() {
            @Override
            public void run() {
                // Checked again because the view may be destroyed between the post and the run.
                if (mRoot == null) {
                    return;
                }
                SoftRemote remote = SoftRemote.getInstance();
                mRoot.setVisibility(mIsShown ? View.VISIBLE : View.GONE);
                String[] titles = remote.getTitles();
                mTitle.setText(titles[0]);
                mSubtitle.setText(titles[1]);
                String device = ControllerManager.getInstance().getCurrentRouteName();
                // An empty name is shown when no route name is known.
                mDeviceName.setText(getString(R.string.soft_remote_playing_on, device != null ? device : ""));
                mPlayPauseBtn.setText(remote.isPaused() ? R.string.playback_play : R.string.playback_pause);
                mMuteBtn.setText(remote.isMuted() ? R.string.playback_unmute : R.string.playback_mute);
                mExpandBtn.setText(mIsExpanded ? R.string.soft_remote_collapse : R.string.soft_remote_expand);
                // While moving, alpha and visibility are left to the running fade. Afterwards,
                // alpha is reset so a collapsed fade does not leave the panel transparent.
                if (!mIsMoving) {
                    mExpandedPanel.setAlpha(1f);
                    mExpandedPanel.setVisibility(mIsExpanded ? View.VISIBLE : View.GONE);
                }
            }
        });
    }

    /**
     * Plays on the TV what the full-screen player was playing when the device became ready. The
     * intent holds "media_id", "media_type" and, for VOD, "seek_position" (seconds).
     */
    public void postPlayOnDongle(Intent data) {
        // Without an id or a type there is nothing to play, so it returns quietly.
        if (data == null || data.getStringExtra("media_id") == null || data.getStringExtra("media_type") == null) {
            return;
        }
        // valueOf throws IllegalArgumentException when the type string is not a MEDIA_TYPE name.
        final MediaConstants.MEDIA_TYPE mediaType = MediaConstants.MEDIA_TYPE.valueOf(data.getStringExtra("media_type"));
        final String mediaId = data.getStringExtra("media_id");
        final long seekPosition = data.getLongExtra("seek_position", 0L);

        // The session model is loaded on the io scheduler and delivered on the main thread, where
        // playRemotely and its UI changes run. A failure is only logged.
        new PlaylistProvider.Builder(mediaType, mediaId).build().getPlaybackSessionModel()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<PlaybackSessionModel>() {
                    @Override
                    public void call(PlaybackSessionModel sessionModel) {
                        PlaybackContext playbackContext = new PlaybackContext();
                        playbackContext.setRefId(mediaId);
                        playbackContext.setMediaType(mediaType);
                        // Stored for every type, but startRemoteSession uses it only for VOD.
                        playbackContext.setSeekPosition(seekPosition);
                        SoftRemote.getInstance().playRemotely(playbackContext, sessionModel);
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        MobiLog.getLog().w(TAG, "can't play {} on the TV: {}", mediaId, throwable.getMessage());
                    }
                });
    }
}
