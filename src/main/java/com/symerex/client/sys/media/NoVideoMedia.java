package com.symerex.client.sys.media;

import unnamed.MediaPlayerFactory;
import unnamed.PlaybackCallbacks;
import unnamed.Playback;
import unnamed.PlaybackOptions;
import unnamed.VideoRect;

/**
 * Media factory for when no real player exists. Every playback it creates reports an error
 * straight away.
 */
public class NoVideoMedia implements MediaPlayerFactory
{
  Playback current;

  public int[] getVideoRect(){ return null; }

  public void setVideoRect( VideoRect vr ) {  }

  public Playback getCurrentPlayback(){ return current; }

  public Playback player( String mrl, PlaybackCallbacks cback, PlaybackOptions options )
  {
    System.out.println( "playing '"+mrl+"'" );
    // Only the most recent playback is kept as current.
    return current = new NoVideoMedia$PlaybackImpl( this, cback );
  }
}
