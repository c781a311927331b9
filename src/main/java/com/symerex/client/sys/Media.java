package com.symerex.client.sys;

public interface Media {

	public static class MediaOptions {
		public static final int PROXY_DEFAULT = 0;
		public static final int PROXY_FORCE   = 1;
		public static final int PROXY_AVOID   = 2;

		/**
		 * Shared instance with every field null, 0 or false, and useProxy PROXY_DEFAULT. iface,
		 * startTime and the buffer fields are not final, so a write to DEFAULT is seen by every
		 * holder.
		 */
		public static final MediaOptions DEFAULT = new MediaOptions();

		public final String apn;
		public final String apnUsername;
		public final String apnPasswd;
		public final String proxyHost;
		public final int    proxyPort;
		public final int    useProxy;	// one of PROXY_DEFAULT, PROXY_FORCE, PROXY_AVOID
		public       int    iface;
		public final byte[] license;
		public final int    license_offset;
		public final int    license_length;
		public final int    buffer;
		public final boolean tvout;
		public long startTime;			// 0 unless given to the constructor
		public int mp_buffer_size_start_ms;

		public int mp_buffer_size_low_ms;
		public int mp_buffer_size_high_ms;
		public int mp_buffer_size_underrun_ms;

		public final String[][] policy;
		public final long servertime;

		/**
		 * Delegates with startTime 0, the same result as the 14-argument constructor.
		 */
		public MediaOptions() {
			this(null, null, null, null, 0, 0, 0, null, 0, 0, 0, false, null, 0, 0);
		}

		public MediaOptions(String apn, String apnUsername, String apnPasswd,
				String proxyHost, int proxyPort, int useProxy,
				int iface, byte[] license, int license_offset, int license_length, 
				int buffer, boolean tvout, String[][] policy, long servertime, long startTime) {

			this.apn = apn;
			this.apnUsername = apnUsername;
			this.apnPasswd = apnPasswd;
			this.proxyHost = proxyHost;
			this.proxyPort = proxyPort;
			this.useProxy = useProxy;
			this.iface = iface;
			// The array is kept by reference, not copied. license_offset and license_length are
			// stored without being checked against it.
			this.license = license;
			this.license_offset = license_offset;
			this.license_length = license_length;
			this.buffer = buffer;
			this.tvout = tvout;
			this.policy = policy;
			this.servertime = servertime;
			// The four buffer sizes start at 0 whichever constructor is used; they can only be set
			// afterwards.
			this.mp_buffer_size_high_ms = 0;
			this.mp_buffer_size_low_ms = 0;
			this.mp_buffer_size_start_ms = 0;
			this.mp_buffer_size_underrun_ms = 0;
			this.startTime = startTime;
		}
		
		/**
		 * Same as the constructor above except that startTime is fixed at 0.
		 */
		public MediaOptions(String apn, String apnUsername, String apnPasswd,
				String proxyHost, int proxyPort, int useProxy,
				int iface, byte[] license, int license_offset, int license_length, 
				int buffer, boolean tvout, String[][] policy, long servertime) {

			this.apn = apn;
			this.apnUsername = apnUsername;
			this.apnPasswd = apnPasswd;
			this.proxyHost = proxyHost;
			this.proxyPort = proxyPort;
			this.useProxy = useProxy;
			this.iface = iface;
			this.license = license;
			this.license_offset = license_offset;
			this.license_length = license_length;
			this.buffer = buffer;
			this.tvout = tvout;
			this.policy = policy;
			this.servertime = servertime;
			this.mp_buffer_size_high_ms = 0;
			this.mp_buffer_size_low_ms = 0;
			this.mp_buffer_size_start_ms = 0;
			this.mp_buffer_size_underrun_ms = 0;
			this.startTime = 0;
		}
		
