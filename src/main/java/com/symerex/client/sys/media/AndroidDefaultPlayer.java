package com.symerex.client.sys.media;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.symerex.client.mediaEngine.utils.Config;
import com.symerex.client.sys.Media;

public class AndroidDefaultPlayer implements Media
{
  public static final int BUFFER_CHECK_INITIAL = 5;
  public static final int BUFFER_CHECK_INTERVAL = 1000;  // millis

  // Surface access: every callback has to check readiness
  // State consistency: URL, Surface, size, Started, clock, Prepared, Audio/Video

  // Player states: Idle, Loading, Playing, Paused, Error
  // State items:
  //   URL
  //   Surface
  //   Surface size
  //   Surface ready
  //   Started
  //   Prepared
  //   position
  public static void debugMsg(String m) {
  	if( Config.DEBUG ) {
  		// debug output is disabled
  	}
  }

  // All methods called by Framework sync against an object-level lock

  // Some transitions can be triggered by android media callbacks via "a run thread"
  //   that watches the application state and triggers player transitions
  //   It waits, unless there are items not in the desired state

  // Any media player transition must result current state = desired state

  // Android gives no control of its thread, making it almost impossible to control
  //  its internal state
  //     so it mostly indicates the state and failure of a given transition:
  //             OR
  //  We return the state in media.onBuffering, and move back to buffering
  //             OR
  //  We declare an error
  //     hence, most calls outside of the callback thread are "brittle"
  // In particular, wait treats any state different from Idle, Initialized, Prepared,
  //    Started, or Paused as corrupted, and creates and error. Also, many methods kill
  //    the native player if they fail, and the consequences of failure are not
  //    documented.  So, we basically have to wrap every call in a try-catch block.
  //    The cost is minimum, since any of these calls - even a setter - can take
  //    several milliseconds to run...

  // Since so many things can break, we keep the current player state, so if something
  //   blows up, we get around the extra state of working or not.  We can also use it to
  //   "plug holes" just by adding checks.  Might be interesting if we set this up
  //   throwing errors on these events and trapping them in transition.

  // Some application callbacks are sensitive to the thread in use.  Therefore we
  //   want as many as possible to pass through the callback thread

  public final class PlayerState
  {
    public final SurfaceHolder surface;  // is there a surface available?
    public final int surfaceWidth, surfaceHeight;  // If there is a surface, how big is it?
    public final long mediaTime;  // current player position
    public final String url;  // current player state
    public final boolean audioOnly;  //  is the application requesting full transitions?
    public final boolean prepared; // let surface stuff play, but don't consider transitions to start or change url
    public final boolean started; // are we started or paused

    public PlayerState(
         String url,
         SurfaceHolder surface,
         int surfaceWidth,
         int surfaceHeight,
         boolean audioOnly,
         boolean prepared,
         boolean started,
         long mediaTime
         )
    {
      this.url = url;
      this.surface = surface;
      this.surfaceWidth = surfaceWidth;
      this.surfaceHeight = surfaceHeight;
      this.audioOnly = audioOnly;
      this.prepared = prepared;
      this.started = started;
      this.mediaTime = mediaTime;
    }

    /**
     * Changing the URL always clears audioOnly.
     */
    public final PlayerState setUrl(String url)
    {
      return new PlayerState(
           url,
           surface,
           surfaceWidth,
           surfaceHeight,
           false,
           prepared,
           started,
           mediaTime
          );
    }

    public final PlayerState setSurface(SurfaceHolder surface)
    {
      return new PlayerState(
          url,
          surface,
          surfaceWidth,
          surfaceHeight,
          audioOnly,
          prepared,
          started,
          mediaTime
      );
    }

    /**
     * A new surface size always clears audioOnly.
     */
    public final PlayerState setSurfaceSize(int width, int height)
    {
      return new PlayerState(
           url,
           surface,
           width,
           height,
           false,
           prepared,
           started,
           mediaTime
          );
    }

