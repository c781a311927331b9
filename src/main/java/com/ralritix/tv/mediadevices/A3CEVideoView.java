/*
 * Plays a URI on a SurfaceView through MediaPlayer, keeping the state it has reached apart from
 * the state the caller asked for. setVideoURI and surfaceCreated both lead to openVideo, which
 * needs a URI and a surface; prepareAsync then fires mPreparedListener, and that listener starts
 * playback if start() was called earlier. The surface callbacks decide whether to release the
 * player or only reattach it, based on mVisibility. The info getters and setters read ATV/DTV
 * sources through parcel parameters; other sources are read from cached Metadata and repacked in
 * the A3CEMediaInfo entry layout.
 */
package com.ralritix.tv.mediadevices;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnA3CEMediaInfoListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.media.MediaPlayer.OnVideoStartedListener;
import android.media.Metadata;
import android.net.Uri;
import android.os.Parcel;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

public class A3CEVideoView extends SurfaceView {
	private String TAG = "A3CEVideoView";
	
    // settable by the client
    private Uri mUri;
    /**
     * Applied to both channels on each start() and by setVolume; kept between MIN_VOLUME and
     * MAX_VOLUME.
     */
    private float mVolume;
    /**
     * Sent to the player as PARA_ID_SET_VIDEO_VISIBILITY; when it equals 1, destroying the surface
     * releases the player instead of marking it for reattachment.
     */
    private int mVisibility;
    public static final float MAX_VOLUME = 1.0f;
    public static final float MIN_VOLUME = 0.0f;

    public static final int kAtvMediaInfo = 1;
    public static final int kDtvMediaInfo = 2;
    public static final int kSCMMediaInfo = 3;

    /**
     * Parameter IDs passed to MediaPlayer.setParameter and getParcelParameter.
     */
    private static final int PARA_ID_SET_VIDEO_VISIBILITY = 12288;
    private static final int PARA_ID_GET_VIDEO_VISIBILITY = 12289;
    private static final int PARA_ID_GET_VIDEO_INFO = 12291;
    private static final int PARA_ID_SET_VIDEO_INFO = 12290;
    private static final int PARA_ID_GET_AUDIO_INFO = 12293;
    private static final int PARA_ID_SET_AUDIO_INFO = 12292;
    private static final int PARA_ID_GET_CHANNEL_INFO = 12295;
    private static final int PARA_ID_SET_CHANNEL_INFO = 12294;
    
    // all possible internal states
	private static final int STATE_ERROR = -1;
    private static final int STATE_IDLE = 0;
    private static final int STATE_PREPARING = 1;
    private static final int STATE_PREPARED = 2;
    private static final int STATE_PLAYING = 3;
    private static final int STATE_PAUSED = 4;
    private static final int STATE_PLAYBACK_COMPLETED = 5;

    // mCurrentState is a A3CEVideoView object's current state.
    // mTargetState is the state that a method caller intends to reach.
    // For instance, regardless the A3CEVideoView object's current state,
    // start() call would have mTargetState = STATE_PLAYING.
    private int mCurrentState = STATE_IDLE;
    private int mTargetState  = STATE_IDLE;

    /**
     * Taken from the player in onPrepared; used by onMeasure for the aspect ratio and by
     * surfaceChanged to decide whether to start.
     */
    private int mVideoWidth;
    private int mVideoHeight;
    private int mSurfaceWidth;
	private int mSurfaceHeight;
	
    private SurfaceHolder mSurfaceHolder = null;
    private MediaPlayer mMediaPlayer = null;
    /**
     * Cached metadata for sources that are not ATV/DTV; it is fetched once and cleared when the
     * player is released or stopped.
     */
    private Metadata mMetadata = null;
    
    // Surface handing state: true-surface changed/destroyed, need to refresh the Surface 
	private boolean mVisibilityhandling = false;
	
    private OnPreparedListener mOnPreparedListener;
	private OnErrorListener mOnErrorListener;
	private OnVideoStartedListener mOnVideoStartedListener;
    private OnA3CEMediaInfoListener mOnA3CEMediaInfoListener;
    
	OnPreparedListener mPreparedListener = new MediaPlayer.OnPreparedListener() {
			public void onPrepared(MediaPlayer mp) {
				// The state is set before the client callback, so a client that calls start() from
				// onPrepared is already in a playback state.
				mCurrentState = STATE_PREPARED;
				if (mOnPreparedListener != null) {
					mOnPreparedListener.onPrepared(mMediaPlayer);
				}
				
				mVideoWidth = mp.getVideoWidth();
				mVideoHeight = mp.getVideoHeight();

				// Completes a start() that was requested while the player was still preparing.
				if (mTargetState == STATE_PLAYING) {
					start();
				}
			}	
		};
	
