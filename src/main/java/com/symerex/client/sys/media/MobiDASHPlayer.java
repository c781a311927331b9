/*
 * Plays DASH manifests (.mpd) over http or from local files by driving a native streaming engine.
 * register maps both schemes to this class and loads two native libraries; player() then builds a
 * MobiDASHPlayerImp, which initialises the engine, applies a licence from the app assets and
 * starts helper threads. start() asks native code to open the URL asynchronously. The open event
 * that comes back through postEventFromNative makes the player open the engine on the native read
 * buffer and run it. State lives in static fields, so native events reach the most recently
 * created player.
 */
package com.symerex.client.sys.media;

import android.content.Context;
import android.os.Handler;

import com.symerex.client.mediaEngine.utils.AndroidUtil;
import com.symerex.client.sys.Media;
import com.symerex.client.sys.usagestatics.AndroidUsageStatistics;
import com.telvinex.OSMPEngine.voOnStreamSDK;
import com.telvinex.OSMPUtils.voOSOption;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class MobiDASHPlayer implements Media {
	private static final int ON_FILTER_EVENT = 0;
	private static final int ON_OPEN_EVENT = 1;

	private Context m_activity = null;
	private AndroidMediaPlayerManager.AndroidMediaScreenHooks m_screenHooks = null;
	private static AndroidUsageStatistics m_mda = null;
	private static Handler m_handler = null;
	/**
	 * Static and overwritten by each new MobiDASHPlayer, so the last manager passed in is the one
	 * kept.
	 */
	private static AndroidMediaPlayerManager m_manager = null;
	
	/**
	 * Shared by all player instances: set true when an engine is created and false on close, it
	 * controls the polling thread started in playbackEvent.
	 */
	private static boolean m_bEventRun = false;
	
	// protocol file types handled by this player
	private static final String[] SUPPORTED_MEDIA_FILE_TYPES = {
				".mpd",
	};

	private static final String[] SUPPORTED_LOCAL_MEDIA_FILE_TYPES = {
		".mpd",
	};

	/**
	 * Has an empty body, so every debugMsg call in this file produces no output.
	 */
	public static void debugMsg(String info)
	{
	}

	public MobiDASHPlayer(AndroidMediaPlayerManager manager)
	{
		m_activity = manager.getActivity();
		m_screenHooks = manager.getScreenHooks();
		m_handler = manager.getHandler();
		MobiDASHPlayer.m_manager = manager;
		MobiDASHPlayer.m_mda = manager.getMDA();
		}

	/**
	 * Register DASH protocol handler
	 */
	public static void register()
	{
		debugMsg(" Register MobiDASHPlayer Playback types ");
		// Both schemes accept only the .mpd suffix.
		AndroidMediaPlayerManager.registerPlayback("http", SUPPORTED_MEDIA_FILE_TYPES, MobiDASHPlayer.class);
		AndroidMediaPlayerManager.registerPlayback("file", SUPPORTED_LOCAL_MEDIA_FILE_TYPES, MobiDASHPlayer.class);

		AndroidUtil.loadLibrary("DASHKit");
		AndroidUtil.loadLibrary("dashsrc-jni");
	}

	@Override
	public Playback player(String url, Notification notification,
			MediaOptions options)
	{
		// Also stores the new player in the static m_playerImp, replacing any earlier one, so
		// later native open events go to it.
		return m_playerImp = new MobiDASHPlayerImp(url, notification, options, this.m_activity, m_screenHooks);
	}

	@Override
	public Playback getCurrentPlayback() {
		return null;
	}

	private static MobiDASHPlayerImp m_playerImp = null;

	public static class MobiDASHPlayerImp implements AndroidMediaPlayerManager.AndroidPlayback, voOnStreamSDK.onEventListener, Runnable
	{
		private String m_url = null;
        private Thread m_vomeThread = null;
        private voOnStreamSDK m_vomeEngine = null;
        private Context m_activity = null;
		
		public MobiDASHPlayerImp(String url, Notification notification, Media.MediaOptions options, Context activity, AndroidMediaPlayerManager.AndroidMediaScreenHooks screenHooks)
		{
			debugMsg(" MobiDASHPlayer Constructor ");
			m_url = url.indexOf("/")==0? "file://" + url : url;
            m_activity = activity;
			m_vomeEngine = new voOnStreamSDK();
			MobiDASHPlayer.m_bEventRun = true;
			m_vomeEngine.setEventListener(this);
            // Failures in engine init or licence setup are only logged, and construction still
            // goes on to start both threads.
            try {
                List<voOSOption> initOptionList = new ArrayList<voOSOption>();
                    voOSOption option = voOSOption.make(voOSOption.eVoOption.eoVideoRender, 1L);
                    initOptionList.add(option);

                m_vomeEngine.Init(m_activity, AndroidUtil.getLibPath(m_activity), null, 0L, 0L, 0L);
                // The licence is applied only when the asset could be read; getVOlicenseBytes
                // returns null on any read error.
                byte[] license = getVOlicenseBytes(m_activity, "voVidDec.dat");
                if (license != null)
                {
                    debugMsg(" set license result xx = " + m_vomeEngine.SetParam(43L, license));
                }
            }
			catch (Exception e){
                debugMsg(" VOCREATE GOT EXCEPTION !!!! " + e.getMessage());
			}
            playbackEvent();
            m_vomeThread = new Thread(this, "DashPlayerEngine");
            m_vomeThread.start();
		}

		@Override
		public void close()
		{
			// Clearing the shared flag ends the polling thread of every player, not only this
			// one's.
			MobiDASHPlayer.m_bEventRun = false;
			// The engine is stopped and released, as the other players do on close.
			m_vomeEngine.Stop();
			m_vomeEngine.Uninit();
			debugMsg(" closed called ");
		}

		/**
		 * This method and most of those below return a fixed value or do nothing; playback is
		 * driven through start, close and onOpened.
		 */
		@Override
		public int getDuration()
		{
			return 0;
		}

		@Override
		public int getVolume()
		{
			return 0;
		}

		@Override
		public boolean isPlaying()
		{
			return false;
		}

		@Override
		public void pause()
		{

		}

		@Override
		public boolean playlist(String mediaURL, MediaOptions options)
		{
			return false;
		}

		@Override
		public void resume()
		{
		}

		@Override
		public void setDisplaySize(int width, int height)
		{
		}

		@Override
		public void setMediaTime(long timeInSeconds)
		{
		}

		@Override
		public void setVideoView(Object videoView)
		{

		}

		@Override
		public void setVolume(int level)
		{
		}

		@Override
		public void stop()
		{
			debugMsg( " stop called ");
		}

		@Override
		public boolean start(String url, MediaOptions options) {
			debugMsg( " start called ");
			return false;
		}

		@Override
		public void start()
		{
			// Returns at once; the engine is opened later in onOpened, when native code reports
			// ON_OPEN_EVENT through postEventFromNative.
			nativeOpenAsync(m_url);
			debugMsg( " start without params called: nativeOpenAsync ");
		}

		@Override
		public boolean queuelist(String mediaURL)
		{
			return false;
		}

		@Override
		public long getMediaTime()
		{
			return 0;
		}

		@Override
		public Object getVideoView()
		{
			return null;
		}

		@Override
		public String[] getfmp4position()
		{
			return null;
		}

		@Override
		public boolean setClosedCaption(Object object)
		{
			return false;
		}

		@Override
		public Notification getCallback()
		{
			return null;
		}

		@Override
		public void setCallback(Notification notification)
		{

		}

		@Override
		public String[] getSubtitleLanguage()
		{
			return null;
		}

		@Override
		public void onNetworkInterfaceChanged(String ifc)
		{

		}

		@Override
		public void onTvOutStateChanged(boolean bConnect)
		{

		}

        @Override
        public int onEvent(int nEventID, int nParam1, int nParam2, Object obj)
        {
			debugMsg(" voPlayer's  onEvent "+nEventID + ":" + nParam1 + ":" +nParam2);
            return 0;
        }

		@Override
		public void setVideoAreaClear(boolean b)
		{

		}

        @Override
        public void run()
        {
             debugMsg(" dash player run() ");
        }

        private void playbackEvent()
        {
            new Thread(new Runnable() {
                @Override
                public void run()
                {
                    // Polls the shared flag every 10 ms and exits once close clears it; an
                    // interrupt is printed and the loop continues.
                    while(true)
                    {
                        if (!MobiDASHPlayer.m_bEventRun)
                        {
                            break;
                        }

                        try {
                            Thread.sleep(10);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }).start();
        }


        private byte[] getVOlicenseBytes(Context activity,String key)
        {
            try {// license file in assets folder
                // Copies the asset in 4096-byte chunks until read returns -1.
                InputStream in = activity.getAssets().open(key);
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int n = 0;
                while (-1 != (n = in.read(buffer))) {
                    output.write(buffer, 0, n);
                }
                return output.toByteArray();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        void onOpened()
        {
			if (null != m_vomeEngine)
			{
				// Boxes the native read-buffer pointer and hands it to the engine's Open, then
				// starts the engine with Run; both results are only logged.
				Integer readBufPtr = new Integer(MobiDASHPlayer.nativeGetReadBufPtr());
				debugMsg(" Engine Open called and got :" + m_vomeEngine.Open(readBufPtr, 2L) + "  by " + this);
				debugMsg(" Engine Run called and got :" + m_vomeEngine.Run());
			}
        }

	}
	
	public static void postEventFromNative(int event)
	{
		// ON_FILTER_EVENT is ignored and other codes match no case. ON_OPEN_EVENT needs player()
		// to have set m_playerImp first.
		switch(event)
		{
		case ON_FILTER_EVENT:
		    break;
		case ON_OPEN_EVENT:
			debugMsg( " ############## ");
			m_playerImp.onOpened();
		}
	}
	
	private native static void SetParam(int ID,long value);
	public native static long test2();
	public native static void nativeOpenAsync(String url);
	private native static int nativeGetReadBufPtr();
}