    public final PlayerState setPrepared(boolean b)
    {
      return new PlayerState(
           url,
           surface,
           surfaceWidth,
           surfaceHeight,
           audioOnly,
           b,
           started,
           mediaTime
          );
    }

    public final PlayerState setStarted(boolean b)
    {
      return new PlayerState(
           url,
           surface,
           surfaceWidth,
           surfaceHeight,
           audioOnly,
           prepared,
           b,
           mediaTime
          );
    }

    /**
     * Audio only always zeroes the surface size.
     */
    public final PlayerState setAudioOnly()
    {
      return new PlayerState(
           url,
           surface,
           0,
           0,
           true,
           prepared,
           started,
           mediaTime
          );
    }

    /**
     * Keeps only the surface and its size; prepared, started and position go back to their empty
     * values.
     */
    public final PlayerState removeUrl()
    {
      return new PlayerState(
           null,
           surface,
           surfaceWidth,
           surfaceHeight,
           false,
           false,
           false,
           0
           );
    }

    public final PlayerState setMediaTime(long mediaTime)
    {
      return new PlayerState(
           url,
           surface,
           surfaceWidth,
           surfaceHeight,
           audioOnly,
           prepared,
           started,
           mediaTime
          );
    }
  }

  public final class PlaybackImpl
    implements
    MediaPlayer.OnBufferingUpdateListener,
    MediaPlayer.OnCompletionListener,
    MediaPlayer.OnErrorListener,
    MediaPlayer.OnInfoListener,
    MediaPlayer.OnPreparedListener,
    MediaPlayer.OnSeekCompleteListener,
    MediaPlayer.OnVideoSizeChangedListener,
    SurfaceHolder.Callback,
    AndroidMediaPlayerManager.AndroidPlayback,
    Runnable
  {
  	int vol = 100;
    private boolean interrupted;
    private Playback m_playbackwrapper = null;
    private AndroidMediaPlayerManager.AndroidMediaScreenHooks m_screenhook = null;
    private MediaOptions options = null;

    Notification callbacks;

    public PlaybackImpl(
      String url,
      Notification callbacks,
      MediaOptions options,
      AndroidMediaPlayerManager.AndroidMediaScreenHooks m_screenhook,
      Playback wrapper
    )
    {
      this.callbacks = callbacks;
      this.m_playbackwrapper = wrapper;
      this.m_screenhook = m_screenhook;
      this.options = options;
            
      // Listeners are attached before the first transition so an early onPrepared or onError is
      // not lost.
      player = new MediaPlayer();

      actual = new PlayerState(null, null, 0, 0, false, false, false, 0);
      // prepared is true from the start, so the first transition prepares the URL; started stays
      // false until start().
      desired = new PlayerState(url, null, 0, 0, false, true, false, 0);

      try {

        player.setOnVideoSizeChangedListener(this);
        player.setOnPreparedListener(this);
        player.setOnBufferingUpdateListener(this);
        player.setOnCompletionListener(this);
        player.setOnSeekCompleteListener(this);
        player.setOnErrorListener(this);
        player.setOnInfoListener(this);

        transition();

        // The watcher thread starts only after the first transition has succeeded; on failure
        // onError is reported instead.
        new Thread(this).start();
      }
      catch (Exception e) {
        callbacks.onError(m_playbackwrapper, e.toString());
      }
    }

    /**
     * Watches playback position while started and prepared. An unchanged position between checks
     * counts as buffering, and movement after a stall reports onPlaying. Callbacks are made
     * outside the lock. Any exception, such as from a released player, ends the thread.
     */
    public final void run()
    {
      try {
        boolean stalled = false;
        int lastPos = 0;
        long time0 = 0, time1 = 0;
        long nextCheckTime = 0;
        int playback = 0;
        int buffering = 0;
        while( true ) {
          // Only a completed regular check reports buffering or playing
          buffering = 0;
          playback = 0;
          synchronized(this) {
            if( closed ) return;
            if( !desired.started || !actual.prepared ) {
              wait();
              // After waiting while stopped or unprepared, the next check is treated as the first
              // one again.
              nextCheckTime = 0;
            }
            else {
              time0 = SystemClock.uptimeMillis();
              if( time0 < nextCheckTime )  {
                wait(nextCheckTime - time0);
              }
              else {
                int newPos = player.getCurrentPosition();
                if( nextCheckTime == 0 ) {
                  // initial check, just set for next regular check
                  nextCheckTime = time0 + BUFFER_CHECK_INITIAL;
                  stalled = true;
                  time1 = time0;
                  lastPos = 0;
                }
                else {
                  if( newPos != lastPos ) {
                    if( stalled ) {
                      playback = 1;
                      stalled = false;
                    }
                    time1 = time0;
                    buffering = -1;
                  }
                  else {
                    stalled = true;
                    // Milliseconds since the position last moved; the callback gets whole seconds,
                    // so 1500 ms reports 1 and anything under 1000 ms reports 0.
                    buffering = (int) (time0 - time1);
                    newPos = lastPos;  // Reset to previous to avoid noise effect
                  }
                  nextCheckTime = time0 + BUFFER_CHECK_INTERVAL;
                  lastPos = newPos;
                }
              }
            }
          }
          // Set only by a regular check; -1 marks movement and never reaches the callback.
          if( buffering > 0 ) {
            callbacks.onBuffering(m_playbackwrapper, buffering / 1000);
          }
          if( playback != 0 ) {
        	  System.out.println("***onPlaying****");
            callbacks.onPlaying(m_playbackwrapper);
          }
        }
      }
      catch (Throwable exp) {
        debugMsg("media.run" + exp.getMessage());
      }
    }

    public final String toString()
    {
      return "AndroidMedia.Playback." + hashCode();
    }

    public final void onNetworkInterfaceChanged(String s) {
    }

    public final void onTvOutStateChanged(boolean isTvOutOn) {
    }
    
    public final long getMediaTime()
    {
      // While interrupted the player may no longer report the held position, so the saved one is
      // returned.
      return interrupted ? desired.mediaTime : player.getCurrentPosition();
    }
    
    public final int getVolume()
    {
    	return vol;
    }

    public final void setMediaTime(long mediaTimeMSecs)
    {
      synchronized (this) {
        if( actual.started ) {
          // Truncated to int, so positions above Integer.MAX_VALUE ms wrap.
          player.seekTo((int) mediaTimeMSecs);
        }
        else {
          // Stored until the next start, where transition seeks to it.
          desired = desired.setMediaTime(mediaTimeMSecs);
        }
      }
    }

    public final synchronized void setVolume(int volume)
    {
      if( !closed ) {
        vol = volume;
        changeVolume();
      }
    }

    public final int getDuration()
    {
      synchronized (this) {
        // -1 until onPrepared has run.
        return actual.prepared ? player.getDuration() : -1;
      }
    }

    public final void start()
    {
      debugMsg(" call start()  of default player  " );
      try {
        boolean broadcast = false;
        synchronized (this) {
          // Reopens a closed instance so the watcher and callbacks act again.
          closed = false;
          if( desired.started ) {
            debugMsg(" start() already called do nothing and return " );
            return;
          }
          desired = desired.
            setPrepared(true).
            setStarted(true).
            setUrl(AndroidDefaultPlayer.this.m_mediaManager.getCurrentUrl());
          transition();
          // If not yet prepared, onPrepared broadcasts onStarted instead, so it is sent once
          // either way.
          broadcast = actual.prepared;
          notifyAll();
        }
        
        if( broadcast ) {
          callbacks.onStarted(m_playbackwrapper);
        }
      }
      catch (Exception e) {
        onError(e.toString());
      }
    }

    public final void stop()
    {
      debugMsg("call stop for default player ");
      try {
        synchronized (this) {
          if( !desired.started ) return;
          // stop and pause only flip desired.started; transition chooses pause or stop from the
          // duration.
          desired = desired.setStarted(false);
          transition();
          notifyAll();
        }
        callbacks.onStopped(m_playbackwrapper);
      }
      catch (Exception exp) {
        onError(exp.toString());
      }
    }

    public final void pause()
    {
      debugMsg("call pause for default player ");
      try {
        synchronized (this) {
          if( !desired.started ) return;
          desired = desired.setStarted(false);
          transition();
          notifyAll();
        }
        callbacks.onPaused(m_playbackwrapper);
      }
      catch (Exception exp) {
        onError(exp.toString());
      }
    }

    public final void resume()
    {
      debugMsg("call resume for default player ");
      try {
        synchronized (this) {
          if( desired.started ) return;
          desired = desired.setStarted(true);
          transition();
          notifyAll();
        }
      }
      catch (Exception exp) {
        onError(exp.toString());
      }
    }

    public final void close()
    {
      debugMsg("call close for default player ");
      boolean wasRunning = false;
      String curUrl = null;
      synchronized (this) {
        if( closed ) {
          return;
        }

        closed = true;
        // Checked before the URLs are cleared, so onStopped is sent only if playback had really
        // started.
        wasRunning = desired.started && actual.prepared;
        curUrl = actual.url;

        // Force transition into "Closed"
        desired = desired.setUrl(null);
        // With both URLs null a later transition has no URL to prepare.
        actual = actual.setUrl(null);

        // Wakes the watcher thread so it sees closed and exits.
        notifyAll();
      }

      try {
        // MUST reset the player before releasing!
        try {
          if(curUrl != null)
            player.reset();
        }
        finally {
          // release runs even if reset throws.
          player.release();
        }
      }
      catch (Throwable exp) {
        debugMsg("media.close " + exp.getMessage());
      }
      if( m_screenhook.getVideo() != null ) {
        ((SurfaceView)m_screenhook.getVideo()).getHolder().removeCallback(this);  // Close up shop
      }
      if (AndroidDefaultPlayer.this.m_mediaManager.releaseSurfaceView()) {	
      AndroidDefaultPlayer.this.handler.post( new Runnable() {	     
          public void run() {
            // Remove the old video from the screen on the handler's thread
            debugMsg(" CLOSE CALLED AND REMOVING VIDEO" );
            m_screenhook.removeVideo( null );
          }
        });
      }
      
      synchronized(AndroidDefaultPlayer.this) {
        // Only clears the owner's reference if it still points here, not to a newer playback.
        if( AndroidDefaultPlayer.this.current == this ) {
          AndroidDefaultPlayer.this.current = null;
        }
      }
      try {
        try {
          if( wasRunning ) callbacks.onStopped(m_playbackwrapper);
        }
        finally {
          // onClosed is sent even if onStopped throws.
          callbacks.onClosed(m_playbackwrapper);
        }
      }
      catch (Throwable exp) {
        Log.e("media.close ",exp.getMessage());
      }
    }

    private boolean closed;
    
    final MediaPlayer player;

    private PlayerState actual, desired;

    public final boolean playlist(String urls, MediaOptions options) {
		return false;
	}
    
    public final boolean start(String url, MediaOptions options) {
		return false;
	}

	public final boolean isPlaying() {
		  synchronized (this) {
		    try {
		      if (player.isPlaying()) return true;
		    }
		    catch (Exception e) {
		      // the player may already be released
		    }
		  } 
		  return false;
	}
	
	public final boolean queuelist(String urls) {
		return false;
	}
	
	public final String[] getfmp4position() {
		return null;
	}

	public final String[] getSubtitleLanguage() {
		return null;
	}
	
	public final void setVideoAreaClear(boolean clear) {
	}
		
	public final Object getVideoView() {
		return null;
	}
	
	private void changeVolume()
	{
		if (player != null) {
			// With this factor vol 100 gives exp(0.693) - 1 = 1.0, vol 50 about 0.41 and vol 0
			// gives 0, so the volume curve is exponential with full volume at 100.
			float volume = (float) (Math.exp(vol * VOLUME_FACTOR) - 1);
			callbacks.onStatus(m_playbackwrapper, "setVolume " + volume);
			player.setVolume(volume, volume);
		}
	}

	/**
     * Notification of a change of the dimensions of the video, as measured in
     * pixels. This method is invoked from the OnVideoSizeChangedListener for this
     * player's MediaPlayer and from onPrepared.
     */
    public final void onVideoSizeChanged(
      MediaPlayer player,
      int videoWidth,
      int videoHeight
    )
    {
      callbacks.onStatus(m_playbackwrapper, "onVideoSizeChanged "+videoWidth+"x"+videoHeight);
      debugMsg("onVideoSizeChanged "+videoWidth+"x"+videoHeight);
      try {
        synchronized (this) {
          if( videoWidth > 0 && videoHeight > 0 ) {
            // An unchanged size returns before transition and callbacks, so repeated notices do
            // nothing.
            if( videoWidth == desired.surfaceWidth && videoHeight == desired.surfaceHeight ) return;
            desired = desired.setSurfaceSize(videoWidth, videoHeight);
          }
          // Sizes of zero skip the size update but still run the transition.
          transition();
          notifyAll();
        }
        if( videoWidth > 0 && videoHeight > 0 ) {
          callbacks.onSizeAvailable(m_playbackwrapper, videoWidth, videoHeight);
          // The screen stays on only while there is a picture.
          player.setScreenOnWhilePlaying(true);
        }
        else {
          player.setScreenOnWhilePlaying(false);
        }
      }
      catch (Exception exp) {
        Log.e("onVideoSizeChanged",exp.getMessage());
      }
    }

    /**
     * Called by the MediaPlayer framework when it's ready to start streaming.
     */
    public final void onPrepared(MediaPlayer player)
    {
      debugMsg(" ON PREPARED ");
      callbacks.onStatus(m_playbackwrapper, "onPrepared");
      try {
        int width = player.getVideoWidth();
        int height = player.getVideoHeight();
        debugMsg(" ON PREPARED  SIZE = "+ width +":"  + height);
        boolean broadcast = false;
        synchronized (this) {
          PlayerState old = actual;
          // The monitor is reentrant, so onVideoSizeChanged below can lock it again from inside
          // this block.

          // TODO - Is there a better way to test for audio only?
          if( width == 0 || height == 0 ) {
            player.setScreenOnWhilePlaying(false);
            desired = desired.setAudioOnly();
          }
          else {
            onVideoSizeChanged(player, width, height);
          }
          // Marked prepared only after the size update, so its transition cannot start playback.
          actual = actual.setPrepared(true);

          // If the surface view is not ready, don't mess with it.
          if( m_screenhook.isSurfaceViewReady() || desired.audioOnly ) {
            // With video and no ready surface, the start is deferred; surfaceCreated runs the
            // transition once the surface exists.
            transition();
          }

          // True only on the change into prepared while a start is requested, so onStarted is not
          // repeated.
          broadcast = desired.started && !old.prepared && actual.prepared;
          notifyAll();
        }
        
        if( broadcast ) {
          callbacks.onStarted(m_playbackwrapper);
          callbacks.onMediaDuration(m_playbackwrapper,player.getDuration());
        }
      }
      catch (Exception exp) {
        Log.e("onPrepared",exp.getMessage());
      }
    }

    public final void onBufferingUpdate(MediaPlayer player, int percent)
    {
      callbacks.onProgress(m_playbackwrapper,percent);
    }

    public final void onCompletion(MediaPlayer player)
    {
      callbacks.onEndOfMedia(m_playbackwrapper);
    }

    public final void onSeekComplete(MediaPlayer player)
    {
      callbacks.onStatus(m_playbackwrapper, "onSeekComplete");
      try {
        synchronized (this) {
          transition();
        }
      }
      catch (Exception exp) {
        Log.e("onSeekComplete",exp.getMessage());
        onError(exp.toString());
      }
    }

  	public final void surfaceChanged(
  			SurfaceHolder surfaceholder,
  			int format,
  			int width,
  			int height
  		)
    {
      debugMsg("Surface changed******************");
    }


        // This method does not run in the native thread
    public final void surfaceCreated(SurfaceHolder surface)
    {
      debugMsg("Surface created******************");
      
    	if( !closed ) {
        try {
          // This must come before setting the surface view on player
          setVideoView(m_screenhook);
          player.setDisplay(surface);
          synchronized (this) { //The lock should not block.  This just prevents out-of-order signals.
            // Only a start left waiting by onPrepared is carried out here.
            if( actual.prepared && desired.started != actual.started ) {
              transition();
              notifyAll();
            }

          }
        }
        catch( Exception e ) {
      	  debugMsg("Got an exception on surface creation in default player: \n" + e.toString());
      	  e.printStackTrace();
        }
      }
    }

    public final void surfaceDestroyed(SurfaceHolder surface)
    {
      debugMsg("Surface destroyed******************");
      try {
        if( !closed ) player.setDisplay(null);
    	}
      catch( Exception e ) {
        debugMsg("Got an exception on surface destruction in default player: \n" + e.toString());
      }
    }
    
    public final void setVideoView(Object view)
    {
      debugMsg(" call set video view player=" + player);
      debugMsg(" call set video view ="+view );
      m_screenhook = (AndroidMediaPlayerManager.AndroidMediaScreenHooks)view;
      if( (SurfaceView)m_screenhook.getVideo() != null ) {
        SurfaceHolder h = ((SurfaceView)m_screenhook.getVideo()).getHolder();
        // Before API 11 a surface fed by MediaPlayer must be a push-buffer surface; later versions
        // set this by themselves.
        if( Build.VERSION.SDK_INT < 11 ) {
          h.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        }
        h.addCallback(this);

        // Set the MediaPlayer display irrespective of the surface view size, but discard
        // any exceptions; surfaceCreated sets the display for the player later.
        if( ((ViewGroup)view).getChildCount() > 0 ){
          try
          {
            player.setDisplay(h);
            setDisplaySize(AndroidDefaultPlayer.this.m_mediaManager.getDisplayWidth(),
            		AndroidDefaultPlayer.this.m_mediaManager.getDisplayHeight());
          }   
          catch(Exception e){
        	  debugMsg("TRY SET DISPLAY got exception = "+e.getMessage());
          }
         
        }  // has child views
      } // surface view not null
      debugMsg(" end of setvideoview " );
    }


    public final boolean onError(MediaPlayer player, int what, int extra) {

      try {
    	debugMsg(" PLAYER GOT ERROR "+player +":"+what +":" +extra);
        switch( what ) {
          default:
            onError("what=" + what + ", extra=" + extra);
            break;
          // These codes go to onProtocolError with extra as the error code; all others become a
          // general error.
          case 92:
          case 300:
            callbacks.onProtocolError(m_playbackwrapper, "rtsp error: ", extra);
            break;
        }
      }
      finally {
        // Always return true such that onCompletion is not called.
        return true;
      }
    }
    

    public final boolean onInfo(MediaPlayer player, int what, int extra) {
      debugMsg(" ON INFO "+  what +":"+extra);
      return true;
    }  
    
    public final boolean setClosedCaption(Object subtitleTrack){
    	debugMsg("setClosedCaption is not implemented for default player yet");
    	return false;
    }

    protected final void onError(String message)
    {
      String curUrl;
      synchronized (this) {
        // Returns once closed, so one failure is reported only once.
        if( closed ) return;
      }
      // close() releases the player and sends onStopped and onClosed before onError is sent.
      close();
      synchronized (this) {
        curUrl = actual.url;
        actual = actual.removeUrl();
        desired = desired.removeUrl();
        notifyAll();
      }
      callbacks.onError(m_playbackwrapper, message + "; url=" + curUrl);
    }

    protected final void onProtocolError(String message, long errorCode)
    {
      String curUrl;
      synchronized (this) {
        // Unlike onError this does not close; both URLs are cleared so playback can be started
        // again on the same player.
        if( closed ) return;
        curUrl = actual.url;
        actual = actual.removeUrl();
        desired = desired.removeUrl();
        notifyAll();
      }
      callbacks.onProtocolError(m_playbackwrapper, message + "; url=" + curUrl, errorCode);
    }

    private static final double VOLUME_FACTOR = 0.0069314718055995;
    
    /**
     * URLs are compared by reference, so a new String with the same text still counts as a change
     * and resets and re-prepares the player. Each call moves at most one step toward desired;
     * later callbacks call it again for the rest.
     */
    private synchronized void transition()
      throws Exception
    {
      // Order for transition
    	
      if( actual.url != desired.url ) {
    	debugMsg(" URL IS DIFFERENT ");
        // Change local URL state before player-related state, in case of exception.
        actual = actual.removeUrl();
        player.reset();
        if( desired.prepared ) {
          String _desired = desired.url;
          callbacks.onStatus(m_playbackwrapper, _desired);
          player.setDataSource(context, Uri.parse(_desired));
          player.setAudioStreamType(AudioManager.STREAM_MUSIC);
          debugMsg(" SET DATA SOURCE FOR PLAYER");
          // During a call the data source is set but not prepared, and actual.url stays null, so a
          // later transition resets and tries again.
          if( !callInProgress) {
            player.prepareAsync();
            // The URL is recorded as soon as preparation starts; prepared only turns true in
            // onPrepared.
            actual = actual.setUrl(_desired);
          }
          else {
            callbacks.onStatus(m_playbackwrapper, "call in progress - won't prepare");
          }
        }
      }
      else if( actual.prepared ) {
        // TODO - If you could not attach the video view, don't bother with anything else
        if( desired.started != actual.started ) {
          debugMsg(" HANDLE PLAY/SEEK/PAUSE/STOP");
          if( desired.started ) {
            long desiredTime = desired.mediaTime;
            // A pending position is applied first and start waits for a later transition, which
            // onSeekComplete triggers, so playback begins at the new position.
            if( desiredTime != actual.mediaTime ) {
              callbacks.onStatus(m_playbackwrapper, "seekTo " + desiredTime);
              player.seekTo((int)desiredTime);
              debugMsg(" seek is done ");
              actual = actual.setMediaTime(desiredTime);
            }
            else {
              if( !callInProgress ) {
            	changeVolume();  
                callbacks.onStatus(m_playbackwrapper, "starting");
                player.start();
                debugMsg(" CALL START FOR PLAYER");
                actual = actual.setStarted(true);
              }
              else {
                callbacks.onStatus(m_playbackwrapper, "call in progress - won't start");
              }
            }
          }
          else {
            // A positive duration means the media can be paused and resumed in place. Both states
            // record the same position so the next start does not seek. With no duration the
            // player is stopped and both URLs are dropped; resume() alone then finds nothing to
            // do, and start(), which sets the URL again, is needed.
            if( player.getDuration() > 0 ) {
              callbacks.onStatus(m_playbackwrapper, "pausing");
              player.pause();
              int pos = player.getCurrentPosition();
              actual = actual.setStarted(false);
              desired = desired.setMediaTime(pos);
              actual = actual.setMediaTime(pos);
              debugMsg(" pause is done ");
            }
            else {
              callbacks.onStatus(m_playbackwrapper, "stopping");
              player.stop();
              debugMsg(" stop is done ");
              
              actual = actual.removeUrl();
              desired = desired.removeUrl();
            }
          }
        } // state difference
      } // prepared
    } // method

    /**
     * Marks a running playback as interrupted and stops it. A seekable position is saved so a
     * resume continues there.
     */
    final boolean checkPreempted()
    {
      if( actual.url != null && actual.surface != null && desired.started ) {
        desired = desired.setStarted(false);
        interrupted = true;
        if( actual.prepared && player.getDuration() > 0 ) {
          desired = desired.setMediaTime(player.getCurrentPosition());
        }
        return true;
      }
      else {
        return false;
      }
    }

    // Call inside a synchronized block
    final boolean checkResumable()
    {
      // Only clears the flag; the caller decides whether to start again. Not resumable while a
      // call is in progress.
      if( actual.url != null && actual.surface != null && interrupted && !callInProgress ) {
        interrupted = false;
        return true;
      }
      else {
        return false;
      }
    }

  
  	public final Notification getCallback() {
  		return callbacks;
  	}
  	
  	public final void setCallback(Media.Notification notification) {
  		callbacks = notification;
  	}
  	
    @Override
    public final void setDisplaySize(int width, int height) {
      if (m_screenhook != null && (SurfaceView)m_screenhook.getVideo() != null) {
        SurfaceHolder sfHolder = ((SurfaceView)m_screenhook.getVideo()).getHolder();
        if (sfHolder != null) {
          try {
            sfHolder.setFixedSize(width, height);
          } catch (Exception e) {
            debugMsg("set fixed size error " + e.getMessage());
          }
          debugMsg("NATIVE: set fixed size: " + width + "x" + height);
        }
      }
    }
  }