    private OnErrorListener mErrorListener = new MediaPlayer.OnErrorListener() {
			public boolean onError(MediaPlayer mp, int framework_err, int impl_err) {
                // Both states go to ERROR, so start() does nothing until a new openVideo succeeds.
                mCurrentState = STATE_ERROR;
				mTargetState = STATE_ERROR;
				
				if (mOnErrorListener != null) {
					if (mOnErrorListener.onError(mMediaPlayer, framework_err, impl_err)) {
						// The result is true whatever the client listener returns, so the player
						// treats every error as handled.
						return true;
					}
				}
				
				return true;
			}
		};
	
	private OnVideoStartedListener mVideoStartedListener = new OnVideoStartedListener() {
		public void onVideoStarted(MediaPlayer mp) {
			if (mOnVideoStartedListener != null) {
				mOnVideoStartedListener.onVideoStarted(mp);
			}
		}
	};
	
	private OnA3CEMediaInfoListener mA3CEMediaInfoListener = new OnA3CEMediaInfoListener() {
		public boolean onA3CEMediaInfo(MediaPlayer mp, int kind, Parcel data) {
			if (mOnA3CEMediaInfoListener != null) {
				return mOnA3CEMediaInfoListener.onA3CEMediaInfo(mp, kind, data);
			}
			// With no client listener the info is reported as handled.
			return true;
		}
	};

    SurfaceHolder.Callback mSHCallback = new SurfaceHolder.Callback()
    {
        public void surfaceChanged(SurfaceHolder holder, int format,
                                   int w, int h)
        {
        	mSurfaceWidth = w;
			mSurfaceHeight = h;
			boolean isValidState = (mTargetState == STATE_PLAYING);
			// Requires an exact match, e.g. a 720x576 video on a 1280x720 surface does not start
			// from here.
			boolean hasValidSize = (mVideoWidth == w && mVideoHeight == h);
			if (mMediaPlayer != null && isValidState && hasValidSize) {
				start();
			}
        }

        public void surfaceCreated(SurfaceHolder holder)
        {
        	mSurfaceHolder = holder;
			// A new surface opens the video unless an earlier surfaceDestroyed kept the player
			// alive for reattachment.
			if(mVisibilityhandling == false)
			{
				openVideo();
			}
			else
			{
				//the surface has been destoryed, need to refresh
				mVisibilityhandling = false;
				if(mMediaPlayer != null)
				{
					try 
					{
						synchronized(this){
							// The existing player is pointed at the new surface, and its position
							// and state are kept.
							mMediaPlayer.setDisplay(mSurfaceHolder);
						}
						
					} 
					catch (IllegalArgumentException ex) 
					{	
						Log.w(TAG, "mVisibilityhandling: true, Unable to open content: " + mUri, ex);
						mCurrentState = STATE_ERROR;
						mTargetState = STATE_ERROR;
						mErrorListener.onError(mMediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
					} 				
				}
				else
				{
					//the mediaplayer has been released, need to reopen
					openVideo();
				}
			}
        }

        public void surfaceDestroyed(SurfaceHolder holder)
        {
            // after we return from this we can't use the surface any more
        	mSurfaceHolder = null;
			// At visibility 1 the player is released and the target is cleared; any other value
			// keeps the player so that surfaceCreated can reattach it.
			if(mVisibility == 1)
			{
				release(true);
			}
			else
			{
				mVisibilityhandling = true;	
			}
        }
    };
    
    public A3CEVideoView(Context context) {
        super(context);
        initA3CEVideoView();
    }

    public A3CEVideoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        initA3CEVideoView();
    }

