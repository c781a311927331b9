/*
 * Fetches a playlist as JSON over HTTP, turns the entries of its "clip_list.video" array into
 * engine playlist items, asks the application's URL builder to resolve each item's address, and
 * then hands the finished list to the media engine. HttpTask replies come back through Response,
 * which uses the request tag to pick the next step, so a template request leads to a playlist
 * request and then to preparePlaylist. The engine's callbacks onItemStart and updatePlaylist track
 * which item and fragment are playing. When playback reaches a precomputed refresh point, the next
 * clip-linear playlist is requested. Each new playlist is staged in the mNxt* fields and swapped
 * into the mCurr* fields once the engine moves past the last item of the current one.
 */
package com.symerex.client.mediaEngine;

import android.os.Build;
import android.util.Log;

import com.symerex.client.mediaEngine.utils.HttpTask;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Mobiplaylist
		implements MobiMediaEngine.MobiPlaylistHandler, HttpTask.HttpResponse {
	private static final String TAG = "MobiPlaylist";
	
	// JSON Parsing strings
	private static String URL_TEMPLATE_TABLE = "template";
	private static String CLIPLINEAR_TEMPLATE = "cliplinear_template";
	private static String VOD_PLAYLIST_TEMPLATE = "vod_playlist_template";
	private static String CLIPLINEAR_PLAYLIST = "cliplinear_playlist";
	private static String VOD_PLAYLIST = "vod_playlist";
	private static String AD_CALLBACK_REQ = "ad_callback";
	private static int MAX_REQ_RETRY = 3;
	/**
	 * Static, so every instance shares one retry budget. It is reset to 0 only when
	 * preparePlaylist receives a playlist that has items.
	 */
	private static int mRetryCount = 0;
	
	/**
	 * Set only by the second constructor, as "base/carrier/product/version/" with a trailing
	 * slash, which the template request paths are appended to.
	 */
	private String mBaseURL = null;
	private MobiMediaEngine mPlaybkEngine = null;
	private String mCarrier = null, mProduct = null, mVersion = null, 
			mCliplinear_temp = null, mVODPlaylist_temp = null, mUserProfile = null, mMedia_ID = null, 
			mPlaylistURL = null;
	/**
	 * Sent with playlist requests only; template and ad-callback requests pass null headers.
	 */
	private String[][] mHeaders = null;

    /**
     * Most recently parsed video array. The mNxt list is the staged copy, and the mCurr list is
     * the one the engine is playing, which the ad lookups read.
     */
    private JSONArray mVideoList = null;
    private JSONArray mCurrVideoList = null;
    private JSONArray mNxtVideoList = null;

	private MediaURLbuilder 		mURLBuilder = null;
	private MobiPlaylistNotifier	mPlaylistNotifier = null;

	/**
	 * True from startPlaylist until the first prepared playlist has been passed to playlist();
	 * every later list goes to queuelist().
	 */
	private boolean mBeginPlayback = false;
	private JSONArray mEnginePlaylist = null;
	private MobiMediaEngine.Options mMediaOptions = null;
	private MobiPlaylistCallback mNotifier = null;
	/**
	 * Number of resolved URLs received for the current engine playlist. It goes back to 0 once it
	 * reaches the item count.
	 */
	private int mURLCnt = 0;

	/*
	 * These member vars are used to track the current playlist item that engine
	 * is rendering, number of items of current playlist, and whether new
	 * playlist is needed.
	 */

	private int mCurrPlayItemIndx = -1;
	/**
	 * Reset to -1 at each item start and advanced by each non-null updatePlaylist call, so the
	 * first fragment of an item is 0.
	 */
	private int mCurrPlayItemFragIndx = -1;
	private int mCurrRefreshItemIndx = -1;
	private int mCurrRefreshItemFragIndx = 0;
	/**
	 * -1 means no playlist has started yet, and onItemStart uses this to adopt the first staged
	 * playlist.
	 */
	private int mCurrPlaylistItemCnt = -1;
	private int mNxtPlaylistItemCnt = 0;
	private int mNxtRefreshItemIdx = -1;
	private int mNxtRefreshItemFragIdx = -1;

    /**
     * Fixed-URL form: with mPlaylistURL set, startPlaylist never requests a template, so the base
     * URL and template fields stay unused.
     */
    public Mobiplaylist(String url, String[][] headers, MobiMediaEngine engine,
                        MediaURLbuilder urlBuilder, MobiPlaylistNotifier playlistNotifier){
    	
    	mNotifier = new MobiPlaylistCallback();
    	
    	mPlaylistURL = url;
    	mPlaybkEngine = engine;
    	mURLBuilder = urlBuilder;
    	mHeaders = headers;
    	mPlaylistNotifier= playlistNotifier;
    	
    }

	/**
	 * Builds the base URL, for example baseUrl "B", carrier "c", product "p", version "1" gives
	 * "B/c/p/1/".
	 */
	public Mobiplaylist(String baseUrl, String[][] headers,
			MobiMediaEngine engine, MediaURLbuilder urlBuilder,
			MobiPlaylistNotifier playlistNotifier, String carrier,
			String product, String version, String userProfile) {
		
		mNotifier = new MobiPlaylistCallback();
		
		mBaseURL = String.format("%s/%s/%s/%s/", baseUrl, carrier, product,
				version);

		mPlaybkEngine = engine;
		mCarrier = carrier;
		mProduct = product;
		mVersion = version;
		mUserProfile = userProfile;
		mURLBuilder = urlBuilder;
		mHeaders = headers;
		mPlaylistNotifier= playlistNotifier;
	}

	/**
	 * Handed to MediaURLbuilder.geturl. The uri passed back must equal the "URL" value given to
	 * geturl, so that generateEnginePlaylistItem can find the matching item.
	 */
	public class MobiPlaylistCallback {
		public void notifymediaURL(String url, String uri) {
			onMediaURLReceived(url, uri);
		}
	}

	/**
	 * Receives an item's original src and the type "ad" or "vod", and is expected to answer
	 * through notifier.notifymediaURL once per item.
	 */
	public interface MediaURLbuilder {
		public void geturl(String url, String type,
				MobiPlaylistCallback notifier);
	}
	/**
	 * Gets src URLs and durations (dur minus clip_begin) in playlist order, before any URL is
	 * resolved.
	 */
	public interface MobiPlaylistNotifier {
		public void notifyPlaylistItems(List<String> urls, List<String> durations);
	}

	/**
	 * Implementation of HttpTask callback interface
	 * 
	 */

	@Override
	public void Response(int iStatus, String strResponse, String strTag) {

		// strTag is the second element of the array the request passed to execute, and it selects
		// how the body is handled. A body that is not JSON ends in the JSONException handler.
		try {
			if (iStatus == 200) {
				JSONObject Jresponse = new JSONObject(strResponse);

				if (strTag.equalsIgnoreCase(CLIPLINEAR_TEMPLATE)) {
					mCliplinear_temp = (String) Jresponse
							.getString(URL_TEMPLATE_TABLE);

					// Sequence "0" asks for the first clip-linear playlist, with no earlier entry
					// to continue from.
					reqCliplinearPlaylist("0");

				} else if (strTag.equalsIgnoreCase(CLIPLINEAR_PLAYLIST)) {

					debugMsg("Playlist Items:" + Jresponse.toString());
					preparePlaylist(Jresponse,
							MobiMediaEngine.PlaylistType.CLIPLINEAR);

				} else if (strTag.equalsIgnoreCase(VOD_PLAYLIST_TEMPLATE)) {
					mVODPlaylist_temp = (String) Jresponse
							.getString(URL_TEMPLATE_TABLE);

					reqVODPlaylist();

				} else if (strTag.equalsIgnoreCase(VOD_PLAYLIST)) {
					preparePlaylist(Jresponse,
							MobiMediaEngine.PlaylistType.VOD);
				} else if (strTag.equalsIgnoreCase(AD_CALLBACK_REQ)) {
					debugMsg("*** Ad callback succeeded ***");
				}
			} else {

				if (strTag.equalsIgnoreCase(AD_CALLBACK_REQ)) {
					debugMsg("*** Ad callback failed *** HTTP CODE: "
							+ iStatus);
				} else {
					debugMsg("Network Error:" + iStatus);
					// A 404 on any request other than the ad callback restarts the clip-linear
					// request from sequence "0", up to MAX_REQ_RETRY times in a row, sharing the
					// empty-playlist retry count.
					if (iStatus == 404 && mRetryCount < MAX_REQ_RETRY) {
						mRetryCount++;
						reqCliplinearPlaylist("0");
					}
				}
			}

		} catch (JSONException e) {

			e.printStackTrace();
		}
	}

	// #### Media Engine playback handler

	@Override
	public void onPlayingAD(String itemURL) {

		// The index comes from mCurrPlayItemIndx, not from itemURL, so before the first
		// onItemStart it is -1 and no callback is sent.
		int item = getCurrPlayingItemIdx(itemURL);
		String urlCallback = null;

		if (item != -1 && mCurrVideoList.length() >= item) {

			try {
				JSONObject mobiExt = (JSONObject) ((JSONObject) mCurrVideoList
						.get(item)).get("mobi_vid_extended");
				urlCallback = mobiExt.getString("ad_callback");
			} catch (JSONException e) {

				e.printStackTrace();
			}
		}

		if (urlCallback != null) {
			// Fires the item's mobi_vid_extended.ad_callback URL; Response only logs whether this
			// request succeeded.
			new HttpTask(this, null).execute(new String[] { urlCallback,
					AD_CALLBACK_REQ });
		}

	}

	@Override
	public int getADDuration(String itemURL) {

		// Returns the current item's raw "dur", not reduced by clip_begin as the engine playlist
		// duration is.
		int item = getCurrPlayingItemIdx(itemURL);
		int _val = 0;

		if (item != -1 && mCurrVideoList.length() >= item) {

			try {
				JSONObject adInfo = (JSONObject) mCurrVideoList.get(item);
				// A missing or non-numeric "dur" throws NumberFormatException, which leaves the
				// duration at 0.
				_val = Integer.valueOf(adInfo.optString("dur"));

			} catch (JSONException e) {

				e.printStackTrace();
			} catch (NumberFormatException e) {

				e.printStackTrace();
			}

		}

		return _val;
	}

	@Override
	public String getItemType(String itemURL) {

		int item = getCurrPlayingItemIdx(itemURL);
		// Stays "clip" when no item is playing; an item lacking a type yields the empty string
		// from optString.
		String type = "clip";

		if (item != -1 && mCurrVideoList.length() >= item) {

			try {
				JSONObject mobiExt = (JSONObject) ((JSONObject) mCurrVideoList
						.get(item)).get("mobi_vid_extended");
				type = mobiExt.optString("type");

			} catch (JSONException e) {

				e.printStackTrace();
			}
		}

		return type;
	}

	@Override
	public void updatePlaylist(String itemURL) {
		int playlistItmCnt = 0;

		if (itemURL != null) {
			// Each non-null call counts one more fragment of the current item. The null call from
			// preparePlaylist leaves the count unchanged.
			mCurrPlayItemFragIndx++;
		}

		debugMsg(" current item url = " + itemURL);
		debugMsg(" current item frag# " + mCurrPlayItemFragIndx);
		debugMsg(" current item mRefreshItemFragIndex ="
				+ mCurrRefreshItemFragIndx);
		// mVideoList must already hold a parsed playlist before this is called.
		playlistItmCnt = mVideoList.length();

		if (isPlaylistRefreshReqd(mCurrPlayItemIndx)) {
			debugMsg("update Playlist");
			// Clearing the refresh index stops the same playlist from triggering another request
			// on later fragments.
			mCurrRefreshItemIndx = -1;
			try {
				// The last entry is the one a clip-linear preparePlaylist holds back, and its
				// sequence_num seeds the next request.
				JSONObject item = (JSONObject) mVideoList
						.get(playlistItmCnt - 1);
				if (item != JSONObject.NULL) {
					mMedia_ID = item.getString("src");
					String sq_num = ((JSONObject) item
							.get("mobi_vid_extended")).getString("sequence_num");

					reqCliplinearPlaylist(sq_num);
				}

			} catch (JSONException e) {

				e.printStackTrace();
			}
		}

		debugMsg("Curr Indx: " + mCurrPlayItemIndx + "Length: "
				+ playlistItmCnt);
	}

	@Override
	public void startPlaylist(String mediaID, MobiMediaEngine.PlaylistType playlistType,
			MobiMediaEngine.Options mediaOptions) {

		mMedia_ID = mediaID;
		mMediaOptions = mediaOptions;
		mBeginPlayback = true;
		
		switch (playlistType) {
		case CLIPLINEAR:

			// A fixed playlist URL or a cached template skips the template round trip.
			if (mCliplinear_temp == null && mPlaylistURL == null) {
				reqCliplinearTemplate(mMedia_ID);
			} else {
				reqCliplinearPlaylist("0");
			}
			break;
		case VOD:
			if (mVODPlaylist_temp == null && mPlaylistURL == null) {
				reqVODPlaylistTemplate(mMedia_ID);
			} else {
				reqVODPlaylist();
			}
			break;
		default:
			break;
		}
	}

	private void onMediaURLReceived(String url, String uri) {

		// Writes the resolved URL into the matching item of mEnginePlaylist in place.
		generateEnginePlaylistItem(url, uri);

		int len = mEnginePlaylist.length();

		debugMsg("URLs received Cnt:" + mURLCnt + ", Total Playlist Items: "
				+ len);

		mURLCnt++;

		// The count does not check which item was matched. For example, with 3 items the third
		// callback prepares the playlist and resets the counter.
		if (mURLCnt == len) {

			debugMsg("Received URLs for all playlist items");

			onPlaylistPrepared();

			mURLCnt = 0;
		}
	}

	/*
	 * Request Playlist Template from CSPL
	 */

	private void reqCliplinearTemplate(String mediaID) {
		StringBuilder strBuilder = new StringBuilder();

		strBuilder.append(mBaseURL);
		strBuilder.append("cliplinear/CSPL/url_template.json?");
		strBuilder.append("device=");
		// Spaces in the model name become %20, firmware is sent as "release/buildID", and no
		// headers are sent.
		strBuilder.append(Build.MODEL.replaceAll(" ", "%20")).append("&");
		strBuilder.append("firmware=");
		strBuilder.append(Build.VERSION.RELEASE).append("/")
				.append(Build.ID).append("&");
		strBuilder.append("platform=").append("android");

		new HttpTask(this, null).execute(new String[] { strBuilder.toString(),
				CLIPLINEAR_TEMPLATE });

	}

	/*
	 * Request Playlist Template from CSPL
	 */

	private void reqVODPlaylistTemplate(String mediaID) {
		StringBuilder strBuilder = new StringBuilder();

		strBuilder.append(mBaseURL);
		strBuilder.append("vod/CSPL/url_template.json?");
		strBuilder.append("device=");
		strBuilder.append(Build.MODEL.replaceAll(" ", "%20")).append("&");
		strBuilder.append("firmware=");
		strBuilder.append(Build.VERSION.RELEASE).append("/")
				.append(Build.ID).append("&");
		strBuilder.append("platform=").append("android");

		new HttpTask(this, null).execute(new String[] { strBuilder.toString(),
				VOD_PLAYLIST_TEMPLATE });

	}

	private void debugMsg(String msg) {
		Log.i(TAG, msg);
	}

	/*
	 * replace template place holders with actual values
	 */
	private String replaceTemplateParams(String template, MobiMediaEngine.PlaylistType type,
			String sq_num) {
		String url = null;

		// Example: template "x/{MID}/{SN}.{FORMAT}" with media ID "m1" and sequence "42" becomes
		// "x/m1/42.json".
		url = template
				.replace("{CARRIER}/{PRODUCT}/{VERSION}", mCarrier + "/"
						+ mProduct + "/" + mVersion).replace("{MID}",
						mMedia_ID).replace("{UID}", mUserProfile)
				.replace("{FORMAT}", "json");

		// Only clip-linear templates carry a sequence number; VOD passes null here.
		if (type == MobiMediaEngine.PlaylistType.CLIPLINEAR) {
			url = url.replace("{SN}", sq_num);
		}

		debugMsg("Final Url:" + url);

		return url;
	}

	/*
	 * make the actual HTTP request for Playlist
	 */

	private void reqCliplinearPlaylist(String sq_num) {
		String url = null;

		if (mPlaylistURL != null) {
			url = mPlaylistURL;

			// sq_num must not be null. With a fixed URL, a nonzero sequence replaces each match of
			// the regex "\w*.json" (whose dot matches any character), for example
			// ".../list/0.json" with "17" gives ".../list/17.json".
			if (!sq_num.equalsIgnoreCase("0")) {
				url = mPlaylistURL.replaceAll("\\w*.json", sq_num + ".json");
			}
		} else if (mCliplinear_temp != null) {
			url = replaceTemplateParams(mCliplinear_temp,
					MobiMediaEngine.PlaylistType.CLIPLINEAR, sq_num);
		}

		// With neither a fixed URL nor a template, no request is sent.
		if (url != null) {
			new HttpTask(this, mHeaders).execute(new String[] { url,
					CLIPLINEAR_PLAYLIST });
			debugMsg(" reqCliplinearPlaylist with url = " + url);
		}
	}

	/*
	 * make the actual HTTP request for Playlist
	 */

	private void reqVODPlaylist() {
		String url = null;

		// VOD lists are fetched whole, with no sequence number.
		if (mPlaylistURL != null) {
			url = mPlaylistURL;
		} else if (mVODPlaylist_temp != null) {
			url = replaceTemplateParams(mVODPlaylist_temp,
					MobiMediaEngine.PlaylistType.VOD, null);
		}

		if (url != null) {
			new HttpTask(this, mHeaders).execute(new String[] { url,
					VOD_PLAYLIST });
		}
	}

	/*
	 * generate url using URL builder from application.
	 */

	private void requestMediaUrls() {
		int len = mEnginePlaylist.length();

		for (int i = 0; i < len; i++) {
			try {
				JSONObject item = (JSONObject) mEnginePlaylist.get(i);

				// A missing URL defaults to "0", and such an item is not sent to the builder.
				String uri = item.optString("URL", "0");
				String type = "vod";
				if (item.getString("Type").equalsIgnoreCase("Ad")) {
					type = "ad";
				}

				if (!uri.equalsIgnoreCase("0") && mURLBuilder != null) {
					// The builder may answer now or later; either way the answer arrives through
					// mNotifier in onMediaURLReceived.
					mURLBuilder.geturl(uri, type, mNotifier);
				}

			} catch (JSONException e) {

				e.printStackTrace();
			}
		}
	}

	/*
	 * prepare the playlist once it is received.
	 */

	private void preparePlaylist(JSONObject playlist, MobiMediaEngine.PlaylistType type) {
		int len = 0;

		try {

			JSONObject clip_list = (JSONObject) playlist.get("clip_list");
			// The "video" value is read as a string and parsed again into a new array.
			mVideoList = new JSONArray(clip_list.getString("video"));
			int playlistItemCnt = 0;

			mEnginePlaylist = new JSONArray();

			// The last clip-linear entry is kept out of the engine list and saved for
			// updatePlaylist, which continues from its sequence_num.
			if (type == MobiMediaEngine.PlaylistType.CLIPLINEAR) {
				// don't add the new coming item into this current
				// play list.
				playlistItemCnt = mVideoList.length() - 1;
			} else {
				playlistItemCnt = mVideoList.length();
			}

			// An empty list retries through updatePlaylist(null). With one clip-linear entry the
			// count is 0 and mVideoList.length() is 1, so isPlaylistRefreshReqd holds and that
			// entry's sequence is requested again, up to MAX_REQ_RETRY times.
			if (playlistItemCnt == 0 && mRetryCount < MAX_REQ_RETRY) {
				updatePlaylist(null);
				mRetryCount++;

			} else if (playlistItemCnt > 0) {
				mRetryCount = 0;
				// Staged in mNxt* rather than mCurr*, because the engine may still be playing the
				// current list; onItemStart swaps them in.
				mNxtPlaylistItemCnt = playlistItemCnt;
				mNxtVideoList = mVideoList;
				debugMsg(" GOT playlist with item cnt = "
						+ mNxtPlaylistItemCnt);
				List<String> url_list = new ArrayList<String>();
				List<String> urlDur_list = new ArrayList<String>();
				
				for (int i = 0; i < playlistItemCnt; i++) {

					JSONObject mi_item = new JSONObject();

					JSONObject item = (JSONObject) mVideoList.get(i);
					JSONObject mobiExt = (JSONObject) item
							.get("mobi_vid_extended");

					String uri = item.getString("src");
					String dur = item.optString("dur", "0");
					String clip_begin = item.optString("clip_begin", "0");
					String clip_end = item.optString("clip_end", "0");

					// Duration excludes the skipped start, for example dur 30000 and clip_begin
					// 5000 give "25000". Non-numeric values throw NumberFormatException, which the
					// JSONException handler does not catch.
					dur = String.valueOf(Integer.valueOf(dur).intValue()
							- Integer.valueOf(clip_begin).intValue());

					mi_item.put("Duration", dur);
					mi_item.put("End", clip_end);
					mi_item.put("Start", clip_begin);

					String type_info = mobiExt.optString("type");

					if (type_info.equalsIgnoreCase("clip")) {
						mi_item.put("Type", "VoD");
					} else if (type_info.equalsIgnoreCase("ad")) {
						mi_item.put("Type", "Ad");
					}
										
					mi_item.put("URL", uri);
                    debugMsg(uri);
                    url_list.add(uri);
                    urlDur_list.add(dur);
					mEnginePlaylist.put(i, mi_item);

				}
				
				if(mPlaylistNotifier!=null)
					mPlaylistNotifier.notifyPlaylistItems(url_list, urlDur_list);

				requestMediaUrls();
				int _calcDur = 0;

				len = mEnginePlaylist.length();

				// walk back from the last item until about 60 seconds of playback remain
				for (int i = (playlistItemCnt - 1); i >= 0 && _calcDur < 60000; i--) {

					_calcDur += Integer.valueOf(urlDur_list.get(i)).intValue();

					debugMsg(" Playlist should update " + i + " "
							+ _calcDur);
					// Example: durations 20000, 30000, 25000 add up to 25000 at i=2, 55000 at i=1
					// and 75000 at i=0, where the loop stops, so the refresh item is 0.
					mNxtRefreshItemIdx = i;
				}

				if (urlDur_list.size() > 0) {
					int _itemDur = (Integer.valueOf(urlDur_list
							.get(mNxtRefreshItemIdx)));

					debugMsg("Playlist Item count:" + len);
					debugMsg("Playlist should update @ "
							+ mNxtRefreshItemIdx);
					debugMsg(" and this item has duration = " + _itemDur);

					// Inside a long refresh item the request starts at a later fragment, for
					// example a 90000 item gives (90000-60000)/6000 = 5.
					if (_itemDur > 60000) {
						mNxtRefreshItemFragIdx = (_itemDur - 60000) / 6000;

					} else {
						mNxtRefreshItemFragIdx = 0;
					}
				} else {
					mNxtRefreshItemFragIdx = 0;
				}
				debugMsg(" and in this item, new request should start from frag# "
								+ mNxtRefreshItemFragIdx);

			} else {
				debugMsg("reach max retry");
			}
		} catch (JSONException e) {

			e.printStackTrace();
		}
	}

	private String generateEnginePlaylistItem(String uri, String orgUri) {

		// Returns a one-item array as JSON text, or null when no item's URL matches orgUri
		// case-insensitively.
		int len = mEnginePlaylist.length();

		JSONObject item = null;
		JSONArray new_playlist = new JSONArray();

		for (int i = 0; i < len; i++) {
			try {
				item = (JSONObject) mEnginePlaylist.get(i);

				if (item.getString("URL").equalsIgnoreCase(orgUri)) {

					// Items that start past 0 have "/start/" in the resolved URL rewritten to
					// "/init/".
					if (!item.getString("Start").equalsIgnoreCase("0")) {
						uri = uri.replace("/start/", "/init/");
					}

					item.put("URL", uri);
					new_playlist.put(item);

					return new_playlist.toString();
				}

			} catch (JSONException e) {

				e.printStackTrace();
			}
		}
		return null;
	}

	private boolean isPlaylistRefreshReqd(int playItem) {

		debugMsg(" isPlaylistRefreshReqd check index cur=" + playItem
				+ ":" + mCurrPlayItemFragIndx + "  requr= "
				+ mCurrRefreshItemIndx + ":" + mCurrRefreshItemFragIndx
				+ " current playlist has = " + mCurrPlaylistItemCnt);
		// True once the playing item is the refresh item and its fragment has reached the refresh
		// fragment, or whenever the latest parsed list has exactly one entry.
		return ((playItem == mCurrRefreshItemIndx && mCurrPlayItemFragIndx >= mCurrRefreshItemFragIndx) || mVideoList
				.length() == 1);
	}

	private int getCurrPlayingItemIdx(String itemURL) {
		int item = 0;

		// itemURL is ignored and the tracked index is returned, which is -1 before the first item
		// starts.
		item = mCurrPlayItemIndx;

		return item;
	}

	private void onPlaylistPrepared() {

		String playlist = mEnginePlaylist.toString();
		debugMsg("ON Prepared playlist:\n" + playlist);

		if (mPlaybkEngine != null) {
			// The first prepared list starts playback with the stored options; later lists are
			// queued behind it.
			if (mBeginPlayback) {
				mPlaybkEngine.playlist(playlist, mMediaOptions);
				mBeginPlayback = false;
			} else {
				mPlaybkEngine.queuelist(playlist);
			}
		}

	}

	@Override
	public void onItemStart(String command) {

		// The first item start adopts whatever playlist preparePlaylist staged.
		if (mCurrPlaylistItemCnt == -1) {
			mCurrPlaylistItemCnt = mNxtPlaylistItemCnt;
			mCurrVideoList = mNxtVideoList;
			mCurrRefreshItemIndx = mNxtRefreshItemIdx;
			mCurrRefreshItemFragIndx = mNxtRefreshItemFragIdx;
			debugMsg(" first playlist started ");
		}
		// inform playlist to be consistent with engine's playlist
		mCurrPlayItemIndx++;
		mCurrPlayItemFragIndx = -1;
		// Example: with 3 items, starts give indexes 0, 1 and 2, and the fourth start wraps to 0
		// and adopts the staged list. If no new list was staged, the mNxt* values still describe
		// the old one, so those values are reused.
		if (mCurrPlayItemIndx >= mCurrPlaylistItemCnt) {
			mCurrPlayItemIndx = 0;
			mCurrVideoList = mNxtVideoList;
			mCurrPlaylistItemCnt = mNxtPlaylistItemCnt;
			mCurrRefreshItemIndx = mNxtRefreshItemIdx;
			mCurrRefreshItemFragIndx = mNxtRefreshItemFragIdx;

			debugMsg(" current playlist reaches the last item ");

		}
		debugMsg("mCurrPlayItemIndx =  " + mCurrPlayItemIndx + " mCurrPlayItemFragIndx= " +mCurrPlayItemFragIndx+" mCurrPlaylistItemCnt =" +mCurrPlaylistItemCnt);
		debugMsg("mCurrRefreshItemIndx = " + mCurrRefreshItemIndx + " mCurrRefreshItemFragIndx =" + mCurrRefreshItemFragIndx);
		debugMsg("mNxtRefreshItemIdx = " + mNxtRefreshItemIdx + " mNxtRefreshItemFragIdx =" + mNxtRefreshItemFragIdx + " mNxtPlaylistItemCnt =" +mNxtPlaylistItemCnt );
		
	}
}
