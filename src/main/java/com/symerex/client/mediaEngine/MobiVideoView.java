/*
 * Android video view that adds no behavior of its own. It inherits everything from
 * AndroidMobiVideoView and is usable wherever the media engine expects its video view interface.
 */
package com.symerex.client.mediaEngine;

import android.content.Context;
import android.util.AttributeSet;

import com.symerex.client.sys.media.AndroidMobiVideoView;

public class MobiVideoView extends AndroidMobiVideoView implements MobiMediaEngine.MediaEngineVideoView
{
    // ****************************************************** //
    // ********************** Constructors ****************** //
    // ****************************************************** //
    public MobiVideoView( Context context )
    {
        super( context );
    }

    public MobiVideoView( Context context, AttributeSet attrs )
    {
        // Passes 0 as the default style attribute, as the three-argument form would with defStyle
        // 0.
        super( context, attrs, 0 );
    }

    public MobiVideoView( Context context, AttributeSet attrs, int defStyle )
    {
        super( context, attrs, defStyle );
    }
}
