/*
 * Playback that never loads media: it reports an error to its callbacks as soon as it is built.
 * Control calls answer with fixed values or echo straight back through the callbacks.
 */
package com.symerex.client.sys.media;

import com.symerex.client.sys.Media.MediaOptions;
import com.symerex.client.sys.Media.Notification;
import com.symerex.client.sys.Media.Playback;

final class NoVideoMedia$PlaybackImpl  implements Playback
{
    private final NoVideoMedia this$0;
    int time;
    int vol;
    private Notification callbacks;

    public NoVideoMedia$PlaybackImpl( final NoVideoMedia this$0, Notification cb )
    {
      super();
      this.this$0 = this$0;
      time = 0;
      vol = 50;
      callbacks = cb;
      // Fires before the constructor returns, so the callback sees this object before NoVideoMedia
      // stores it as current.
      callbacks.onError( this,  "NoVideoMedia: no media implementation" );
    }
    public final void close(){ callbacks.onClosed(this); }
    /**
     * -1 means no duration is known.
     */
    public final int getDuration(){ return -1; }
    public final long getMediaTime(){ return time; }
    public final Object getVideoView(){ return null; }
    public final int getVolume() { return vol; }

    public final String [] getfmp4position(){return null;}

    /**
     * Always reports playing. start() sends onStarted and then onPlaying even though no media is
     * loaded.
     */
    public final boolean isPlaying(){ return true; }
    public final void pause(){ callbacks.onPaused(this); }
    /**
     * URL-based calls return false and send no callback.
     */
    public final boolean playlist( String url, MediaOptions options ){ return false; }
    public final boolean queuelist( String url ){ return false; }
    public final void resume(){}
    /**
     * Narrowed to int; nothing advances it, so getMediaTime just returns the last value set.
     */
    public final void setMediaTime( long i ) { time = (int) i; }
    public final void setVideoView( Object o ){}
    /**
     * Stored as given with no range check; starts at 50.
     */
    public final void setVolume(int i){ vol = i; }
    public final void start(){ callbacks.onStarted(this); callbacks.onPlaying(this); }
    public final boolean start( String url, MediaOptions options ){ return false; }
    public final void stop(){ callbacks.onStopped(this); }
    public final Notification getCallback(){ return callbacks; }
    public final void setCallback( Notification cb ){ callbacks = cb; }
    public final boolean setClosedCaption( Object caption ){ return false; }
    public final String [] getSubtitleLanguage(){ return null; }
    public final void setVideoAreaClear( boolean clear ){}
    public final void setDisplaySize( int width, int height ){}
    public final String toString(){ return "NoVideoMedia.Playback."+hashCode(); }
}
