package com.symerex.client.sys.media;

import unnamed.PlaybackCallbacks;
import unnamed.Playback;
import unnamed.PlaybackOptions;

/**
 * Stub playback that stores time and volume but plays nothing.
 */
final class NoVideoMedia$PlaybackImpl  implements Playback
{
    private final NoVideoMedia this$0;
    int time;
    int vol;
    private final PlaybackCallbacks callbacks;

    public NoVideoMedia$PlaybackImpl( final NoVideoMedia this$0, PlaybackCallbacks cb )
    {
      super();
      this.this$0 = this$0;
      time = 0;
      vol = 50;
      callbacks = cb;
      // onError fires inside the constructor, before player() returns, so the callback receives an
      // object the caller does not hold yet.
      callbacks.onError( this,  "NoVideoMedia: no media implementation" );
    }
    public final void close(){ callbacks.onClose(this); }
    public final int getDuration(){ return -1; }
    public final int getMediaTime(){ return time; }
    public final Object getVideoView(){ return null; }
    public final int getVolume() { return vol; }

    public final String [] getfmp4position(){return null;}

    /**
     * Always reports playing. start() sends onStart and then onPlaying even though no media is
     * loaded.
     */
    public final boolean isPlaying(){ return true; }
    public final void pause(){ callbacks.onPause(this); }
    public final boolean playlist( String url, PlaybackOptions options ){ return false; }
    public final boolean queuelist( String url ){ return false; }
    public final void resume(){}
    public final void setMediaTime( int i ) { time = i; }
    public final void setVideoView( Object o ){}
    public final void setVolume(int i){ vol = i; }
    public final void start(){ callbacks.onStart(this); callbacks.onPlaying(this); }
    public final boolean start( String url, PlaybackOptions options ){ return false; }
    public final void stop(){ callbacks.onStop(this); }
    public final String toString(){ return "NoVideoMedia.Playback."+hashCode(); }
}
