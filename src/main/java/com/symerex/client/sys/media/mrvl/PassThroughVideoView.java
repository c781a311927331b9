/*
 * Extends MrvlTvView, which renders the source itself, so the MediaEngineVideoView methods for
 * adding or returning a child do nothing. Each attach to a window and each layout pass asks
 * VideoControl to scale the hardware video to this view's screen rectangle.
 */
package com.symerex.client.sys.media.mrvl;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.ralritix.tv.mediadevices.MrvlTvView;
import com.symerex.client.mediaEngine.MobiMediaEngine;
import com.symerex.client.sys.Media;

public class PassThroughVideoView extends MrvlTvView implements MobiMediaEngine.MediaEngineVideoView {

	public PassThroughVideoView(Context ctxt) 
	{
		this(ctxt, null);
		mCtx = ctxt;
	}

	public PassThroughVideoView(Context ctxt, AttributeSet attrs) 
	{
		this(ctxt, attrs, 0);
	}

	public PassThroughVideoView(Context ctxt, AttributeSet attrs, int defStyle) 
	{
		super(ctxt, attrs, defStyle);
		// mCtx is declared below, but its null initializer runs as soon as super() returns, before
		// this assignment.
		mCtx = ctxt;
	}
	private Media.Playback mPlayback = null;
	private Context mCtx = null;

	@Override
	public void setPlayer(Media.Playback player) 
	{
		// The stored player is not read anywhere in this class.
		mPlayback = player;
	}
	
	@Override
	public void addVideo(View view) 
	{
	}

	@Override
	public View getVideo() 
	{
		return null;
	}

	@Override
	public void removeVideo(View view) 
	{
	}
	
    @Override
    public boolean isSurfaceViewReady() {
        return true;
    }
    
	@Override
	protected void finalize() throws Throwable {
	    super.finalize();
    }
	
    @Override
    protected void onAttachedToWindow()  {
    	super.onAttachedToWindow();
    	// Once attached, the view has a window, so its screen location can be read for scaling.
    	VideoControl.MatchVideoToView(mCtx, this);
    }

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
	}
	
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) 
    {
        super.onLayout(changed, left, top, right, bottom);
        VideoControl.MatchVideoToView(mCtx, this);
    }

}