  private PhoneStateListener phoneListener;
  
  private final AndroidMediaPlayerManager m_mediaManager;
  
  private final Context context;
  private final AndroidMediaPlayerManager.AndroidMediaScreenHooks screenHooks;
  private final Handler handler;
  public AndroidMediaPlayerManager.AndroidPlayback current;
  boolean callInProgress;

  public AndroidDefaultPlayer(AndroidMediaPlayerManager mediaManager )
  {
	  m_mediaManager = mediaManager;
	  context = mediaManager.getActivity();
	  screenHooks = mediaManager.getScreenHooks();
	  handler = mediaManager.getHandler();
  }

  public synchronized Playback player(
      String url,
      Notification callbacks,
      MediaOptions options
  )
  {
    // Only one playback is current; the previous one is closed before the new one is made.
    if( current != null ) {
      current.close();
    }
    return current = new PlaybackImpl(
    		url,
        callbacks,
        options,
        screenHooks,
        m_mediaManager.getPlaybackWrapper()
        );
  }
  

  public synchronized Playback createPlayer(
	      String url,
	      Notification callbacks,
	      MediaOptions options,
	      AndroidMediaPlayerManager.AndroidMediaScreenHooks m_screenhook,
	      Playback wrapper
	  )
  {
	  if( current != null ) {
		  current.close();
	  }
	  return current = new PlaybackImpl(
	    		url,
	        callbacks,
	        options,
	        m_screenhook,
	        wrapper 
	        );
  }

  public synchronized void call(Object[] args)
  {
    if( current != null ) {
      // Any playback is closed and dropped, not paused.
      current.close();
      current = null;
    }
    TelephonyManager t = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    // LISTEN_NONE unregisters the phone listener.
    if (phoneListener != null)
      t.listen(phoneListener, PhoneStateListener.LISTEN_NONE);
  }
	
	public Playback getCurrentPlayback()
	{
		return current;
	}

  public AndroidMediaPlayerManager.AndroidMediaScreenHooks getScreenHooks()
  {
    return screenHooks;
  }
}
