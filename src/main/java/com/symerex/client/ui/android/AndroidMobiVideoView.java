/*
 * Hosts one video SurfaceView and sizes it to the surface's aspect ratio, with an option to
 * stretch to the visible window. addVideo and removeVideo swap the single child and register this
 * view as its surface holder callback. surfaceChanged records the surface size and posts a layout
 * request; onMeasure then shrinks childWidth or childHeight to match the ratio, and onLayout
 * centers the child in the leftover space. setFullScreen swaps the layout parameters between the
 * saved size and the window frame. The player and isPlaying fields are static, so every instance
 * shares them, and playback resumes when a destroyed surface is recreated.
 */
package com.symerex.client.ui.android;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.symerex.client.sys.media.AndroidMedia;

import com.symerex.client.sys.Media.Playback;

/**
 * Container holding a single video SurfaceView, keeping the video's aspect
 * ratio and supporting a fullscreen mode.
 */
public class AndroidMobiVideoView extends ViewGroup implements SurfaceHolder.Callback, AndroidMedia.AndroidMediaScreenHooks {
    private static final String TAG = "AndroidMobiVideoView";
    private static final boolean DEBUG = true;

    /**
     * Shared by all instances; set by setPlayer and read by the surface callbacks to resume
     * playback.
     */
    private static Playback player = null;
    /**
     * Set in surfaceDestroyed from the player's state, then read and cleared by surfaceCreated.
     */
    private static boolean isPlaying = false;

    private SurfaceView m_videoView;

    private Display display;
    private boolean visible = false;

    /**
     * Surface size reported by surfaceChanged; it stays zero until then, which turns off aspect
     * correction in onMeasure.
     */
    private int m_videoWidth;
    private int m_videoHeight;

    /**
     * Child size computed by onMeasure and read by onLayout to center the child.
     */
    int childWidth = 0;
    int childHeight = 0;

    private Rect m_videoRect;

    protected int layer = 0;

    // Fullscreen implementation
    private Rect windowRect;
    /**
     * Size of the visible window frame, captured on the first switch to fullscreen and reused on
     * every later one.
     */
    private int windowWidth;
    private int windowHeight;
    private boolean fullscreen;

    // Layout parameters restored when leaving fullscreen
    private int mWidth;
    private int mHeight;

    public AndroidMobiVideoView(Context context) {
        this(context, null);
    }

    public AndroidMobiVideoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AndroidMobiVideoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        
        if (attrs != null) {
            int[] names = {
                android.R.attr.layout_width,
                android.R.attr.layout_height,
            };
            TypedArray a = context.obtainStyledAttributes(attrs, names);
            // A missing attribute falls back to -1, which is MATCH_PARENT. Entering fullscreen
            // records the current layout size, which leaving fullscreen restores.
            mWidth = a.getLayoutDimension(0, -1);
            mHeight = a.getLayoutDimension(1, -1);
            a.recycle();
        }

