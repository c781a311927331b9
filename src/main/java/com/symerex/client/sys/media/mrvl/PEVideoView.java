/*
 * Hosts one video child inside a FrameLayout for the media engine and keeps the hardware video
 * scaled to this view's screen area. setPlayer links a Playback back to this view; for the
 * pass-through player that call leads to addVideo with its TV view. addVideo swaps the child on
 * the UI thread, and each layout pass asks VideoControl to match the video to this view.
 */
package com.symerex.client.sys.media.mrvl;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.symerex.client.mediaEngine.MobiMediaEngine;
import com.symerex.client.sys.Media;

public class PEVideoView extends FrameLayout implements MobiMediaEngine.MediaEngineVideoView
{

	private static final String TAG ="PEVideoView";
	private View mVideoView;
	private Media.Playback mPlayback;
	private Context mCtx = null;
	

	
	public PEVideoView(Context ctxt, AttributeSet attrs, int defStyle) 
	{
		super(ctxt, attrs, defStyle);	
		mCtx = ctxt;
	}

	public PEVideoView(Context context, AttributeSet attrs) 
	{
		this(context, attrs, 0);
	}

	public PEVideoView(Context context) 
	{
		this(context, null);
	}

	@Override
	public void setPlayer(Media.Playback player) 
	{
		mPlayback = player;
		// A null player is stored, but no link back to this view is made.
		if (mPlayback != null) 
		{
			mPlayback.setVideoView(this);
		}
	}
	
	@Override
	public void addVideo(final View view) 
	{
		StringBuilder builder = new StringBuilder();
		builder.append("addVideo: ").append(view);	
		// The swap is posted, so it runs on the UI thread even when addVideo is called from
		// elsewhere; passing null only removes the current child.
		post(new Runnable() 
		{
			@Override
			public void run()
			{
				if (mVideoView != null) 
				{
					removeView(mVideoView);
				}
				mVideoView = view;
				if (mVideoView != null)
				{
					addView(mVideoView);
				}
				
			}
		});
	}

	@Override
	public View getVideo() 
	{
		return mVideoView;
	}

	@Override
	public void removeVideo(View view) 
	{
		// Only the current child is removed, and mVideoView still refers to it afterwards, so
		// getVideo keeps returning it.
		if (mVideoView == view) 
		{
			StringBuilder builder = new StringBuilder();
			builder.append("Removing video view: ").append(mVideoView).append(
			        ", arg0: ").append(view);
			removeView(mVideoView);
		}
	}
	
    @Override
    public boolean isSurfaceViewReady() 
    {
        return true;
    }

	@Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) 
    {
        super.onLayout(changed, left, top, right, bottom);
        // Runs after super has laid out the children, so the size and position are final for this
        // pass.
        VideoControl.MatchVideoToView(mCtx, this);
    }
	
}
