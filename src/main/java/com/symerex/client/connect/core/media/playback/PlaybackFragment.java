/*
 * Reads the media type, id and start offset from the hosting activity's intent, fetches and
 * authenticates the playback session off the main thread, then builds a controller and player pair
 * on the main thread and starts playback. One player is current at a time: setPlayer moves
 * mCallback from the old player to the new one and stops the old one. onCreateView must run first,
 * because it sets mActivity, mLayout, the telephony manager and the volume observer that later
 * callbacks use. At end of media the EomView offers replay or the next item, and the next item is
 * authenticated again through playNextVod before it plays.
 */
package com.symerex.client.connect.core.media.playback;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.symerex.client.connect.core.AppManager;
import com.symerex.client.connect.core.R;
import com.symerex.client.connect.core.flow.PathQueryConstants;
import com.symerex.client.connect.core.log.MobiLog;
import com.symerex.client.connect.core.media.AudioSettingsContentObserver;
import com.symerex.client.connect.core.media.MediaUtils;
import com.symerex.client.connect.core.media.PlaybackManager;
import com.symerex.client.connect.core.media.authorization.PlaybackAuthenticator;
import com.symerex.client.connect.core.media.data.PlaybackContext;
import com.symerex.client.connect.core.media.data.PlaybackSessionModel;
import com.symerex.client.connect.core.media.data.PlaylistProvider;
import com.symerex.client.connect.core.media.playback.dailymotion.DailyMotionPlayer;
import com.symerex.client.connect.core.media.playback.ui.DMPlaybackController;
import com.symerex.client.connect.core.media.playback.ui.InterceptableFrameLayout;
import com.symerex.client.connect.core.media.playback.ui.LivePlaybackController;
import com.symerex.client.connect.core.media.playback.ui.PlaybackController;
import com.symerex.client.connect.core.media.playback.ui.VevoPlaybackController;
import com.symerex.client.connect.core.media.playback.ui.VodPlaybackController;
import com.symerex.client.connect.core.ui.alert.ErrorAlert;
import com.symerex.client.guide.Channel;
import com.symerex.client.guide.Program;
import com.symerex.client.media.constants.MediaConstants;
import com.symerex.client.ondemand.OnDemandItem;
import com.symerex.client.ondemand.SeriesItem;

import java.util.List;

import rx.Completable;
import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

/**
 * <p>
 * This Fragment will serve as the reception for initializing the playback data and specifying the
 * player that will be used with it.
 *
 */
public class PlaybackFragment extends Fragment implements
														AudioSettingsContentObserver.IAudioSettingsChangeListener,
														PlaybackController.PlaybackActionListener
{
//----------------------------------Constants-----------------------------------------------------------
    public static final String TAG = PlaybackFragment.class.getSimpleName();

//----------------------------------Members----------------------------------------------------------------
	/**
	 * This is the view where the playback is displayed
	 */
	private InterceptableFrameLayout mLayout;
	
	/**
	 * The controller acts as a player's view, which allows users to control the playback.
	 */
	private PlaybackController mPlaybackController;
	/**
	 * A single callback instance, so setPlayer can detach it from the previous player and attach
	 * it to the new one by identity.
	 */
	private final BasePlayer.StatusCallback mCallback = new FragmentStatusCallback();
	private TelephonyManager mTelephonyManager;

    /**
     * Built in onStart from the parsed type and id; its session observable is the source that
     * verifyAndPlayContent subscribes to.
     */
    private PlaylistProvider mPlaylistProvider;
    private EomView mEomView;
    /**
     * Null until the first session fetch emits; it holds the current item and the index that
     * playNextVod advances.
     */
    private PlaybackSessionModel mPlaybackSessionModel;
    private Activity mActivity;
    /**
     * Created on first use by updatePlaybackContext and refilled for each item that is
     * authenticated.
     */
    private PlaybackContext mPlaybackContext;
    /**
     * Taken from the intent query; startPlayback only creates a player for VOD or LIVE.
     */
    private MediaConstants.MEDIA_TYPE mMediaType;
    private String mID;
    /**
     * Start offset passed to the player's startPlayback; 0 when the intent has no seek parameter,
     * and set to 0 again when the end-of-media view asks for a replay.
     */
    private long mSeekPosition = 0L;
    /**
     * Registered in onResume and unregistered in onPause, so volume and mute changes reach
     * onAudioChanged only while the fragment is resumed.
     */
    private AudioSettingsContentObserver mSettingsContentObserver;

    /**
     * The player currently in use; its status callbacks are delivered to {@link #mCallback}.
     */
    private BasePlayer mPlayer;

    /**
     * The pending fetch and authentication started in onStart.
     */
    private Subscription mVerifySubscription;

//------------------------------------Initialization--------------------------------------------------------
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated without attaching, since the fragment framework adds the returned view to the
        // container itself.
        mLayout = (InterceptableFrameLayout) inflater.inflate(getLayoutResourceId(),
				container, false);
        // Cached here and used by onStart, the Rx callbacks and the listeners.
        mActivity = getActivity();
        // Must follow the inflation, because it looks the end-of-media view up inside mLayout.
        initEomView();

        // The observer reports changes back to this fragment, which implements its listener and
        // forwards them to the controller.
        mSettingsContentObserver = new AudioSettingsContentObserver(mActivity.getApplicationContext(), new Handler(), PlaybackFragment.this);
        mTelephonyManager = (TelephonyManager) mActivity.getSystemService(Context.TELEPHONY_SERVICE);

		return mLayout;
	}