    public A3CEVideoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initA3CEVideoView();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Starts from the video size, limited by the measure specs, then shrinks one side to keep
        // the aspect ratio: a 720x576 video in 1280x720 gives 720*720 < 1280*576, so the width
        // becomes 720*720/576 = 900.
        int width = getDefaultSize(mVideoWidth, widthMeasureSpec);
        int height = getDefaultSize(mVideoHeight, heightMeasureSpec);
        if (mVideoWidth > 0 && mVideoHeight > 0) {

            if ( mVideoWidth * height  > width * mVideoHeight ) 
            {
                // image too tall, correcting
                height = width * mVideoHeight / mVideoWidth;
            } 
            else if ( mVideoWidth * height  < width * mVideoHeight )
            {
                // image too wide, correcting
                width = height * mVideoWidth / mVideoHeight;
            } 
        }
        setMeasuredDimension(width, height);
    }

    private void initA3CEVideoView() {
        mVideoWidth = 0;
        mVideoHeight = 0;
        // Surface lifecycle events drive openVideo and release through mSHCallback.
        getHolder().addCallback(mSHCallback);
        getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        setFocusable(true);
        setFocusableInTouchMode(true);
        requestFocus();
        mCurrentState = STATE_IDLE;
        mTargetState  = STATE_IDLE;
        mVolume       = MAX_VOLUME;
        mVisibility = 1;
    }

    public void setVideoURI(Uri uri) {
        // Opens right away if a surface already exists; otherwise surfaceCreated opens it later.
        mUri = uri;
        openVideo();
        requestLayout();
        invalidate();
    }

	/**
	 * Unlike release(false), this clears the target state, so a later prepare or surface change
	 * does not restart playback.
	 */
	public void stopPlayback() {
        synchronized(this) {
            if (mMediaPlayer != null) {
            	mMediaPlayer.stop();
	            mMediaPlayer.release();
		        mMediaPlayer = null;
		        mMetadata = null;
		        mCurrentState = STATE_IDLE;
		        mTargetState = STATE_IDLE;
	        }
        }
    }
    
    private void openVideo() {
        // Returns without effect until both a URI and a surface are present, and both setVideoURI
        // and surfaceCreated retry.
        if (mUri == null || mSurfaceHolder == null) {
            // not ready for playback just yet, will try again later
            return;
        }
        // Tell the music playback service to pause
        Intent i = new Intent("com.android.music.musicservicecommand");
        i.putExtra("command", "pause");
        mContext.sendBroadcast(i);

        // we shouldn't clear the target state, because somebody might have
        // called start() previously
        release(false);
        try {
        	synchronized(this){
            mMediaPlayer = new MediaPlayer();
            mMediaPlayer.setOnPreparedListener(mPreparedListener);
			mMediaPlayer.setOnErrorListener(mErrorListener);
			mMediaPlayer.setOnVideoStartedListener(mVideoStartedListener);
			mMediaPlayer.setOnA3CEMediaInfoListener(mA3CEMediaInfoListener);
			mMediaPlayer.setDataSource(mContext, mUri,null);
            mMediaPlayer.setDisplay(mSurfaceHolder);
            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mMediaPlayer.setScreenOnWhilePlaying(true);
            // Preparing is asynchronous, so the player reaches STATE_PREPARED only when
            // mPreparedListener runs.
            mMediaPlayer.prepareAsync();
        	}
            // wait for the onprepared callback to set the mCurrentState
			mCurrentState = STATE_PREPARING;
			
        } 
        catch (IOException ex) 
        {	
        	Log.w(TAG, "Unable to open content: " + mUri, ex);
			mCurrentState = STATE_ERROR;
			mTargetState = STATE_ERROR;
			mErrorListener.onError(mMediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        } 
        catch (IllegalArgumentException ex) 
        {
            Log.w(TAG, "Unable to open content: " + mUri, ex);
			mCurrentState = STATE_ERROR;
			mTargetState = STATE_ERROR;
			mErrorListener.onError(mMediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    /**
     * Register a callback to be invoked when the media file
     * is loaded and ready to go.
     *
     * @param l The callback that will be run
     */
    public void setOnPreparedListener(OnPreparedListener l)
    {
        mOnPreparedListener = l;
    }

    public void setOnErrorListener(OnErrorListener l)
    {
        mOnErrorListener = l;
    }

    public void setOnVideoStartedListener(OnVideoStartedListener l)
    {
        mOnVideoStartedListener = l;
    }

    public void setOnA3CEMediaInfoListener(OnA3CEMediaInfoListener l)
    {
        mOnA3CEMediaInfoListener = l;
    }
    
    /**
     * Passing false keeps mTargetState, so a pending start() still runs after the video is
     * reopened.
     */
    private void release(boolean cleartargetstate) 
    {
        synchronized(this){
	        if (mMediaPlayer != null) 
	        {
	            // The player is reset before release; the cached metadata goes with it because it
	            // described that player.
	            mMediaPlayer.reset();
	            mMediaPlayer.release();
	            mMediaPlayer = null;
	            mMetadata = null;
	            mCurrentState = STATE_IDLE;
	            if (cleartargetstate) 
	            {
	                mTargetState  = STATE_IDLE;
	            }
	        }
        }
    }

    public void start() 
    {
        // Before preparation finishes, this only records the target, and mPreparedListener calls
        // start() again later.
        if (isInPlaybackState()) 
        {
        	synchronized(this){
	            mMediaPlayer.start();
				// Volume and visibility are applied again on each start, so values set while no
				// player was ready take effect here.
				mMediaPlayer.setVolume(mVolume, mVolume);
				mMediaPlayer.setParameter(PARA_ID_SET_VIDEO_VISIBILITY, mVisibility);
	            mCurrentState = STATE_PLAYING;
        	}
        }
        mTargetState = STATE_PLAYING;
    }

    public boolean isPlaying() 
    {
        synchronized(this){
            return isInPlaybackState() && mMediaPlayer.isPlaying();
        }
    }
    
    /**
     * True in PREPARED, PLAYING, PAUSED or PLAYBACK_COMPLETED while a player exists.
     */
    private boolean isInPlaybackState() 
    {
        return (mMediaPlayer != null &&
                mCurrentState != STATE_ERROR &&
                mCurrentState != STATE_IDLE &&
                mCurrentState != STATE_PREPARING);
    }
	//----------------------------------------------------------------------
	// Volume and Visibility
	//----------------------------------------------------------------------
    /**
     * Set the playback volume.
     *
     * @param range: 0...1
     */	
	public void setVolume(float  value){
        // Both bounds are inclusive; the value is stored even without a player and is applied on
        // the next start().
        if (value < MIN_VOLUME || value > MAX_VOLUME) {
        	throw new IllegalArgumentException("Invalid volume value. " + value);
        }
        mVolume = value;
		if ((mCurrentState == STATE_PREPARED) || (mCurrentState == STATE_PLAYING) || (mCurrentState == STATE_PAUSED)) {
			synchronized (this) {
				if (mMediaPlayer != null) {
					mMediaPlayer.setVolume(mVolume, mVolume);
				}
			}
		}
        return ;
	}
    /**
     * Set VideoVisibility .
     *
     * @param video visibility
     *
     * @return true for success, false for failure
     */
	public boolean setVideoVisibility(int visibility) {
        boolean ret = false;
		mVisibility = visibility;
		// Outside PREPARED, PLAYING and PAUSED the value is only stored, and true is returned;
		// start() sends it later.
		if ((mCurrentState != STATE_PREPARED) && (mCurrentState != STATE_PLAYING) && (mCurrentState != STATE_PAUSED)) {
			ret = true;
		} else {
			synchronized (this) {
				if (mMediaPlayer != null) {
					// Returns the player's result, or false if there is no player.
					ret = mMediaPlayer.setParameter(PARA_ID_SET_VIDEO_VISIBILITY, mVisibility);
				}
			}
		}
		return ret;
	}

	//----------------------------------------------------------------------
	// Info Related Methods
	//----------------------------------------------------------------------

    public VideoInfo getVideoInfo()
    {    
    	VideoInfo info = null;
    	
    	//1.Verify whether playing state
    	if(isPlaying() == false)
    		return null;

		// ATV/DTV sources are queried from the player each time; other sources build the info from
		// cached metadata.
		if (!isChangeableSource()) {
			// Fetched only once per player; release and stopPlayback reset the cache.
			if (mMetadata == null) {  // no need to refresh, since video source file
				synchronized (this) {
					mMetadata = mMediaPlayer.getMetadata(false, false);
				}
			}
			
			if (mMetadata == null) {
				return null;
			}
			// A source type of 0 makes getAtvDtvVideoInfo return null.
			int sourceType = MediaSourceTypes.getSourceType(mUri);
			info = getAtvDtvVideoInfo(mMetadata, sourceType);
		} else {
			Parcel parcel;
			synchronized (this) {
				parcel = mMediaPlayer.getParcelParameter(PARA_ID_GET_VIDEO_INFO);
			}
			
			info = new VideoInfo(mUri, parcel);
		}		
    	return info;
    }
    
    public boolean setVideoInfo(VideoInfo info)
    {
    	boolean ret = false;
		// Only ATV/DTV sources accept settings, and only while playing; in every other case this
		// returns false.
		if (isChangeableSource()) {
			if (isPlaying() == true) {
				Parcel parcel = info.getParcel();
				
				synchronized (this) {
					ret = mMediaPlayer.setParameter(PARA_ID_SET_VIDEO_INFO, parcel);
				}
			}
		}
		return ret;      	
    }
    
    public AudioInfo getAudioInfo()
    {	
    	AudioInfo info = null;
    	
    	//1.Verify whether playing state
    	if(isPlaying() == false)
    		return null;
    	
		if (!isChangeableSource()) {
			if (mMetadata == null) { // no need to refresh, since video source file
				synchronized (this) {
					mMetadata = mMediaPlayer.getMetadata(false, false);
				}
			}
			
			if (mMetadata == null) {
				return null;
			}
			int sourceType = MediaSourceTypes.getSourceType(mUri);
			info = getAtvDtvAudioInfo(mMetadata, sourceType);
		} else {
			Parcel parcel;
			synchronized (this) {
				parcel = mMediaPlayer.getParcelParameter(PARA_ID_GET_AUDIO_INFO);
			}
			
			info = new AudioInfo(mUri, parcel);
		}
		
    	return info;
    }
    
    public boolean setAudioInfo(AudioInfo info)
    {
    	boolean ret = false;
		// Same rules as setVideoInfo: ATV/DTV only, while playing, otherwise false.
		if (isChangeableSource()) {
			if (isPlaying() == true) {
				Parcel parcel = info.getParcel();
				
				synchronized (this) {
					ret =  mMediaPlayer.setParameter(PARA_ID_SET_AUDIO_INFO, parcel);
				}
			}
		}
		return ret;		
    }
       
    public ChannelInfo getChannelInfo()
    {	
    	ChannelInfo info = null;
    	
		// Returns null for sources that are not ATV/DTV and when nothing is playing.
		if (isChangeableSource() && isPlaying()) {
			Parcel parcel;
			synchronized (this) {
				parcel = mMediaPlayer.getParcelParameter(PARA_ID_GET_CHANNEL_INFO);
			}
			
			info = new ChannelInfo(mUri, parcel);
		}
		
		return info;		
    }
    
    public boolean setChannelInfo(ChannelInfo info)
    {
    	boolean ret = false;
    	// Returns false unless the source is ATV/DTV and playback is active.
    	if (isChangeableSource() && isPlaying()) {
			Parcel parcel = info.getParcel();
			
			synchronized (this) {
				ret = mMediaPlayer.setParameter(PARA_ID_SET_CHANNEL_INFO, parcel);
			}
		}
		
		return ret;
    }
    
	private boolean isChangeableSource() {
		// Decides whether info comes from player parcel parameters or from Metadata.
		return MediaUriUtils.isATVUri(mUri) || MediaUriUtils.isDTVUri(mUri);
	}
    
	//----------------------------------------------------------------------	
	// Video and Audio source parsing related
	//----------------------------------------------------------------------
	private VideoInfo getAtvDtvVideoInfo(Metadata metadata, int sourceType)
	{
		java.lang.String metastring = "";
		// Keys missing from the metadata leave these defaults, -1 or an empty string, in the
		// record.
		int vStd = -1;
		int frequency = -1;
		int channel = -1;

		// 1.sourceType can't be unknow
		if(sourceType == 0){
        	Log.e("A3CEMetadata-java", "VideoInfo: sourceType is unknown");
        	return null;
        }

		// 2.Get some parameters from metadata
		if (metadata.has(27))
			metastring = metadata.getString(27);

		if (metadata.has(8193))
			vStd = metadata.getInt(8193);
		
		if(metadata.has(29))
			frequency = metadata.getInt(29);
			
		if (metadata.has(28)) 
			channel = metadata.getInt(28);
	
		// 3.Create VideoInfo
		VideoInfo videoinfo = new VideoInfo(sourceType);
		// appendSize must come first and updateSize last. With an empty string the record is 4 +
		// 20 + 3*16 = 72 bytes: the string entry uses key 0 and the ints use keys 1 to 3.
		videoinfo.appendSize();
		videoinfo.appendString$4f70807c(metastring);
		videoinfo.appendInt(1, vStd);
		videoinfo.appendInt(2, frequency);
		videoinfo.appendInt(3, channel);
		videoinfo.updateSize(); 	// This is needed

        return videoinfo;
    }
        
	private AudioInfo getAtvDtvAudioInfo(Metadata metadata, int sourceType)
	{	
		java.lang.String metastring = "";
		// Stays -1 when the metadata lacks the key.
		int aStd = -1;
		
		// 1.sourceType can't be unknow
		if(sourceType == 0){
        	Log.e("A3CEMetadata-java", "AudioInfo: sourceType is unknown");
        	return null;
        }

		// 2.Get some parameters from metadata
		if (metadata.has(26))
			metastring = metadata.getString(26);
			
        if (metadata.has(8192)) 
			aStd = metadata.getInt(8192);	

		// 3.Create AudioInfo
		AudioInfo audioinfo = new AudioInfo(sourceType);
		// Same build order as the video record; with an empty string the record is 4 + 20 + 16 =
		// 40 bytes.
		audioinfo.appendSize();
		audioinfo.appendString$4f70807c(metastring);
		audioinfo.appendInt(1, aStd);
		audioinfo.updateSize(); 	// This is needed

        return audioinfo;
    }
}
