/*
 * Hosts one SurfaceView that every instance shares through static fields, so video output can move
 * from one container to another. setPlayer stores the static player and hands it this container
 * and its size. It then detaches the surface from any other container and attaches it here, with
 * attach and detach posted to a main-looper handler. onMeasure forwards each new size to the
 * current player, and onLayout places the surface filled, centred or shifted to the screen origin
 * in full screen. The surface callbacks keep a static readiness flag that isSurfaceViewReady
 * reports.
 */
package com.symerex.client.sys.media;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.symerex.client.mediaEngine.utils.Config;
import com.symerex.client.sys.Media;

/**
 * A RelativeLayout wrapped media player views (i.e. Surfaceview or
 * other view like texture view etc)
 */
public class AndroidMobiVideoView extends RelativeLayout implements
		SurfaceHolder.Callback,AndroidMediaPlayerManager.AndroidMediaScreenHooks
{
		private static final String TAG = "AndroidMobiVideoView";

		/** A static reference to the current player so that
		 *  we can force the surface view size based on current player choice.
		 */
		private static Media.Playback player = null;
		private static boolean isPlaying = false;

		/** SurfaceView in static member so that it will always be there 
		 */
		private static SurfaceView m_videoView = null;
		/**
		 * Static, so it tracks the shared surface whichever container received the callback.
		 */
		private static boolean m_surfaceViewCreated = false;
		/**
		 * Created once from the first context's main looper and shared; every add or remove of the
		 * surface is posted through it so view-tree changes run on the main thread.
		 */
		private static Handler g_handler = null;
		
        private Context m_ctx = null;

		public void debugMsg(String info) {
			if (Config.DEBUG) {
				Log.i(TAG, info);
			}
		}
		
		/**
		 * Chains through to the three-argument constructor, which does all the setup.
		 */
		public AndroidMobiVideoView(Context context)
		{
			this(context, null);

			m_ctx = context;
			if (g_handler == null)
			    g_handler = new Handler(context.getMainLooper());
		}

		public AndroidMobiVideoView(Context context, AttributeSet attrs)
		{
			this(context, attrs, 0);

			m_ctx = context;
			if (g_handler == null)
			    g_handler = new Handler(context.getMainLooper());
		}

		public AndroidMobiVideoView(Context context, AttributeSet attrs, int defStyle)
		{
			super(context, attrs, defStyle);
            m_ctx = context;
            if (g_handler == null)
                    g_handler = new Handler(context.getMainLooper());

			initMobiVideoView();
			
			if (attrs != null)
			{
				// Reads layout_width and layout_height from XML. getLayoutDimension returns a
				// pixel size or the MATCH_PARENT (-1) or WRAP_CONTENT (-2) codes, and -1 when
				// absent. These seed mWidth and mHeight, which setPlayer and setFullScreen use
				// before the first measure.
				TypedArray a = context.obtainStyledAttributes(attrs, new int[] 
						{
						    android.R.attr.layout_width,
						    android.R.attr.layout_height
						});
				mWidth = a.getLayoutDimension(0, -1);
				mHeight = a.getLayoutDimension(1, -1);
				a.recycle();
			}

			if (m_videoView == null)
			{
				// The surface outlives the container that made it, so it holds the application
				// context and not the first activity.
				m_videoView = new SurfaceView(context.getApplicationContext());
				debugMsg ("m_videoView = new SurfaceView ");
			}

			// Runs on every construction, also when the existing shared surface is reused.
			m_videoView.getHolder().setFormat(PixelFormat.RGBA_8888);
			debugMsg("[AndroidMobiVideoView] NEW VIDEOVIEW CONTAINER has child ="+this.getChildCount());
		}

		/**
		 * Last positive size found in the surface's layout params; while both are 0, onLayout
		 * stretches the surface over the whole container.
		 */
		int childWidth = 0;
		int childHeight = 0;
		/**
		 * Embedded (non-full-screen) size; setFullScreen restores it when leaving full screen.
		 */
		private int mWidth;
		private int mHeight;
		
		public void initMobiVideoView()
		{
			display = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			Log.i(TAG, "[AndroidMobiVideoView] initMobiVideoView DONE = " + this );
		}

		@Override
		protected void onMeasure (int widthMeasureSpec, int heightMeasureSpec) {
			/*
			 * Measures the children, takes the default size from the specs as this
			 * container's size and passes that size on to the current player.
			 */
			final int w = widthMeasureSpec;
			final int h = heightMeasureSpec;
			
		    this.measureChildren(w, h);

		    int width = getDefaultSize(this.getSuggestedMinimumWidth(), w);
			int height  = getDefaultSize(this.getSuggestedMinimumHeight(), h);

			this.setMeasuredDimension(width, height);
			debugMsg("[AndroidMobiVideoView] onMeasure: view Containter size =  " + width+"x"+height);
			// Skipped in full screen so that mWidth and mHeight keep the embedded size to return
			// to.
			if (!fullscreen) {
				mWidth = width;
				mHeight = height;
			}
			// player is static, so whichever container measures last sets the display size of the
			// shared player.
			if (null!=player) {
				debugMsg("[AndroidMobiVideoView] onMeasure: player set displaysize =  " + width+"x"+height);
				player.setDisplaySize(width, height);
			}

		}
		
		/**
		 * Add the surfaceview when it has not been added before
		 */
		public void addVideo(View videoView)
		{
			// Checked twice: here, and again on the main thread inside the runnable. The post is
			// asynchronous, so two calls may queue before either runs; the inner parent check
			// stops a second addView, which Android rejects for a view that already has a parent.
			if (this.getChildCount() > 0)
				debugMsg(  "[AndroidMobiVideoView] call addvideo and it has surfaceview already");
			else
					g_handler.post(new Runnable()
				{
					@Override
					public void run()
					{
					if (m_videoView.getParent() != null)
						debugMsg( " call addvideo and it has surfaceview already");
					else
					{
						
						AndroidMobiVideoView.this.addView(m_videoView);
 						 // The callback is added only on attach and removed in removeVideo, so the
 						 // container holding the surface is the one that receives its events.
 						 m_videoView.getHolder().addCallback(AndroidMobiVideoView.this);
 						 debugMsg("[AndroidMobiVideoView] call addvideo and add surfacevuew to container");
					}
					}
				});
		}
		
		public android.view.View getVideo()
		{
			return m_videoView;
		}

		/**
		 * Just remove the surfaceview child view, so that when
		 * video view is created next time, we can re-add it again
		 */
		public void removeVideo(android.view.View videoView)
		{
			// The argument is ignored; the shared surface and this container's callback are always
			// the ones removed.
			g_handler.post(new Runnable()
			{
				@Override
				public void run()
				{
				debugMsg( "[AndroidMobiVideoView] mobivideo view remove video called ");
				AndroidMobiVideoView.this.removeView(m_videoView);
				m_videoView.getHolder().removeCallback(AndroidMobiVideoView.this);
				}
			});
		}

		/**
		 * The layout function that locate where to put the surfaceview to play video
		 */
		protected void onLayout (boolean changed, int l, int t, int r, int b) {

			debugMsg("[AndroidMobiVideoView] ON LAY OUT CALLED "+changed);
			if (null != m_videoView)
			{
				RelativeLayout.LayoutParams layoutParam=(RelativeLayout.LayoutParams)m_videoView.getLayoutParams();

				if (null != layoutParam)
				{
					debugMsg("onLayout    bottomMargin = " + layoutParam.bottomMargin + " leftMargin = " + layoutParam.leftMargin + " rightMargin=" + layoutParam.rightMargin + " topMargin=" + layoutParam.topMargin);
					debugMsg("onLayout    Width = " + layoutParam.width+"x Height = " + layoutParam.height);
					// Zero or negative values such as MATCH_PARENT and WRAP_CONTENT are skipped,
					// so the last explicit size stays in force.
					if (layoutParam.width > 0 && layoutParam.height > 0)
					{
							childWidth = layoutParam.width;
							childHeight = layoutParam.height;
					}
				}
			}

			if (childWidth < 0 || childHeight < 0)
			{
				return;
			}

			if (this.getChildCount() == 0)
			{
				debugMsg("[AndroidMobiVideoView] ON LAY OUT CALLED: NO VIDEOVIEW SURFACEVIEW ");
				return;
			}

			final int widthCur = r-l;
			final int heightCur = b-t;

		        // Example: a 1280x720 container with a 960x540 surface gives borders 320 and 180,
		        // so the centred branch places the surface at (160, 90, 1120, 630).
		        final int wBorder = widthCur - childWidth;
		        final int hBorder = heightCur - childHeight;
			
			int childrenCount = this.getChildCount();

			if (fullscreen)
			{
				// use this view's screen location as offset
				int loc[] = new int[]{0,0};
				// Laying children out at (-x, -y) moves their top-left corner to the screen
				// origin, undoing the container's own offset; the right and bottom edges stay at
				// the container's size.
				this.getLocationOnScreen(loc);
				int x = loc[0], y = loc[1];

				if (Config.DEBUG)
				{
					// Checked only under Config.DEBUG; they expect setFullScreen to have sized the
					// container to the visible window frame.
					assert widthCur  == windowWidth;
					assert heightCur == windowHeight;
				}

				for(int i = 0; i < childrenCount; i++)
				{
					View v = this.getChildAt(i);
					if (v!=null) v.layout(-x, -y, widthCur, heightCur);
				}
			}
			else
			{
				debugMsg("onLayout: " + widthCur + "x" + heightCur);
				debugMsg("onLayout: l = " + l + ", t = " + t + ", r = " + r + ", b = " + b);

				// Fills when the surface already matches the container or when no explicit surface
				// size has been recorded yet.
				if ((widthCur == childWidth && heightCur == childHeight)
						|| (childWidth == 0 && childHeight == 0))
				{
					// fill screen
					for(int i = 0; i < childrenCount; i++)
					{
						View v = this.getChildAt(i);
						if (v!=null) v.layout(0,0, widthCur, heightCur);
					    debugMsg("onLayout: draw child @ 0,0, "+widthCur+","+heightCur);
					}
				}
				else
				{
					// center
					for(int i = 0; i < childrenCount; i++)
					{
						View v = this.getChildAt(i);
						if (v!=null) v.layout(wBorder/2, hBorder/2, widthCur-(wBorder/2), heightCur-(hBorder/2));
					    debugMsg("2 onLayout: draw child @ "+wBorder/2+","+hBorder/2+", "+(widthCur-(wBorder/2))+","+(heightCur-(hBorder/2)));
					}
				}
			}
		}
		
		/**
		 * Order matters: the size and this view go to the player first, then the surface is
		 * detached from any other container and attached here. The parent cast expects the
		 * surface's parent, when there is one, to be an AndroidMobiVideoView.
		 */
		public void setPlayer(Media.Playback p)
		{
			player = p;
			debugMsg("[AndroidMobiVideoView] SET PLAYER "+p+" with "+mWidth+"x"+mHeight);
			if (null != p) {
				p.setDisplaySize(mWidth, mHeight);
				p.setVideoView(this);
			}
			// It is possible that the surfaceview belong to oher viewgroup - remove that first
			AndroidMobiVideoView mvv = (AndroidMobiVideoView)m_videoView.getParent();
			if (null != mvv && mvv != this )
			{
				debugMsg("[AndroidMobiVideoView] SURFACE VIEW HAS PARENT !!!"+m_videoView.getParent());
				mvv.removeVideo(null);
			}
			addVideo(null); // just in case it hasnt been added even if the surfaceview has been created
			debugMsg(" SET PLAYER DONE ");
		}

		private Display display;
		private boolean fullscreen;
		protected int layer;
		private int windowWidth;
		private int windowHeight;
		private Rect windowRect;

		/**
		 * Needs layout params already set by a parent. The visible window frame is measured once
		 * and cached in windowRect, so later calls reuse the first size. setLayoutParams triggers
		 * a new measure and layout, in which onMeasure leaves mWidth and mHeight untouched while
		 * in full screen.
		 */
		public void setFullScreen(boolean t)
		{
			LayoutParams lpp = (LayoutParams) getLayoutParams();
			fullscreen = t;
			
			if (t)
			{
				if (windowRect == null)
				{
					windowRect = new Rect();
					getWindowVisibleDisplayFrame(windowRect);
					windowWidth = windowRect.width();
					windowHeight = windowRect.height();
				}
				
				lpp.width = windowWidth; 
				lpp.height = windowHeight;
			}
			else
			{
				lpp.width = mWidth; 
				lpp.height = mHeight;
			}
			setLayoutParams(lpp);
		}

		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width,
				int height)
		{
			// Records the surface size the same way onLayout does; the width and height passed by
			// the holder are only logged.
			RelativeLayout.LayoutParams layoutParam=(RelativeLayout.LayoutParams)m_videoView.getLayoutParams();
			if (null != layoutParam)
			{

				if (layoutParam.width > 0 && layoutParam.height > 0)
				{
						childWidth = layoutParam.width;
						childHeight = layoutParam.height;
				}
				debugMsg("surfaceChanged Width = " + width+"x Height = " + height);
				debugMsg("surfaceView    Width = " + childWidth+"x Height = " + childHeight);
			}
		}

		@Override
		public void surfaceCreated(SurfaceHolder holder)
		{
		debugMsg( "[AndroidMobiVideoView] surfaceCreated in mobivideoview = " + holder);
		m_surfaceViewCreated = true;
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder)
		{
		debugMsg( "[AndroidMobiVideoView] surfaceDestroyed in mobivideoview =" + holder);
		m_surfaceViewCreated = false;
		}

		@Override
		public boolean isSurfaceViewReady() {
			return m_surfaceViewCreated;
}
	}