//------------------------------------Rendering--------------------------------------------------------
    protected int getLayoutResourceId() {
        // Subclasses may override this, but the layout must still be an InterceptableFrameLayout
        // that contains the playback_video_view and eom_view ids, or the casts fail.
        return R.layout.fragment_playback;
    }

    private View findViewById(int id) {
        // Searches only the inflated layout, so it works only after onCreateView has set mLayout.
        return mLayout.findViewById(id);
    }

//------------------------------------Lifecycle--------------------------------------------------------
	@Override
	public void onStart() {
		super.onStart();

        MobiLog.getLog().d(TAG, "Fragment onStart()");

        // Type and id keep any earlier values when their parameters are absent, while the seek
        // offset falls back to 0.
        parseURI();

        // A play link (PathHelper.getPlayVODNews: /play/vod/.../<id>) names only the item. The
        // PlaybackManager checks it and opens the player for it in place of this one.
        Uri link = mActivity.getIntent().getData();
        // Taken only when the intent has no media type query, so a link that carries one goes
        // through normal playback; for example a path of the play-vod prefix followed by /12345 is
        // handed on as VOD item 12345.
        if (mMediaType == null && link != null && link.getPath() != null
                && link.getPath().startsWith(getString(R.string.path_play_vod) + "/")) {
            PlaybackManager.getInstance().play(mActivity, MediaConstants.MEDIA_TYPE.VOD, link.getLastPathSegment());
            // Returning here skips building the provider, so no fetch or authentication runs in
            // this fragment.
            return;
        }

        // The type and id must already be parsed, because the provider is built from them.
        mPlaylistProvider = new PlaylistProvider.Builder(mMediaType, mID).build();

        // this one will fetch the detail and authenticate and then we will start the playback using onComplete()
        verifyAndPlayContent();
	}

	@Override
	public void onResume() {
		super.onResume();
        MobiLog.getLog().d(TAG, "Fragment onResume()");

		// Register the phone state listener for call events
		mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
		
		// Resume the controller only when no call is active
		if( mTelephonyManager.getCallState() == TelephonyManager.CALL_STATE_IDLE ){
			// Null until startPlayback has run after the first successful authentication.
			if( mPlaybackController != null )
				mPlaybackController.onResume();
		}

		// register content observer for volume changes
		AppManager.getContext().getContentResolver().registerContentObserver(Settings.System.CONTENT_URI, true, mSettingsContentObserver);
	}

	@Override
	public void onPause() {
		super.onPause();
		
		// Stops call-state callbacks, so a call that ends while the fragment is paused does not
		// trigger resumePlayback.
		mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);

        MobiLog.getLog().d(TAG, "Fragment onPause()");

		if( mPlaybackController != null )
			mPlaybackController.onPause();

		// unregister content observer for volume changes
		AppManager.getContext().getContentResolver().unregisterContentObserver(mSettingsContentObserver);
	}
	
	@Override
	public void onStop() {
		// Cancelling drops a pending fetch or authentication, so startPlayback is not reached on a
		// stopped fragment; the next onStart subscribes again.
		if (mVerifySubscription != null) {
			mVerifySubscription.unsubscribe();
			mVerifySubscription = null;
		}
		super.onStop();
	}

	@Override
	public void onDestroy(){
        // The player is stopped only here and not in onStop, so it survives while the fragment is
        // merely stopped.
        MobiLog.getLog().d(TAG, "Fragment OnDestroy");
		
		// Stop streaming if available
		if( mPlayer != null )
			mPlayer.stopPlayback();
		super.onDestroy();
	}

