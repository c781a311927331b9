/*
 * Groups constant values for the media layer: an error code, several small enums, string keys, and
 * default variant names per aspect ratio. Two of the enums override toString so they print
 * lowercase text instead of the constant name.
 */
package com.symerex.client.media.constants;

public class MediaConstants {
	public static final class Errors {
		public static final int EXTERNAL_STREAM_SESSION_DENIED_AUTHORIZATION = 2000;
	}

	/**
	 * toString returns the lowercase text, so TV prints as "tv", while name() still gives "TV".
	 */
	public static enum MEDIA_CLASS {
		TV("tv"), VOD("vod"), VEVO("vevo");

		private final String text;

		private MEDIA_CLASS(String text) {
			this.text = text;
		}

		@Override
		public final String toString() {
			return text;
		}
	}

	public static enum MEDIA_TRANSPORT {
		HLS, FMP4
	}

	public static enum RIGHTS_MGMT_MODE {
		LOCAL, ONLINE
	}

	public static enum MEDIA_FINISH_TYPE {
		EOM, USER, ERROR
	}

	public static enum MEDIA_START_TYPE {
		NORMAL, RETRY, DOWNSHIFT, UPSHIFT
	}

	public static enum MEDIA_DECODER {
		NATIVE, TELVINEX
	}

	public static enum MEDIA_PLAYER {
		NATIVE, MOBI
	}

	public static enum MEDIA_TYPE {
		LIVE, LINEAR, VOD, MOVIE, TVSHOW
	}

	/**
	 * toString gives "media_access" for ACCESS and "media_error" for ERROR, not the constant
	 * names.
	 */
	public static enum MEDIA_EVENT {
		ACCESS("media_access"), ERROR("media_error");

		private final String text;

		private MEDIA_EVENT(String text) {
			this.text = text;
		}

		@Override
		public final String toString() {
			return text;
		}
	};

	public static enum LOG_LEVEL {
		ERROR, CORE, INFO, DEBUG
	};

	/**
	 * Same text as MEDIA_TRANSPORT.FMP4.name().
	 */
	public static final String TRANSPORT_TYPE_FMP4 = "FMP4";

	public static final String SKUID = "SKUID";
	public static final String VARIANT = "VARIANT";
	public static final String MID = "MID";
	public static final String VEVO_PARTNER_KEY = "PARTNER_KEY";
	public static final String VEVO_ISRC = "ISRC";

	// Default config variants per aspect ratio
	public static final String DEFAULT_CONFIG_VARIANT_16X9 = "H5_W270_H264_MP";
	public static final String DEFAULT_CONFIG_VARIANT_4X3 = "H5_S360_H264_MP";
}
