package com.symerex.client.connect.core.flow;

import android.content.Context;
import android.content.Intent;

import com.symerex.client.connect.core.AppManager;
import com.symerex.client.connect.core.R;
import com.symerex.client.media.constants.MediaConstants;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Helper class that builds the paths used for deep linking and navigation. <BR>
 * <BR>
 * It's highly suggested that you use this class instead of defining paths
 * yourself.
 */
public class PathHelper {

    /**
     * Set once by init() and read by every path builder, so init() must run before any getter or
     * getScheme() dereferences null.
     */
    private static Context mContext;
    /**
     * Shared by all callers. It stays at its last value until setIsDeepLink() is called again; it
     * never resets on its own.
     */
    private static boolean mIsDeepLink = false;

    
    /**
     * All members are static, so the class is never instantiated.
     */
    private PathHelper() {}

    /**
     * Form-encodes a query value or path segment as UTF-8. A null input becomes an empty string,
     * so "id=" is produced rather than "id=null". For example, "a b&c" becomes "a+b%26c", with
     * spaces turned into '+' rather than "%20".
     */
    private static String encode(String data) {
        String rv = "";

        // protect against null objects
        if (data != null) {
            try {
                // UTF-8 is a charset every Java runtime must support, so the catch below is not
                // reached for this name.
                rv = URLEncoder.encode(data, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                rv = null;
                e.printStackTrace();
            }
        }

        return rv;
    }

    /**
     * Manually marks a 'path' as a DeepLink or as not a DeepLink. <BR>
     * This should be used by the source of the DeepLink to manually ensure
     * that Flow Manager can properly track whether the path of a new page is
     * a direct link or not. <BR>
     * <BR>
     * In case you do not call this to reset the isDeepLink flag, the default
     * flag value will be 'false' (i.e., NOT a Deep Link).
     */
    public static void setIsDeepLink(boolean isDeepLink) {
        // The value is copied into each URL when the URL is built. It must therefore be set before
        // calling a getter; changing it afterwards does not alter strings already returned.
        mIsDeepLink = isDeepLink;
    }

    
    /**
     * Tells whether the currently processed link is a DeepLink or not.
     */
    public static boolean isDeepLink() {
        return mIsDeepLink;
    }
    
    /**
     * @return String of the scheme and host
     */
    public static String getScheme() {
        return mContext.getResources().getString(R.string.scheme) + "://" + mContext.getResources().getString(R.string.app_host);
    }
    
    
    /**
     * Builds the query parameter that marks a given page as a DeepLink access or not.
     */
    private static String getDeepLinkSuffix() {
        // For example, this gives "<key>=false" when the flag is unset. It is always the last
        // parameter, so callers prefix '?' when it is alone and '&' when other parameters come
        // before it.
        return PathQueryConstants.DEEPLINK_QUERY_KEY + "=" + mIsDeepLink;
    }
        
    /**
     * Initialize the PathHelper with a Context for this application
     */
    public static void init(Context context) {
        // Only the reference is kept, and it is used for every later resource lookup.
        mContext = context;
    }

    /**
     * Used to pick dynamic paths where the UI differs on TV devices.
     */
    private static boolean isTV() {
        return AppManager.isTVDevice();
    }

    /**
     * @return String of the path to the home page
     */
    public static String getHome() {
        return getScheme() + mContext.getString(isTV() ? R.string.path_tv_home : R.string.path_home) + "?" + getDeepLinkSuffix();
    }
    
    /**
     * @return String of the path to the featured page
     */
    public static String getFeatured() {
        return getScheme() + mContext.getString(R.string.path_featured) + "?" + getDeepLinkSuffix();
    }

    /**
     * @return String of the path to the live guide
     */
    public static String getLiveGuide() {
        return getScheme() + mContext.getString(isTV() ? R.string.path_tv_browse_live : R.string.path_live) + "?" + getDeepLinkSuffix();
    }
    
    /**
     * @return String of the path to the shows guide
     */
    public static String getShowsGuide() {
        return getScheme() + mContext.getString(isTV() ? R.string.path_tv_browse_shows : R.string.path_shows) + "?" + getDeepLinkSuffix();
    }

    /**
     * 
     * @return String of the path to the movies guide
     */
    public static String getMoviesGuide() {
        return getScheme() + mContext.getString(isTV() ? R.string.path_tv_browse_movies : R.string.path_movies) + "?" + getDeepLinkSuffix();
    }

    /**
     * 
     * @return String of the path to the clips guide
     */
    public static String getClipsGuide() {
        return getScheme() + mContext.getString(isTV() ? R.string.path_tv_browse_clips : R.string.path_clips) + "?" + getDeepLinkSuffix();
    }
    
    /**
     * @return String of the path to the music guide
     */
    public static String getMusicGuide() {
        return getScheme() + mContext.getString(isTV() ? R.string.path_tv_browse_music : R.string.path_music) + "?" + getDeepLinkSuffix();
    }
    
    /**
     * @return String of the path to the networks guide
     */
    public static String getNetworkGuide() {
        return getScheme() + mContext.getString(R.string.path_networks) + "?" + getDeepLinkSuffix();
    }
    
    /**
     * @return String of the path to the OTT apps
     */
    public static String getOTTApps() {
        return getScheme() + mContext.getString(R.string.path_apps) + "?" + getDeepLinkSuffix();
    }

    /**
     * @return String of the path to the shop/store
     */
    public static String getShop() {
        return getScheme() + mContext.getString(R.string.path_shop) + "?" + getDeepLinkSuffix();
    }
    
    
    /**
     * @return String of the path to the unsubscribed content
     */
    public static String getUnsubscribe() {
        return getScheme() + mContext.getString(R.string.path_unsubscribe) + "?" + getDeepLinkSuffix();
    }
    
    /**
     * @return String of the path to the news content
     */
    public static String getNews() {
        return getScheme() + mContext.getString(R.string.path_news) + "?" + getDeepLinkSuffix();
    }

    /**
     * @return String of the path to the free content
     */
    public static String getFree() {
        return getScheme() + mContext.getString(R.string.path_free) + "?" + getDeepLinkSuffix();
    }

    /**
     * @return String of the path to the sports content
     */
    public static String getSports() {
        return getScheme() + mContext.getString(R.string.path_sports) + "?" + getDeepLinkSuffix();
    }
    
    /**
     * @return String of the path to the kids content
     */
    public static String getKids() {
        return getScheme() + mContext.getString(R.string.path_kids) + "?" + getDeepLinkSuffix();
    }

    /**
     * @return String of the path to my media
     */
    public static String getMyMedia() {
        return getScheme() + mContext.getString(R.string.path_my_media) + "?" + getDeepLinkSuffix();
    }
    
    /**
     * @return String of the path to favorites
     */
    public static String getFavorites() {
        return getScheme() + mContext.getString(R.string.path_favorites) + "?" + getDeepLinkSuffix();
    }

    /**
     * @return String of the path to history
     */
    public static String getHistory() {
        return getScheme() + mContext.getString(R.string.path_history) + "?" + getDeepLinkSuffix();
    }

    /**
     * @return String of the path to Vod Downloads
     */
    public static String getVodDownloads() {
        return getScheme() + mContext.getString(R.string.path_vod_download) + "?" + getDeepLinkSuffix();
    }
    
    /**
     * @return String of the path to Movie Rentals
     */
    public static String getMovieRentals() {
        return getScheme() + mContext.getString(R.string.path_movie_rentals) + "?" + getDeepLinkSuffix();
    }

    /**
     * @return String of the path to LiveTV recordings
     */
    public static String getLiveTVrecordings() {
        return getScheme() + mContext.getString(R.string.path_liveTV_recordings) + "?" + getDeepLinkSuffix();
    }
    
    /**
     * @return String of the path to photos
     */
    public static String getPhotos() {
        return getScheme() + mContext.getString(R.string.path_photos) + "?" + getDeepLinkSuffix();
    }
    
    /**
     * @return String of the path to videos
     */
    public static String getVideos() {
        return getScheme() + mContext.getString(R.string.path_videos) + "?" + getDeepLinkSuffix();
    }

    /**
     * Same as the four-argument form, with a seek position of 0.
     */
    public static String getPlayback(MediaConstants.MEDIA_TYPE mediaType, String mediaClass, String refId) {
        return getPlayback(mediaType, mediaClass, refId, 0);
    }

    /**
     * Playback path for VEVO content, which differs on TV devices.
     */
    private static int getVevoPlaybackPathRedId() {
        // Off TV this resolves to the same resource as getPlaybackPathResId(), so VEVO only
        // changes the path on TV.
        return isTV() ? R.string.path_tv_playback_vevo : R.string.path_playback;
    }

    /**
     * Playback path, which differs on TV devices.
     */
    private static int getPlaybackPathResId() {
        return isTV() ? R.string.path_tv_playback : R.string.path_playback;
    }

    public static String getPlayback(MediaConstants.MEDIA_TYPE mediaType, String mediaClass, String refId, long seekPosition) {
        StringBuilder sb = new StringBuilder();

        // mediaClass is compared as a string against the VEVO constant's toString(). A null or
        // unmatched class takes the normal playback path.
        sb.append(getScheme()).append(mContext.getString((MediaConstants.MEDIA_CLASS.VEVO.toString().equals(mediaClass)) ?  getVevoPlaybackPathRedId() : getPlaybackPathResId()));
        // mediaType is dereferenced here, so it must not be null, unlike refId, which encode()
        // turns into an empty string.
        sb.append("?").append(PathQueryConstants.MEDIA_TYPE).append("=")
        .append(encode(mediaType.toString()));

        sb.append("&").append(PathQueryConstants.ID).append("=")
                .append(encode(refId));

        // The position is written as a decimal string, so 0 gives "0" and -5 gives "-5", because
        // '-' is left unchanged by URLEncoder.
        sb.append("&").append(PathQueryConstants.SEEK_POSITION).append("=")
                .append(encode(Long.toString(seekPosition)));
        
        // The deep-link flag always comes after the media type, id and seek parameters, so it is
        // joined with '&'.
        sb.append("&").append(getDeepLinkSuffix());

        return sb.toString();
    }

    public static String getChannelDetails(String refId) {
        // refId becomes a path segment. A null refId leaves a bare trailing '/' before the query.
        // The same shape is used by the other *Details builders below.
        return getScheme() + mContext.getString(isTV() ? R.string.path_tv_details_channel : R.string.path_details_channel) + "/" + encode(refId) + "?" + getDeepLinkSuffix();
    }

    public static String getProgramDetails(String refId) {
        return getScheme() + mContext.getString(isTV() ? R.string.path_tv_details_program : R.string.path_details_program) + "/" + encode(refId) + "?" + getDeepLinkSuffix();
    }

    public static String getNetworkDetails(String refId) {
        StringBuilder sb = new StringBuilder();

        sb.append(getScheme()).append(mContext.getString(R.string.path_details_network)).append("/")
                .append(encode(refId));

        sb.append("?").append(getDeepLinkSuffix());

        return sb.toString();
    }

    public static String getNetworkDetailsChild(String mediaType, String refId) {
        StringBuilder sb = new StringBuilder();

        // Unlike getNetworkDetails(), the child page takes the id as a query parameter, not as a
        // path segment.
        sb.append(getScheme()).append(mContext.getString(R.string.path_details_child)).append("?")
                .append(PathQueryConstants.MEDIA_TYPE).append("=")
                .append(encode(mediaType)).append("&")
                .append(PathQueryConstants.ID).append("=")
                .append(encode(refId));

        sb.append("&").append(getDeepLinkSuffix());

        return sb.toString();
    }

    /**
     * Builds the child path from arbitrary parameters. Keys are appended as given and only values
     * are encoded, so keys must already be URL-safe. Parameter order follows the map's iteration
     * order.
     */
    public static String getOfferDetailsChild(Map<String, String> paramsMap) {
        StringBuilder sb = new StringBuilder();
        sb.append(getScheme()).append(mContext.getString(R.string.path_details_child));

        // A null or empty map still yields a valid query containing only the deep-link flag.
        if (paramsMap != null && paramsMap.size() > 0) {
            StringBuilder opts = new StringBuilder();

            for (String key : paramsMap.keySet()) {
                String value = paramsMap.get(key);
                // The first parameter starts the query with '?' and each later one uses '&'. For
                // example, {a:"x y", b:"1"} gives "?a=x+y&b=1" in the map's iteration order.
                opts.append(opts.length() == 0 ? '?' : '&');
                opts.append(key).append('=').append(encode(value));
            }

            sb.append(opts.toString());
            sb.append("&").append(getDeepLinkSuffix());
        } else {
            // With no parameters the flag is the only query entry, so it takes '?'.
            sb.append("?").append(getDeepLinkSuffix());
        }
        return sb.toString();
    }

    public static String getSeriesDetails(String refId) {
        return getScheme() + mContext.getString(isTV() ? R.string.path_tv_details_series : R.string.path_details_series) + "/" + encode(refId) + "?" + getDeepLinkSuffix();
    }

    public static String getVodDetails(String refId) {
        return getScheme() + mContext.getString(isTV() ? R.string.path_tv_details_vod : R.string.path_details_vod) + "/" + encode(refId) + "?" + getDeepLinkSuffix();
    }
    
    public static String getMusicDetails(String refId) {
        return getScheme() + mContext.getString(isTV() ? R.string.path_tv_details_music : R.string.path_details_music) + "/" + encode(refId) + "?" + getDeepLinkSuffix();
    }

    public static String getClipDetails(String refId) {
        return getScheme() + mContext.getString(isTV() ? R.string.path_tv_details_clip : R.string.path_details_clip) + "/" + encode(refId) + "?" + getDeepLinkSuffix();
    }

    public static String getMovieDetails(String refId) {
        return getScheme() + mContext.getString(isTV() ? R.string.path_tv_details_movie : R.string.path_details_movie) + "/" + encode(refId) + "?" + getDeepLinkSuffix();
    }

    public static String getGenre(String genre) {
        StringBuilder sb = new StringBuilder();

        sb.append(getScheme()).append(mContext.getString(R.string.path_genre)).append("?")
                .append(PathQueryConstants.ID).append("=")
                .append(encode(genre));
        
        sb.append("&").append(getDeepLinkSuffix());

        return sb.toString();
    }

    public static String getOfferDetails(String refId) {
        StringBuilder sb = new StringBuilder();

        sb.append(getScheme()).append(mContext.getString(R.string.path_shop_offer)).append("/")
                .append(encode(refId));

        sb.append("?").append(getDeepLinkSuffix());

        return sb.toString();
    }
    
    /**
     * @return String of the path to the recommendation page
     */
    public static String getRecommendation() {
        return getScheme() + mContext.getString(R.string.path_recommendation) + "?" + getDeepLinkSuffix();
    }
    
    /**
     * @return String of the path to the settings page
     */
    public static String getSettings() {
        return getScheme() + mContext.getString(R.string.path_settings) + "?" + getDeepLinkSuffix();
    }
   
    /**
     * @return String of the path to this app's Terms of Service.
     */
    public static String getTerms() {
        return getScheme() + mContext.getString(R.string.path_terms) + "?" + getDeepLinkSuffix();
    }

    /**
     * @return String of the path to this app's easter egg page.
     */
    public static String getEasterEgg() {
        return getScheme() + mContext.getString(R.string.path_easteregg) + "?" + getDeepLinkSuffix();
    }
    
    /**
     * @return String of the path to splash, app; initial screen
     */
    public static String getSplash() {
        return getScheme() + mContext.getString(R.string.path_splash) + "?" + getDeepLinkSuffix();
    }
    
    /**
     * @return String of the path to the login page.
     */
    public static String getLogin() {
        return getScheme() + mContext.getString(R.string.path_login) + "?" + getDeepLinkSuffix();
    }
    
    /**
     * @return String of the path to the upgrade page
     */
    public static String getUpgrade() {
        return getScheme() + mContext.getString(R.string.path_upgrade) + "?" + getDeepLinkSuffix();
    }

    public static String getEula() {
        return getScheme() + mContext.getString(R.string.path_eula) + "?" + getDeepLinkSuffix();
    }

    /**
     * @return String of the path to the recently watched page
     */
    public static String getRecentlyWatched() {
        return getScheme() + mContext.getString(R.string.path_recently_watched) + "?" + getDeepLinkSuffix();
    }

    /**
     * @return String of the path to the search page
     */
    public static String getSearch() {
        return getScheme() + mContext.getString(isTV() ? R.string.path_tvsearch : R.string.path_search_activity) + "?" + getDeepLinkSuffix();
    }

    public static String getFullGuide() {
        return getScheme() + mContext.getString(isTV() ? R.string.path_tv_epg : R.string.path_full_guide_activity) + "?" + getDeepLinkSuffix();
    }

    /**
     * @return String of the path to play a live program
     */
    public static String getPlayLiveProgram(String refId) {
        StringBuilder sb = new StringBuilder();
        sb.append(getScheme()).append(mContext.getString(R.string.path_play_program)).append("/").append(encode(refId));

        sb.append("?").append(getDeepLinkSuffix());

        return sb.toString();
    }

    /**
     * @return String of the path to play a VOD news item
     */
    public static String getPlayVODNews(String refId) {
        StringBuilder sb = new StringBuilder();
        // Two path resources are joined here: the VOD play path followed by the news path, with
        // the id added as the last segment.
        sb.append(getScheme()).append(mContext.getString(R.string.path_play_vod)).append(mContext.getString(R.string.path_news)).append("/").append(encode(refId));

        sb.append("?").append(getDeepLinkSuffix());

        return sb.toString();
    }

    public static String getModuleChild() {
        return getScheme() + mContext.getString(R.string.path_module_child) + "?"
                + getDeepLinkSuffix();
    }

    /**
     * @return String of the path to the Webview page
     */
    public static String getWeb() {
        return getScheme() + mContext.getString(R.string.path_web) + "?"
                + getDeepLinkSuffix();
    }
    
    /**
     * @return String of the path to the startup Webview page
     */
    public static String getStartupWeb() {
        return getScheme() + mContext.getString(R.string.path_startup_web) + "?"
                + getDeepLinkSuffix();
    }

    /**
     * @return int representing the "No History" flag for Intents
     */
    public static int getNoHistoryFlag() {
        // These wrappers return the standard Intent flag constants unchanged. They can be OR-ed
        // together when launching a built path.
        return Intent.FLAG_ACTIVITY_NO_HISTORY;
    }

    /**
     * @return int representing the "New Task" flag for Intents
     */
    public static int getNewTaskFlag() {
        return Intent.FLAG_ACTIVITY_NEW_TASK;
    }

    /**
     * @return int representing the "Clear Top" flag for Intents
     */
    public static int getClearTopFlag() {
        return Intent.FLAG_ACTIVITY_CLEAR_TOP;
    }
}
