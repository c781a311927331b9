/*
 * Holds the latest playback statistics parsed from a JSON string, and offers static helpers that
 * turn raw counts into display text. handleMediaStats overwrites every field on each successful
 * parse, and the getters return whatever the last parse stored.
 */
package com.symerex.client.media.stats;

import org.json.JSONException;
import org.json.JSONObject;

public class MediaStats {
	/**
	 * Values above 1000 are divided by 1000 and shown with two decimals, so 2500 gives "2.50
	 * Mbps". Values of 1000 or less stay whole, so 800 gives "800 Kbps". String.format uses the
	 * default locale, so the decimal separator can differ.
	 */
	public static String formatBitrate(long bitrate) {
		return bitrate > 1000 ? String.format("%.2f Mbps", (double) bitrate / 1000) : String.format("%d Kbps", bitrate);
	}

	/**
	 * Divides by 1048576, so 1572864 gives "1.50 MB".
	 */
	public static String formatBytes(long bytes) {
		int unit = 1024 * 1024;
		return String.format("%.2f MB", (double) bytes / unit);
	}

	private String mCurrVariant;
	private long mVideoBitrate;
	private int mVideoHeight;
	private int mVideoWidth;
	private long mDownloadRate;
	private long mBytesReceived;
	private long mAudioBitrate;
	private String mAudioChannels;
	private String mAudioCodec;
	private String mAudioSampleRate;
	private String mAudioLanguage;
	private String mVideoCodec;
	private String mVideoFrameRate;
	private String mCCLanguage;
	private String mCCType;
	private String mSubtitleLanguage;
	private String mSubtitleType;

	public String getCurrentVariant() {
		return mCurrVariant;
	}

	public long getVideoBitrate() {
		return mVideoBitrate;
	}

	public int getVideoHeight() {
		return mVideoHeight;
	}

	public int getVideoWidth() {
		return mVideoWidth;
	}

	public long getDownloadRate() {
		return mDownloadRate;
	}

	public long getBytesReceived() {
		return mBytesReceived;
	}

	public long getAudioBitrate() {
		return mAudioBitrate;
	}

	public String getAudioChannels() {
		return mAudioChannels;
	}

	public String getAudioCodec() {
		return mAudioCodec;
	}

	public String getAudioSampleRate() {
		return mAudioSampleRate;
	}

	public String getAudioLanguage() {
		return mAudioLanguage;
	}

	public String getVideoCodec() {
		return mVideoCodec;
	}

	public String getVideoFrameRate() {
		return mVideoFrameRate;
	}

	public String getCCLanguage() {
		return mCCLanguage;
	}

	public String getCCType() {
		return mCCType;
	}

	public String getSubtitleLanguage() {
		return mSubtitleLanguage;
	}

	public String getSubtitleType() {
		return mSubtitleType;
	}

	/**
	 * Each successful call replaces all fields. Missing keys give null for currVariant, 0 for the
	 * numeric fields, and an empty string for the other text fields, since optString defaults to
	 * empty. If parsing throws, the exception is printed and every field keeps its previous value.
	 */
	public void handleMediaStats(String jsonString) {
		JSONObject jsonObj;
		try {
			jsonObj = new JSONObject(jsonString);
			mCurrVariant = jsonObj.optString("currVariant", null);
			mBytesReceived = jsonObj.optLong("bytesReceived", 0);
			mVideoBitrate = jsonObj.optLong("videoBitrate", 0);
			mVideoHeight = jsonObj.optInt("videoHeight");
			mVideoWidth = jsonObj.optInt("videoWidth");

			mDownloadRate = jsonObj.optLong("downloadRate", 0);

			mAudioBitrate = jsonObj.optLong("audioBitrate", 0);
			mAudioChannels = jsonObj.optString("audioChannels");
			mAudioSampleRate = jsonObj.optString("audioSampleRate");
			mAudioCodec = jsonObj.optString("audioCodec");
			mAudioLanguage = jsonObj.optString("audioLanguage");

			mVideoCodec = jsonObj.optString("videoCodec");
			mVideoFrameRate = jsonObj.optString("videoFrameRate");

			mCCLanguage = jsonObj.optString("ccLanguage");
			mCCType = jsonObj.optString("ccType");

			mSubtitleLanguage = jsonObj.optString("subtitleLanguage");
			mSubtitleType = jsonObj.optString("subtitleType");

		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
