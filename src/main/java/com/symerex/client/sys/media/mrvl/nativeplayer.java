/*
 * Bridges a native playback library to Java. It loads two native libraries and exposes native
 * control methods. It receives player events through postEventFromNative, which HandleEvent routes
 * to the callback of the AndroidPlayback given at construction. Caption events become a small JSON
 * message for renderClosedCaptions, which posts a delayed Runnable on the video view's parent to
 * write text into one row of a fifteen-row overlay. The overlay, the caption ring buffer and the
 * subtitle option are static and so shared by every instance. Most overlay helpers read mCCView
 * without a null check, so prepare4CC has to run before captions, pause or toggle-off events
 * arrive.
 */
package com.symerex.client.sys.media.mrvl;

import android.app.ActionBar;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Handler;
import android.text.Html;
import android.view.Gravity;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.symerex.client.mediaEngine.MobiSubtitleOpt;
import com.symerex.client.sys.Media;
import com.symerex.client.sys.media.AndroidMediaPlayerManager;

import org.json.JSONException;
import org.json.JSONObject;

public class nativeplayer {
	// //// Ralritix Player Events ///////////////////
	static final int NP_BUFFER = 1;
	/**
	 * Event codes that native code passes as the type argument of postEventFromNative; NP_STARTED
	 * and NP_PROTOCOL_ERROR have no case in HandleEvent and fall through to default.
	 */
	static final int NP_DURATION = 2;
	static final int NP_ERROR = 3;
	static final int NP_PLAYING = 4;
	static final int NP_PAUSED = 5;
	static final int NP_STARTED = 6;
	static final int NP_STOPPED = 7;
	static final int NP_CLOSED = 8;
	static final int NP_MEDIA_END = 9;
	static final int NP_PROTOCOL_ERROR = 10;
	static final int NP_SIZE = 11;
	static final int NP_PARENTAL = 12;
	static final int NP_CAPTION = 13;
	static final int NP_ITEMSTART = 14;
	static final int NP_FRAGEND = 15;

	private static final String TAG = "CC DEBUG";

	private Media.Notification mCallbacks;
	private int mNativeContext = 0;

	/**
	 * Subtracted from the caption time in HandleEvent and added back in renderClosedCaptions; at
	 * zero both steps leave the time unchanged.
	 */
	private static final int captionOffset = 0;
	private static LinearLayout mCCView = null;
	static final int CAPTION_BUFFER_SIZE = 40;
	/**
	 * Ring of the most recently scheduled caption Runnables, kept so removeClosedCaptionsOnSeek
	 * can cancel them; rCount is the next slot and wraps from 39 back to 0.
	 */
	private static Runnable[] captionRunnables = new Runnable[CAPTION_BUFFER_SIZE];
	private static int rCount = 0;
	private static MobiSubtitleOpt m_ccOpt = new MobiSubtitleOpt();
	/**
	 * Media time cached by renderClosedCaptions and reused while consecutive captions share the
	 * same time value.
	 */
	private static long currentMediaTime = -1;
	private boolean mCCState = true;
	private long maxMediaTime = -1;
	/**
	 * Time of the previous caption; rows of one caption arrive with the same time, so only the
	 * first row queries the player clock.
	 */
	private long lastCaptionTime = -1;
	private long deltaCaptionTime = -1;
	private boolean isChildViewAdded = false;

	private AndroidMediaPlayerManager.AndroidPlayback mPlayback;
	private Context mContext;
	private LinearLayout ll;

	static {
		// Runs once at class initialisation, so the native methods below are bound before any
		// instance exists.
		System.loadLibrary("ralritix_player");
		System.loadLibrary("nativeplayer-jni");
	}

	public nativeplayer(AndroidMediaPlayerManager.AndroidPlayback mPlayback, Context mContext) {
		this.mPlayback = mPlayback;
		this.mContext = mContext;
	}

	// this is called from jni
	private static void postEventFromNative(Object obj, int type, int arg1, int arg2, int arg3, int arg4, String aStr) {
		// obj is whatever native code registered; anything other than a nativeplayer throws
		// ClassCastException here.
		nativeplayer mp = (nativeplayer) obj;
		mp.HandleEvent(type, arg1, arg2, arg3, arg4, aStr);
	}