//----------------------------------Core Logic-----------------------------------------------------
	private void parseURI() {
        Uri pathData = mActivity.getIntent().getData();

        if (pathData != null) {
            String mediaTypeString = pathData.getQueryParameter(PathQueryConstants.MEDIA_TYPE);
            if (mediaTypeString != null) {
                // valueOf needs the exact enum constant name, such as VOD or LIVE.
                mMediaType = MediaConstants.MEDIA_TYPE.valueOf(mediaTypeString);
            }

            String mediaId = pathData.getQueryParameter(PathQueryConstants.ID);
            if (mediaId != null) {
                mID = mediaId;
            }

            String seekPosition = pathData.getQueryParameter(PathQueryConstants.SEEK_POSITION);
            if (seekPosition != null) {
                // Parsed as a decimal long, so a value of 90000 becomes 90000L.
                mSeekPosition = Long.valueOf(seekPosition);
            } else {
                mSeekPosition = 0L;
            }
        }
    }

    private void verifyAndPlayContent() {

        if (mPlaylistProvider != null) {
            // The session fetch and the authenticator's Completable run in a chain on the I/O
            // scheduler; only when both complete does startPlayback run on the main thread, and an
            // error from either step shows the media alert. The subscription is kept so onStop can
            // cancel it.
            mVerifySubscription = Completable.fromObservable(
                    mPlaylistProvider.getPlaybackSessionModel()
                            .flatMap(new Func1<PlaybackSessionModel, Observable<Boolean>>() {
                                @Override
                                public Observable<Boolean> call(PlaybackSessionModel playbackContext) {
                                    // Stored before authentication, so updatePlaybackContext and
                                    // the later startPlayback read this session.
                                    mPlaybackSessionModel = playbackContext;
                                    updatePlaybackContext();
                                    return new PlaybackAuthenticator().getAuthenticationCompletable(mActivity, mPlaybackSessionModel, true).toObservable();
                                }
                            })
            )
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                    new Action0() {
                        @Override
                        public void call() {
                            MobiLog.getLog().d(TAG, "Authentication Complete!");
                            // Runs on the main thread because of observeOn, which matters since it
                            // creates controllers and player views.
                            startPlayback();
                        }
                    },
                    new Action1<Throwable>() {
                        @Override
                        public void call(Throwable throwable) {
                            MobiLog.getLog().e(TAG, "Can't play content, error fetching details and authentication status");
                            MediaUtils.showMediaAlert(mActivity, null, throwable);
                        }
                    }
            );
        }
    }

    /**
     * For media types other than VOD and LIVE no player is started, but the item is still reported
     * to the manager.
     */
    private void startPlayback() {
        if (mMediaType == MediaConstants.MEDIA_TYPE.VOD) {
            playVod();
        } else if (mMediaType == MediaConstants.MEDIA_TYPE.LIVE) {
            playLive();
        }

        // Reported after the player has started, with the offset that was used.
        PlaybackManager.getInstance().setMediaPlaybackItem(mMediaType, mID, mSeekPosition);
    }

    private void playVod() {
        // Assumes the session's current item carries VOD data.
        OnDemandItem onDemandItem = (OnDemandItem)mPlaybackSessionModel.getCurrentPlayingItem().getVodData();

        VodPlaybackController controller;
        MobiVodPlayer player;

        // The media class picks the pair: the VEVO constant's string is matched exactly,
        // dailymotion is matched ignoring case, and anything else gets the generic VOD player plus
        // a controller that is given the current series item. This mirrors
        // PlayerFactory.createVodPlayer.
        if (MediaConstants.MEDIA_CLASS.VEVO.toString().equals(onDemandItem.getData().media_class)) {
            controller = new VevoPlaybackController(mActivity, mLayout);
            player = new VevoPlayer(mActivity, (ViewGroup) mLayout.findViewById(R.id.playback_video_view), onDemandItem);
        } else if ("dailymotion".equalsIgnoreCase(onDemandItem.getData().media_class)) {
            controller = new DMPlaybackController(mActivity, mLayout);
            player = new DailyMotionPlayer(mActivity, (ViewGroup) mLayout.findViewById(R.id.playback_video_view), onDemandItem);
        } else {
            controller = new VodPlaybackController(mActivity, mLayout, mPlaybackSessionModel.getCurrentPlayingSeriesItem());
            player = new MobiVodPlayer(mActivity, (ViewGroup) mLayout.findViewById(R.id.playback_video_view), onDemandItem);
        }

        // The controller is wired to the player and to this fragment, so its actions reach
        // onSkipToNext, hasNextVod and onCloseButtonSelected.
        controller.setPlayer(player);
        mPlaybackController = controller;
        mPlaybackController.setPlaybackActionListener(this);

        // The new player is started first; setPlayer then detaches mCallback from the previous
        // player, stops that player and registers mCallback on the new one.
        player.startPlayback(mSeekPosition);
        setPlayer(player);
    }

    private void playLive() {
        // Live playback reads channel data from the current item and the program from the session.
        Channel channelItem = mPlaybackSessionModel.getCurrentPlayingItem().getChannelData();
        Program programItem = mPlaybackSessionModel.getPlayingProgramItem();

        LivePlaybackController controller = new LivePlaybackController(mActivity, mLayout, channelItem, programItem);
        MobiLivePlayer player = new MobiLivePlayer(mActivity, (ViewGroup) mLayout.findViewById(R.id.playback_video_view), channelItem, programItem);

        controller.setPlayer(player);
        mPlaybackController = controller;
        mPlaybackController.setPlaybackActionListener(this);

        // Same order as playVod: start, then swap in through setPlayer.
        player.startPlayback(mSeekPosition);
        setPlayer(player);
    }

    /**
     * mCallback is always detached from the previous player, but that player is stopped only when
     * a different non-null player replaces it. Passing the same player just re-adds the callback,
     * and passing null detaches it while leaving mPlayer unchanged.
     */
    private void setPlayer(BasePlayer player) {
        if (mPlayer != null) {
            mPlayer.removePlaybackListener(mCallback);
            if (player != null && player != mPlayer) {
                mPlayer.stopPlayback();
            }
        }

        if (player != null) {
            mPlayer = player;
            mPlayer.addPlaybackListener(mCallback);
        }
    }