        initMobiVideoView();
    }

    /**
     * Add videoView as a child when it has been created
     * @param videoView the actual Video Surface allocated by Android
     */
	@Override
	public void addVideo(View videoView) {
        // Re-adding the current video does nothing; any other view replaces the existing single
        // child, because onLayout rejects more than one.
        if (videoView != m_videoView) {
            if (getChildCount() == 1) {
                removeVideo(getChildAt(0));
            }
            addView(videoView, 0);
            // Only a SurfaceView gets this view registered as its holder callback, which drives
            // the size and playback hooks below.
            if (videoView instanceof SurfaceView) {
                m_videoView = (SurfaceView) videoView;
                m_videoView.getHolder().addCallback(this);
            }
        }
	}

    @Override
    public View getVideo() {
        return m_videoView;
    }

	public void initMobiVideoView() {
        m_videoView = null;

        WindowManager wm = (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE);
		display = wm.getDefaultDisplay();
	}


	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int n = getChildCount();
        // An empty container has nothing to lay out.
        if (n == 0) {
            return;
        } else if (n > 1) {
            throw new IllegalStateException("Cannot contain more than 1 video, count = "+n);
        }

        int w = r - l;
        int h = b - t;

        View child = getChildAt(0);

        // In fullscreen the child is shifted by the negative of this view's screen position, so
        // its top-left corner lands at the screen origin.
        if (fullscreen) {
            int[] location = {0, 0};
            getLocationOnScreen(location);
            int x = location[0];
            int y = location[1];
            assert(w == windowWidth);
            assert(h == windowHeight);
            child.layout(-x, -y, w, h);
        } else {
            Log.i(TAG, "onLayout: "+w+"x"+h);
            Log.i(TAG, "onLayout: l = "+l+", t = "+t+", r = "+r+", b = "+b);

            // Centers the child when onMeasure computed a size that differs from the container.
            // Example: w = 800 and childWidth = 600 give ldx = 100, placing the child from 100 to
            // 700.
            if ((w != childWidth || h != childHeight) && (childWidth != 0 || childHeight != 0)) {
                // The given size for child is different from what we wanted.
                // Centering video.
                int ldx = (w - childWidth)/2;
                int tdx = (h - childHeight)/2;
                child.layout(ldx, tdx, w-ldx, h-tdx);
            } else {
                child.layout(0, 0, w, h);
            }
        }
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        measureChildren(widthMeasureSpec, heightMeasureSpec);

        // Preferable video size
        childWidth = getDefaultSize(m_videoWidth, widthMeasureSpec);
        childHeight = getDefaultSize(m_videoHeight, heightMeasureSpec);

        Log.i(TAG, "onMeasure: "+childWidth+"x"+childHeight);
        Log.i(TAG, "video: "+m_videoWidth+"x"+m_videoHeight);

        // Aspect ratio correction
        if (m_videoWidth > 0 && m_videoHeight > 0) {
            // Compares the two ratios by cross-multiplying, which keeps the arithmetic in
            // integers. Example: a 640x480 video in an 800x800 space gives 640*800 = 512000 >
            // 800*480 = 384000, so childHeight becomes 800*480/640 = 600.
            if (m_videoWidth*childHeight > childWidth*m_videoHeight) {
                Log.i(TAG, "image too tall, correcting");
                childHeight = childWidth*m_videoHeight/m_videoWidth;
            } else if (m_videoWidth*childHeight < childWidth*m_videoHeight) {
                Log.i(TAG, "image too wide, correcting");
                childWidth = childHeight*m_videoWidth/m_videoHeight;
            } else {
                Log.i(TAG, "aspect ratio is correct: " + childWidth + "/" + childHeight + "=" + m_videoWidth + "/" + m_videoHeight);
            }
        }

        Log.i(TAG, "setting child size: "+childWidth+"x"+childHeight);

        // The container takes the full size the spec allows; only the child is ratio-corrected.
        int myWidth = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int myHeight = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        Log.i(TAG, "setting container size: "+myWidth+"x"+myHeight);
        setMeasuredDimension(myWidth, myHeight);

	}

	@Override
	public void removeVideo(View videoView) {
        // A null argument is accepted and removes whatever video is current; any other view must
        // be the current one.
        if ((videoView != null) && (videoView != m_videoView)) {
            throw new IllegalArgumentException("videoView = " + videoView + " not a child of " + this);
        }
        removeView(m_videoView);
        // Unregisters the callback so a detached surface no longer updates this view.
        if (m_videoView != null) {
            m_videoView.getHolder().removeCallback(this);
            m_videoView = null;
        }
	}

    public void setFullScreen(boolean turnOn) {
        // Layout params must already exist, so this works only after the view has been given
        // params by its parent.
        LayoutParams p = getLayoutParams();
        if (turnOn == fullscreen) {
            return;
        }
        // Saves the size only when entering fullscreen, so leaving restores the size that was in
        // effect before.
        if (turnOn) {
            mWidth = p.width;
            mHeight = p.height;
        }
        fullscreen = turnOn;
        if (fullscreen) {

            if (windowRect == null) {
                windowRect = new Rect();
                getWindowVisibleDisplayFrame(windowRect);
                windowWidth = windowRect.width();
                windowHeight = windowRect.height();
            }

            p.width = windowWidth;
            p.height = windowHeight;
        } else {
            p.width = mWidth;
            p.height = mHeight;
        }
        // Setting the params again triggers a new measure and layout pass.
        setLayoutParams(p);
    }

	/**
     * @param player the player to set
     */
    public void setPlayer(Playback player) {
        // The player reference is static, so this replaces any player set through another
        // instance.
        AndroidMobiVideoView.player = player;
        player.setVideoView(this);
    }

    ////////////////////////////////////////////////////////////////////////////
	// SurfaceHolder.Callback methods

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		m_videoWidth = width; // Size of surface in pixels
		m_videoHeight = height;

        Log.i(TAG, "Width = " + width + "x Height = " + height);

        // Requests layout through a posted runnable rather than directly inside the surface
        // callback, so the new surface size feeds the next onMeasure.
        post(new RequestLayoutRunnable(this));
    }

	
	@Override
	public void surfaceCreated(SurfaceHolder arg0) {
        // Restarts only if the previous surface was destroyed while playing, then clears the flag
        // so a later creation does not restart playback.
        if (player != null && isPlaying) {
            player.start();
        }
        isPlaying = false;
    }


	@Override
	public void surfaceDestroyed(SurfaceHolder arg0) {
        if (player != null) {
            // Records whether playback was running when the surface went away.
            isPlaying = player.isPlaying();
        }
    }

}
