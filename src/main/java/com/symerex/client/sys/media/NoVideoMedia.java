/*
 * Media that hands out a non-playing playback for any MRL and keeps the latest one as current;
 * options and the video rectangle are ignored.
 */
package com.symerex.client.sys.media;

import android.graphics.Rect;

import com.symerex.client.sys.Media;

public class NoVideoMedia implements Media
{
  Playback current;

  public int[] getVideoRect(){ return null; }

  public void setVideoRect( Rect vr ) {  }

  public Playback getCurrentPlayback(){ return current; }

  public Playback player( String mrl, Notification cback, MediaOptions options )
  {
    System.out.println( "playing '"+mrl+"'" );
    return current = new NoVideoMedia$PlaybackImpl( this, cback );
  }
}