//----------------------------------Listeners-----------------------------------------------------
    private class FragmentStatusCallback extends SimpleStatusCallback{

        /**
         * The end-of-media view needs the session that was in use when this item finished.
         */
        @Override
        public void onEndOfMedia() {
            // The view is shown the series, the finished item and the next item; a clip has no
            // series and the last item no next one, and those are passed as null.
            mEomView.show(mPlaybackSessionModel.getCurrentPlayingSeries() != null ? (SeriesItem) mPlaybackSessionModel.getCurrentPlayingSeries().getVodData() : null,
                    (OnDemandItem) mPlaybackSessionModel.getCurrentPlayingItem().getVodData(),
                    mPlaybackSessionModel.getNextVod() != null ? (OnDemandItem) mPlaybackSessionModel.getNextVod().getVodData() : null);
        }

        @Override
        public void onError(ErrorAlert.Builder errorBuilder) {
            // Ignored once the fragment is detached; otherwise the alert is made non-cancelable
            // and then queued.
            if(!isDetached() && errorBuilder != null) {
                errorBuilder.isCancelable(false).queue();
            }
        }
    }

    /**
     * This listener will detect when the call is in pause/resume states and update the state of
     * the player.
     */
    private final PhoneStateListener mPhoneStateListener = new PhoneStateListener() {
        // Last state seen, starting at idle, so repeated reports of the same state, including an
        // initial idle, do nothing.
        private int mPhoneState = TelephonyManager.CALL_STATE_IDLE;

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            if(mPhoneState == state)
                return;

            mPhoneState = state;

            switch (state) {
                case TelephonyManager.CALL_STATE_IDLE:
                    // Resumes only if the media has not finished, so a call that ends after end of
                    // media does not restart it.
                    if (mPlayer != null && !mPlayer.isMediaCompleted())
                        mPlayer.resumePlayback();
                    break;

                // A call in progress and a ringing phone both pause the player.
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    if (mPlayer != null)
                        mPlayer.pausePlayback();
                    break;

                case TelephonyManager.CALL_STATE_RINGING:
                    if (mPlayer != null)
                        mPlayer.pausePlayback();
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public void onAudioChanged(boolean is_mute) {
        // Mute changes are dropped until a controller exists.
        if( mPlaybackController != null )
            mPlaybackController.onAudioChanged(is_mute);
    }

    private void initEomView(){
        // The cast requires the layout to contain an EomView with this id.
        mEomView = (EomView) findViewById(R.id.eom_view);

        mEomView.setEomListener(new EomView.EomListener() {
            @Override
            public SeriesItem getSeriesItem() {
                // Reads the series of the current session at the time the view asks.
                return (SeriesItem) mPlaybackSessionModel.getCurrentPlayingSeries().getVodData();
            }

            @Override
            public void play(OnDemandItem playOnDemandItem) {
                // A non-null item is taken as a request for the next item, which advances the
                // session index; null replays the current VOD from offset 0.
                if (playOnDemandItem != null) {
                    playNextVod();
                } else {
                    mSeekPosition = 0L;
                    // playVod builds a new controller and player, and setPlayer stops the finished
                    // player.
                    playVod();
                }
            }
        });
    }

    @Override
    public void onSkipToNext() {
        playNextVod();
    }

    @Override
    public boolean hasNextVod() {
        // Delegated to the session, whose index playNextVod advances.
        return mPlaybackSessionModel.hasNextVod();
    }

    @Override
    public void onCloseButtonSelected() {
        // Leaves through the activity's back handling rather than finishing it directly.
        mActivity.onBackPressed();
    }

    private void playNextVod() {
        // When there is no next item, updateIndexToNextVod returns false and nothing happens.
        // Otherwise the session, already pointing at the next item, is authenticated on the I/O
        // scheduler, and startPlayback then runs on the main thread with the unchanged mMediaType.
        if (mPlaybackSessionModel.updateIndexToNextVod()) {
            Completable.fromObservable(
                    Observable.just(mPlaybackSessionModel)
                            .flatMap(new Func1<PlaybackSessionModel, Observable<Void>>() {
                                @Override
                                public Observable<Void> call(PlaybackSessionModel playbackSessionModel) {
                                    // Reassigns the same model that was emitted, then refreshes
                                    // the context for the new current item.
                                    mPlaybackSessionModel = playbackSessionModel;
                                    updatePlaybackContext();
                                    return new PlaybackAuthenticator().getAuthenticationCompletable(mActivity, mPlaybackSessionModel,true).toObservable();
                                }
                            })
            )
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                    new Action0() {
                        @Override
                        public void call() {
                            startPlayback();
                        }
                    },
                    new Action1<Throwable>() {
                        @Override
                        public void call(Throwable throwable) {
                            MobiLog.getLog().w(TAG, "Can't play content, error fetching details and authentication status");
                            MediaUtils.showMediaAlert(mActivity, null, throwable);
                        }
                    }
            );
        }
    }

 ////////////////////////////
//       Remote Scenarios    //

    public List<String> getSkuIds(){
        return null;
    }

    @Override
    public void sendPlaybackToRemote(){
        // Hands the id, the type and, for VOD only, the player's current media time back to the
        // calling activity as its result, then finishes the activity.
        Intent resultIntent = new Intent();
        resultIntent.putExtra("media_id", mID);
        resultIntent.putExtra("media_type", mMediaType.toString());

        if (mMediaType == MediaConstants.MEDIA_TYPE.VOD) {
            resultIntent.putExtra("seek_position", mPlayer.getMediaTime());
        }

        getActivity().setResult(39322, resultIntent);

        getActivity().finish();
    }

    private void updatePlaybackContext() {
        // Created on first use and reused for every later item.
        if (mPlaybackContext == null) {
            mPlaybackContext = new PlaybackContext();
        }

        mPlaybackContext.setRefId(mPlaybackSessionModel.getRefId());
        mPlaybackContext.setMediaType(mPlaybackSessionModel.getMediaType());
        // Reads the media type set on the line above, so that order matters; live media gets a
        // duration of 0, and other types get the current item's duration.
        mPlaybackContext.setDuration(mPlaybackContext.getMediaType() == MediaConstants.MEDIA_TYPE.LIVE ? 0 : mPlaybackSessionModel.getCurrentPlayingItem().getDuration());
    }
}