	private void HandleEvent(int type, int arg1, int arg2, int arg3, int arg4, String aStr) {
		switch (type) {
		case NP_BUFFER:
			mPlayback.getCallback().onBuffering(mPlayback, arg1);
			break;

		case NP_DURATION:
			mPlayback.getCallback().onMediaDuration(mPlayback, arg1);
			System.out.println(" MediaCallback: ON MEDIA DURATION 9: mCallbacks= "+mPlayback.getCallback());
			break;

		case NP_ERROR:
			// The code is reported both as eight hex digits and raw, e.g. 255 becomes "000000ff".
			mPlayback.getCallback().onProtocolError(mPlayback, String.format("%08x", arg1), arg1);
			break;

		case NP_PLAYING:
			mPlayback.getCallback().onPlaying(mPlayback);
			// Playing re-enables the per-instance caption state that the scheduled caption
			// Runnables check when they fire.
			updateCurrentCCState(true);
			break;

		case NP_PAUSED:
			// Captions are hidden before the pause is reported, so stale text does not stay on a
			// paused frame.
			clearClosedCaptionsonPause();
			mPlayback.getCallback().onPaused(mPlayback);
			break;

		case NP_STOPPED:
			mPlayback.getCallback().onStopped(mPlayback);
			break;

		case NP_CLOSED:
			mPlayback.getCallback().onClosed(mPlayback);
			break;

		case NP_MEDIA_END:
			mPlayback.getCallback().onEndOfMedia(mPlayback);
			break;

		case NP_SIZE:
			mPlayback.getCallback().onSizeAvailable(mPlayback, arg1, arg2);
			break;
		case NP_PARENTAL:
			mPlayback.getCallback().onMediaMetadata(mPlayback, aStr);
			break;
		// NP_CAPTION: arg1 is the caption time, arg2 the row and aStr the text, wrapped as
		// {"caption":{"time","row","text"}}. When mShowSubtitle is false but mCCState is true,
		// renderClosedCaptions only clears the rows.
		case 13:
			try {
				JSONObject caption_msg = new JSONObject();
				JSONObject caption = new JSONObject();
				caption_msg.put("caption", caption);
				caption.put("time", arg1 - captionOffset);
				caption.put("row", arg2);
				caption.put("text", aStr);
				if (m_ccOpt.mShowSubtitle || getCurrentCCState() == true) {
					renderClosedCaptions(caption_msg.toString());
				} // end if CC enabled
			} catch (JSONException e) {
				e.printStackTrace();
			}
			break;

		case NP_ITEMSTART:
			try {
				// aStr must be JSON holding "Url"; parse failures are printed and the event is
				// dropped.
				JSONObject jsonUrl = new JSONObject(aStr);
				mPlayback.getCallback().onUrlChanged(mPlayback, jsonUrl.getString("Url"), 0.0f);
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;

		case NP_FRAGEND:
			try {
				mPlayback.getCallback().onMediaStats(mPlayback, aStr);
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		default:
			break;
		}
	}

	public native Point nativeGetOutputResolution();

	public native void nativeClearScreen();

	public native void nativeSetScreenCoordinates(int x, int y, int width,
			int height);

	public native void nativeVideoSetScaling(Rect dst, Rect offset);

	public static native boolean nativeIsHDCPConnected();

	public native String nativeMKGetInfo(String key);

	public native long nativecreate(String url, String pl, String opts,
			String hdr, String drm, long f_resume);

	public native long nativeopen(String pl, long flags);

	public native long nativerun();

	public native long nativedestroy();

	public native long nativepause();

	public native long nativestop();

	public native long nativeclose();

	public native long nativeseek(long msec);

	public native long nativegetDuration();

	public native long nativegetPos();

	public native long nativegetParam(long id);

	public native long nativesetParam(long id, long value);

	public native long nativegetStatus();

	public native int nativeTestSourceConnected();

	public native long nativeQueuePlaylist(String pl);

	public native long nativeMKSetOption(String key, String value);

	public native long nativeMKSetOptionF(String pl);

	public native long nativeMKSetOptions(String pl);

	// Builds the caption overlay: a vertical layout holding one TextView per caption row.
	private static LinearLayout createCCoverlay(Context ctx) {
		// Children 0 to 14 are the caption rows; every helper below loops over exactly 15 children
		// and casts each to TextView, so the count here must stay in step.
		LinearLayout mstCCView = new LinearLayout(ctx);
		mstCCView.setVisibility(View.VISIBLE);
		mstCCView.setOrientation(LinearLayout.VERTICAL);
		mstCCView.setLayoutParams(new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL));
		mstCCView.setHorizontalGravity(Gravity.CENTER_HORIZONTAL);
		ActionBar.LayoutParams tvParams = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT, Gravity.FILL_HORIZONTAL);

		TextView tv0 = new TextView(ctx);
		TextView tv1 = new TextView(ctx);
		TextView tv2 = new TextView(ctx);
		TextView tv3 = new TextView(ctx);
		TextView tv4 = new TextView(ctx);
		TextView tv5 = new TextView(ctx);
		TextView tv6 = new TextView(ctx);
		TextView tv7 = new TextView(ctx);
		TextView tv8 = new TextView(ctx);
		TextView tv9 = new TextView(ctx);
		TextView tv10 = new TextView(ctx);
		TextView tv11 = new TextView(ctx);
		TextView tv12 = new TextView(ctx);
		TextView tv13 = new TextView(ctx);
		TextView tv14 = new TextView(ctx);
		tv0.setVisibility(View.VISIBLE);
		tv1.setVisibility(View.VISIBLE);
		tv2.setVisibility(View.VISIBLE);
		tv3.setVisibility(View.VISIBLE);
		tv4.setVisibility(View.VISIBLE);
		tv5.setVisibility(View.VISIBLE);
		tv6.setVisibility(View.VISIBLE);
		tv7.setVisibility(View.VISIBLE);
		tv8.setVisibility(View.VISIBLE);
		tv9.setVisibility(View.VISIBLE);
		tv10.setVisibility(View.VISIBLE);
		tv11.setVisibility(View.VISIBLE);
		tv12.setVisibility(View.VISIBLE);
		tv13.setVisibility(View.VISIBLE);
		tv14.setVisibility(View.VISIBLE);

		tv0.setLayoutParams(tvParams);
		tv1.setLayoutParams(tvParams);
		tv2.setLayoutParams(tvParams);
		tv3.setLayoutParams(tvParams);
		tv4.setLayoutParams(tvParams);
		tv5.setLayoutParams(tvParams);
		tv6.setLayoutParams(tvParams);
		tv7.setLayoutParams(tvParams);
		tv8.setLayoutParams(tvParams);
		tv9.setLayoutParams(tvParams);
		tv10.setLayoutParams(tvParams);
		tv11.setLayoutParams(tvParams);
		tv12.setLayoutParams(tvParams);
		tv13.setLayoutParams(tvParams);
		tv14.setLayoutParams(tvParams);

		mstCCView.addView(tv0, tvParams);
		mstCCView.addView(tv1, tvParams);
		// addView without params reuses the tvParams already set on each view, so all rows end up
		// with the same layout.
		mstCCView.addView(tv2);
		mstCCView.addView(tv3);
		mstCCView.addView(tv4);
		mstCCView.addView(tv5);
		mstCCView.addView(tv6);
		mstCCView.addView(tv7);
		mstCCView.addView(tv8);
		mstCCView.addView(tv9);
		mstCCView.addView(tv10);
		mstCCView.addView(tv11);
		mstCCView.addView(tv12);
		mstCCView.addView(tv13);
		mstCCView.addView(tv14);
		return mstCCView;
	}