		/**
		 * Only tvout, startTime and policy take part. apn, proxy settings, iface, license, buffer
		 * and servertime are ignored. The parameter type makes this an overload of Object.equals
		 * rather than a replacement, and hashCode is unchanged. A null o throws
		 * NullPointerException.
		 */
		public boolean equals(MediaOptions o) {
			if (this.tvout != o.tvout) 
				return false;
			if (this.startTime != o.startTime) 
				return false;
			
			// only the first two entries of each policy row are compared
			if (this.policy != null && o.policy != null) {
				// A null policy on only one side gives false. Rows are compared in order and
				// ignoring case. Each row must hold at least two non-null entries, or an exception
				// is thrown.
				if (this.policy.length != o.policy.length) 
					return false;
				for (int i = 0; i < this.policy.length; i ++) {
					if (!this.policy[i][0].equalsIgnoreCase(o.policy[i][0]))
						return false;
					if (!this.policy[i][1].equalsIgnoreCase(o.policy[i][1]))
						return false;
				}
			}
			else if (this.policy != o.policy)
				return false;
			
			return true;
		}
	}

	/**
	 * ERROR is -1, state codes run 0 to 5 and event codes 6 to 15, so no two constants share a
	 * value.
	 */
	public static final int ERROR = -1;
	
	public static final int CLOSED      = 0;
	public static final int STARTED     = 1;
	public static final int STOPPED     = 2;
	public static final int BUFFERING   = 3;
	public static final int PLAYING     = 4;
	public static final int END_OF_MEDIA = 5;
	
	public static final int SIZE    = 6;
	public static final int STATUS  = 7;
	public static final int PREEMPTED = 8;
	public static final int RESUMABLE = 9;
	public static final int URL_CHANGED = 10;
	
	public static final int PROGRESS = 11;
	public static final int PAUSED = 12;
	public static final int DURATION = 13;
	public static final int STATS = 14;
	public static final int METADATA = 15;
									
	public interface Notification {		
		void onManifestDownload(); 
		void onStarted(Playback player);
		void onStopped(Playback player);
		void onClosed(Playback player);
		void onBuffering(Playback player, int percent);
		void onPlaying(Playback player);
		void onPaused(Playback player);
		void onSizeAvailable(Playback player, int width, int height);
		void onStatus(Playback player, String status);
		void onPreempted(Playback player);
		void onResumable(Playback player);
		void onUrlChanged(Playback player, String url, float duration);
		void onProgress(Playback player, int progress);
		void onProgress(Playback player, int progress, int total);
		void onEndOfMedia(Playback player);
		void onID3Tag(Playback player, String data, byte[] raw_data);
		/**
		 * The three overloads differ only in the type of data. Java picks one by the argument's
		 * static type, so an int argument reaches the int form, not the long one.
		 */
		void onProtocolError(Playback player, String response, long data);
		void onProtocolError(Playback player, String response, String data);
		void onProtocolError(Playback player, String response, int data);
		void onError(Playback player, String error);
		void onMediaStats(Playback player, String stats);
		void onMediaMetadata(Playback player, String metadata);
		void onMediaDuration(Playback player, int duration); 
	}

	/**
	 * @param url the media URL
	 * @param callback the call-back listener
	 * @param options the options for this media
	 * @return a Playback object representing the url
	 */
	Playback player(String url, Notification callback, MediaOptions options);

	Playback getCurrentPlayback();

	public interface Playback {
		void setCallback(Notification callback);
		Notification getCallback();

		boolean setClosedCaption(Object object);

		void setVideoView(Object object);
		Object getVideoView();

		/** starts (or restarts) the video the player was created for */
		void start();

		/**
		 * starts the selected video
		 * 
		 * @param url of the video
		 * @param options defined in MediaOptions to control this playback
		 * @return false in case of an error
		 */
		boolean start(String url, MediaOptions options);

		/**
		 * add or inserts selected video to playlist (call start to start the playlist)
		 * 
		 * @param url of the video
		 * @param options defined in MediaOptions to control this playback
		 * @return true on success, false in case of an error
		 */
		boolean playlist(String url, MediaOptions options);

		/**
		 * queue the selected video (call start to start the playlist)
		 * @param url of the video
		 * @return true on success, false in case of an error
		 */
		boolean queuelist(String url);

		void setVideoAreaClear(boolean clearTheScreen);
		void setDisplaySize(int width, int height);

		void pause();
		void resume();

		void stop();
		void close();

		void setMediaTime(long seekTime);
		long getMediaTime();

		void setVolume(int vol);
		int getVolume();
		boolean isPlaying();
		int getDuration();
		
		String[] getSubtitleLanguage();
		String[] getfmp4position();
	}
}