	private void addCCView(final Context ctx) {
		SurfaceView sView = (SurfaceView) mPlayback.getVideoView();
		if (sView != null) {
			// The overlay is attached to the parent of the player's SurfaceView, which must be a
			// PEVideoView.
			final PEVideoView mVideoView = (PEVideoView) sView.getParent();

			// Styling runs on the calling thread before the attach is posted, and needs mCCView
			// already built by createCCoverlay.
			setCaptionsStyle(nativeplayer.mCCView);

			// View tree changes are posted to the main looper because they must run on the UI
			// thread.
			Handler ccHandler = new Handler(ctx.getMainLooper());
			Runnable addCCRun = new Runnable() {

				@Override
				public void run() {
					try {
						// Detaching first keeps addView from throwing when the overlay already has
						// a parent from an earlier call.
						FrameLayout p = (FrameLayout) nativeplayer.mCCView.getParent();

						if (p != null) {
							p.removeView(nativeplayer.mCCView);
						}
						ActionBar.LayoutParams cParams = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL);

						int height = mVideoView.getHeight();
						int width = mVideoView.getWidth();

						// Padding is derived from the view height only. For height 1080: top 216,
						// left and right 356, bottom 72, and the applied top padding is 216/3 =
						// 72.
						int top = (height * 20) / 100;
						int left = (height * 33) / 100;

						int bottom = top / 3;
						int right = left;

						nativeplayer.mCCView.setPadding(left, top / 3, right, bottom);

						mVideoView.addView(nativeplayer.mCCView, cParams);

						mVideoView.bringChildToFront(nativeplayer.mCCView);

						mVideoView.setVisibility(View.VISIBLE);

					} catch (Exception e) {
					}

				}
			};

			ccHandler.post(addCCRun);
		} // End if (sView != null)
	} // end addCC

	private void setCaptionsStyle(LinearLayout div) {
		LinearLayout ccLayout = nativeplayer.mCCView;
		int numChild = 15;

		for (int i = 0; i < numChild; i++) {
			TextView t = (TextView) ccLayout.getChildAt(i);

			t.setText("");
			t.setTextColor(Color.WHITE);
			t.setBackgroundColor(Color.BLACK);
			t.setTextSize(20);
			t.setTypeface(Typeface.MONOSPACE);
			t.setVisibility(View.VISIBLE);
		}
		ccLayout.setVisibility(View.VISIBLE);
	}

	private void clearCaptions() {
		LinearLayout ccLayout = nativeplayer.mCCView;
		if (ccLayout != null) {
			int numChild = 15;

			for (int i = 0; i < numChild; i++) {
				TextView t = (TextView) ccLayout.getChildAt(i);

				t.setText("");

			}

		}
	}

	private void fillCaptions() {
		LinearLayout ccLayout = nativeplayer.mCCView;
		int numChild = 15;

		for (int i = 0; i < numChild; i++) {
			TextView t = (TextView) ccLayout.getChildAt(i);
			// Fills every row with numbered placeholder text, e.g. row 3 gets "......Caption
			// Testing.........3".
			t.setText("......Caption Testing........." + i);
		}
	}

	private void turnoffCaptions() {
		LinearLayout ccLayout = nativeplayer.mCCView;
		// Hides the whole overlay; the next caption Runnable sets it visible again.
		nativeplayer.mCCView.setVisibility(View.INVISIBLE);
		int numChild = 15;

		for (int i = 0; i < numChild; i++) {
			TextView t = (TextView) ccLayout.getChildAt(i);
			t.setText("");
		}
	}

	public void renderClosedCaptions(final String s_msg) {

		final SurfaceView s = (SurfaceView) mPlayback.getVideoView();
		// thisRow is the ring-buffer slot for this message, captured before rCount advances, not
		// the caption row.
		final int thisRow = rCount;

		if (s != null) { // If viable surface view
			PEVideoView mVideoView = (PEVideoView) s.getParent();
			if (mVideoView != null) {
				// With subtitles off, every message only clears the rows.
				if (m_ccOpt.mShowSubtitle == false) {
					mVideoView.post(new Runnable() {
						@Override
						public void run() {
							clearCaptions();
							return;
						}
					});
				} else {
					if (s_msg != null) {
						try {
							JSONObject msg = new JSONObject(s_msg);
							JSONObject caption = msg.optJSONObject("caption");

							String captionText;
							if (caption != null) {
								try {
									captionText = caption.getString("text");
								} catch (JSONException e) {
									captionText = null;
								}
							} else {
								captionText = null;
							}
							final String text = captionText;
							int time = caption.getInt("time");
							int row = caption.getInt("row");

							long mediaTime = currentMediaTime;
							// Media time is queried only when the caption time changes, and
							// maxMediaTime keeps the highest value seen.
							if (time != this.lastCaptionTime) {
								mediaTime = mPlayback.getMediaTime();
								if (mediaTime > this.maxMediaTime) {
									this.maxMediaTime = mediaTime;
								}
								currentMediaTime = mediaTime;
							}

							this.lastCaptionTime = time;
							// The delay is the caption time minus media time, e.g. caption 12000
							// at media time 10500 waits 1500 ms.
							time += (captionOffset - mediaTime);
							if (time < 0 || mediaTime == 0) { // mediaTime
																// isn't set yet
								time = 4500; // fall back to a 4.5 second delay
							}

							// Captions 30 seconds or more ahead, or without text, are not
							// scheduled, but their ring slot is still consumed below.
							if (time < 30000 && text != null) { // drop anything scheduled for
												// >= 30 seconds out

								final int finalRow = row;

								Runnable myRunnable = new Runnable() {

									@Override
									public void run() {
										// The state is checked when the Runnable fires rather than
										// when it is scheduled, so turning captions off cancels
										// text already queued.
										if (getCurrentCCState() == true) {
											LinearLayout ccLayout = nativeplayer.mCCView;
											// Not really necessary but just paranoid anyway.
											ccLayout.setVisibility(View.VISIBLE);
											// An empty row 0 clears every row; an empty text on
											// any other row just blanks that row.
											if (finalRow != 0 || !text.isEmpty()) {
												// getChildAt returns null for rows outside 0 to 14,
												// so such captions are skipped.
												TextView t = (TextView) ccLayout.getChildAt(finalRow);

												if (t != null) {
													t.setVisibility(View.VISIBLE);
													// Spaces become &nbsp; so that HTML does not
													// collapse runs of spaces. The extra space at each
													// end pads the text inside its black background.
													t.setText(Html.fromHtml("&nbsp;" + text.replace(" ", "&nbsp;") + "&nbsp;")); 
												}
												return;
											} // end if !empty
										}
										clearCaptions();
								    }
								};
							    // Storing the Runnable lets a seek cancel it before it fires.
							    captionRunnables[thisRow] = myRunnable;
								mVideoView.postDelayed(myRunnable, time);
							}

						} catch (JSONException e) {
							e.printStackTrace();
						}
						// Advances for every non-null message, including dropped captions and JSON
						// failures.
						rCount++;
						rCount = rCount % CAPTION_BUFFER_SIZE;
					} // s_msg not null
				}
			} // mVideoView not null
		} // s viable surface view
	} // end renderClosedCaptions

	public void clearClosedCaptionsonPause() {
		final SurfaceView s = (SurfaceView) mPlayback.getVideoView();
		// Assumes the player still has a video view, since s is not null-checked.
		PEVideoView mVideoView = (PEVideoView) s.getParent();
		// Posted to the view so the overlay change runs on the UI thread.
		mVideoView.post(new Runnable() {
			@Override
			public void run() {
				turnoffCaptions();
				return;
			}
		});
	}

	public void removeClosedCaptionsOnSeek() {
		final SurfaceView s = (SurfaceView) mPlayback.getVideoView();
		PEVideoView mVideoView = (PEVideoView) s.getParent();
		// Cancels only Runnables still waiting; text already drawn stays until the next caption or
		// clear.
		for (int i = 0; i < CAPTION_BUFFER_SIZE; i++) {
			mVideoView.removeCallbacks(captionRunnables[i]);
		}
		// Restarts slot assignment so the next caption goes into slot 0.
		rCount = 0;
	}

	public void toggleClosedCaptions(boolean bValue) {
		if (bValue) {
			// Enabling only sets the shared flag; the overlay reappears when the next caption
			// Runnable runs.
			m_ccOpt.mShowSubtitle = bValue;
		} else {
			m_ccOpt.mShowSubtitle = bValue;
			final SurfaceView s = (SurfaceView) mPlayback.getVideoView();
			PEVideoView mVideoView = (PEVideoView) s.getParent();
			// Disabling hides the overlay on the UI thread; Runnables already queued still fire
			// and draw if mCCState is true.
			mVideoView.post(new Runnable() {
			@Override
			public void run() {
				turnoffCaptions();
				return;
			} }); 
		}
	}

	public boolean getCurrentCCState() {
		// Per-instance gate, set true on NP_PLAYING, checked by HandleEvent and by each caption
		// Runnable.
		return mCCState;
	}

	public void updateCurrentCCState(boolean flag) {
		mCCState = flag;
	}

	public void prepare4CC() {
		// Each call builds a new overlay and replaces the shared static one before styling it and
		// posting the attach.
		mCCView = createCCoverlay(mContext);
		addCCView(mContext);
	}

} // end native player
