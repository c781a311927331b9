/*
 * Static helpers used across the client. They read values from REST metadata lists, build
 * localized strings for durations, series counts and section titles, and measure the screen,
 * navigation bar, toolbar and status bar. They also shuffle lists, fill URL templates, clear the
 * app's data directory and build EPG rows with to-be-announced gaps. No method keeps state of its
 * own; those that need resources or system services use AppManager.getContext() or a passed
 * Context. randomizeListWithSize builds on randomizeList, getNavigationBarSize on the two
 * screen-size methods, and cleanApplicationDataCache on the recursive deleteDir.
 */
package com.symerex.client.connect.core.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.Point;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Display;
import android.view.WindowManager;

import com.symerex.client.connect.core.AppManager;
import com.symerex.client.connect.core.R;
import com.symerex.client.connect.core.aggregator.rest.Tile;
import com.symerex.client.connect.core.datasources.ContentData;
import com.symerex.client.connect.core.epg.EpgProgram;
import com.symerex.client.connect.core.log.MobiLog;
import com.symerex.client.guide.Program;
import com.symerex.client.media.constants.MediaConstants;
import com.symerex.client.ondemand.OnDemand;
import com.symerex.client.ondemand.OnDemandItem;
import com.symerex.client.ondemand.SeriesItem;
import com.symerex.client.personalization.PrefsDataModel;
import com.symerex.client.rest.data.ExtendedMetaData;
import com.symerex.client.rest.data.SeriesData;
import com.symerex.client.util.MobiUtil;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AppUtils {

    public static final String TAG = AppUtils.class.getSimpleName();

    /**
     * Scans the list in order and returns the first value of the first entry whose fieldName
     * equals fieldName exactly and whose value list has a first item. An entry with the right name
     * but no values is skipped. Returns "" when nothing matches or when either argument fails
     * MobiUtil.isValid.
     */
    public static String getFirstValueFromMetaData(List<ExtendedMetaData> metaData, String fieldName) {
        if (MobiUtil.isValid(metaData) && MobiUtil.isValid(fieldName)) {
            for (ExtendedMetaData metaDataItem : metaData) {
                if (metaDataItem.fieldName.equals(fieldName) && MobiUtil.hasFirstItem(metaDataItem.fieldValue)) {
                    return metaDataItem.fieldValue.get(0);
                }
            }
        }

        return "";
    }

    /**
     * Returns the inventory ids of the first child whose name equals ChildName and whose id list
     * passes MobiUtil.isValid, joined by MobiUtil.listToCSV; a later child with the same name is
     * never reached. Returns "" when nothing matches.
     */
    public static String getCSVFromCategorizedChildren(List<SeriesData.CategorizedChildren> categorizedChildren, String ChildName) {
        if (MobiUtil.isValid(categorizedChildren) && MobiUtil.isValid(ChildName)) {
            for (SeriesData.CategorizedChildren child : categorizedChildren) {
                if (ChildName.equals(child.name) && MobiUtil.isValid(child.inventory_ids_list)) {
                    return MobiUtil.listToCSV(child.inventory_ids_list);
                }
            }
        }

        return "";
    }

    /**
     * Builds the count line from localized labels: 12 episodes and 3 segments give "12 <episodes
     * label>, 3 <segments label>". The comma appears only when both counts are positive, and both
     * counts at zero give "".
     */
    public static String seriesEpisodesToString(SeriesItem seriesModel) {
        Context context = AppManager.getContext();
        StringBuilder sb = new StringBuilder();
        sb.setLength(0);
        if (seriesModel.getEpisodeCount() > 0) {
            sb.append(seriesModel.getEpisodeCount()).append(' ').append(context.getString(R.string.details_series_episodes));
        }
        if (seriesModel.getSegmentCount() > 0) {
            if (seriesModel.getEpisodeCount() > 0) {
                sb.append(", ");
            }
            sb.append(seriesModel.getSegmentCount()).append(' ').append(context.getString(R.string.details_series_segments));
        }
        return sb.toString();
    }

    /**
     * Values of 60 and above are shown as whole minutes with the remainder dropped: 125 gives "2"
     * plus the plural minutes label, and 60 to 119 give "1" with the singular label. Below 60 the
     * raw value is shown with a seconds label, singular only for exactly 1, so 0 uses the plural
     * label.
     */
    public static String getFormattedDuration(long duration) {
        StringBuilder sb = new StringBuilder();
        Context context = AppManager.getContext();

        if (duration > 59) {
            int minutes = (int) (duration / 60);
            sb.append(minutes).append(" ");
            if (minutes > 1) {
                sb.append(context.getString(R.string.minutes));
            } else {
                sb.append(context.getString(R.string.minute));
            }
        } else {
            sb.append(duration).append(" ");
            if (duration == 1) {
                sb.append(context.getString(R.string.second));
            } else {
                sb.append(context.getString(R.string.seconds));
            }
        }

        return sb.toString();
    }

    /**
     * Compares the usable and real screen sizes, checking the width gap first, which means a bar
     * on the side. For example, real 1080x1920 against usable 1080x1794 gives (1080, 126) and sets
     * showAtBottom[0] to true. showAtBottom is an optional out-parameter, written only when it
     * passes MobiUtil.isValid. With no gap the result is (0, 0).
     */
    public static Point getNavigationBarSize(Boolean[] showAtBottom) {
        Point usable = getAppUsableScreenSize();
        Point real = getRealScreenSize();

        if (usable.x < real.x) {
            // navigation bar on the right side of the screen
            if (MobiUtil.isValid(showAtBottom)) {
                showAtBottom[0] = false;
            }
            return new Point(real.x - usable.x, usable.y);
        } else if (usable.y < real.y) {
            // navigation bar at the bottom of the screen
            if (MobiUtil.isValid(showAtBottom)) {
                showAtBottom[0] = true;
            }
            return new Point(usable.x, real.y - usable.y);
        } else {
            return new Point();
        }
    }

    // Returns the application usable screen resolution
    public static Point getAppUsableScreenSize() {
        // Display.getSize reports the area available to the app, which leaves out system
        // decorations such as the navigation bar; that difference is what getNavigationBarSize
        // measures.
        WindowManager windowManager = (WindowManager) AppManager.getContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        Point size = new Point();

        display.getSize(size);

        return size;
    }

    // Returns the actual screen resolution
    public static Point getRealScreenSize() {
        WindowManager windowManager = (WindowManager) AppManager.getContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        Point size = new Point();

        // From API 17, getRealSize gives the full physical size. On API 14 to 16 the hidden
        // getRawWidth and getRawHeight methods are called by reflection, and any failure is
        // swallowed, leaving zero in whichever fields were not set. Below API 14 the size stays
        // (0, 0), so getNavigationBarSize finds no gap.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            display.getRealSize(size);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            try {
                Method mGetRawW = Display.class.getMethod("getRawWidth");
                Method mGetRawH = Display.class.getMethod("getRawHeight");
                size.x = (Integer) mGetRawW.invoke(display);
                size.y = (Integer) mGetRawH.invoke(display);
            } catch (Exception ignore) {
            }
        }

        return size;
    }

    /**
     * Reads this package's versionName from PackageManager and trims it. If the lookup throws
     * NameNotFoundException, the error is logged under ClientConfigManager.TAG and the empty
     * default is returned.
     */
    public static String getCurrentAppVersion(Context context) {
        String appVersion = "";
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            appVersion = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            MobiLog.getLog().e(ClientConfigManager.TAG, e.getMessage());
        }
        appVersion = appVersion.trim();
        return appVersion;
    }

    // Method returns the device information: MODEL and Manufacturer.
    public static String getDeviceHardware() {
        return (Build.MANUFACTURER + " " + Build.MODEL);
    }

    // Method returns the Android_ID of the device.
    public static String getControllerDeviceID(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Posts the restart request through LocalBroadcastManager, so only receivers registered in
     * this process for that action string get it; nothing happens if none is registered.
     */
    public static void sendRequestRestartApp() {
        Intent requestRestartApp = new Intent("com.symerex.mobiconnect.REQUEST_RESTART_APP");
        LocalBroadcastManager.getInstance(AppManager.getContext()).sendBroadcast(requestRestartApp);
    }

    /**
     * ForceUpgradeManager.engageForcedUpgradeIntent broadcasts this same action string, so a
     * receiver for it serves both paths.
     */
    public static void sendRequestCloseApp() {
        Intent killIntent = new Intent("com.symerex.mobiconnect.CLOSE_APP");
        LocalBroadcastManager.getInstance(AppManager.getContext()).sendBroadcast(killIntent);
    }

    /**
     * Returns true as soon as one item is not a SECTION_HEADER, so a list made only of headers, or
     * an empty or invalid list, counts as having no content.
     */
    public static boolean hasValidContentData(List<ContentData> contentDataList) {
        if (MobiUtil.isValid(contentDataList)) {
            for (ContentData data : contentDataList) {
                if (data.getType() != ContentData.Type.SECTION_HEADER) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Resolves the theme's actionBarSize attribute in pixels, with 0 when the theme does not
     * define it. The value is read before recycle because a TypedArray must not be used after it
     * is recycled.
     */
    public static int getToolbarHeight(Context context) {
        int[] attrs = new int[]{R.attr.actionBarSize};
        TypedArray ta = context.getTheme().obtainStyledAttributes(attrs);
        int toolbarHeight = (int) ta.getDimension(0, 0);
        ta.recycle();
        return toolbarHeight;
    }

    public static int getStatusbarHeight(Context context) {
        int result = 0;
        // Looks up the platform's status_bar_height dimension by name; getIdentifier returns 0
        // when no such resource exists, which leaves the result at 0.
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = context.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    public static boolean isContentAvailableOnDevice(String contentId, List<String> contentRights) {
        // The required right is the content id and the device type string joined by "::", so id 42
        // on device type T gives "42::T", matched exactly against the list. When contentRights
        // fails MobiUtil.isValid, no restriction applies and the content counts as available.
        StringBuilder requiredRight = new StringBuilder(contentId).append("::").append(AppManager.getDeviceTypeAsString());
        return MobiUtil.isValid(contentRights) ? contentRights.contains(requiredRight.toString()) : true;
    }

    public static boolean isAndroidMOrHigher() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    public static boolean isAndroidNOrHigher() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }

    public static <E> void randomizeList(List<E> inputList) {
        if (!MobiUtil.isEmpty(inputList)) {
            // The seed is the current time in milliseconds, so two calls within the same
            // millisecond produce the same order. Lists rejected by MobiUtil.isEmpty are left
            // untouched.
            Random random = new Random(System.currentTimeMillis());
            // This is a Fisher–Yates shuffle in place: each position i takes a random element from
            // i to the end, so every ordering is possible. The last position needs no swap, hence
            // size - 1.
            for (int i = 0; i < inputList.size() - 1; i++) {
                int j = i + random.nextInt(inputList.size() - i);

                //Swap items
                E temp = inputList.get(i);
                inputList.set(i, inputList.get(j));
                inputList.set(j, temp);
            }
        }
    }

    /**
     * Shuffles a window of requestedSublistSize elements and returns where it starts, so a caller
     * can take sublist(start, start + requestedSublistSize). When the request covers the whole
     * list, the full list is shuffled and 0 is returned.
     */
    public static <E> int randomizeListWithSize(List<E> inputList, int requestedSublistSize) {
        int sublistIndex = 0;
        if (!MobiUtil.isEmpty(inputList)) {
            if (requestedSublistSize >= inputList.size()) {
                randomizeList(inputList);
            } else {
                Random random = new Random(System.currentTimeMillis());
                //get a random index only within first list.size() - requestedSublistSize
                sublistIndex = random.nextInt(inputList.size() - requestedSublistSize + 1);

                //Randomize only the sublist
                for (int i = sublistIndex; i < sublistIndex + requestedSublistSize; i++) {
                    // Each window position swaps with an index drawn from the whole list, so
                    // elements from outside the window can be pulled in and window elements pushed
                    // out.
                    int j = random.nextInt(inputList.size());
                    if (i != j) {
                        //Swap items
                        E temp = inputList.get(i);
                        inputList.set(i, inputList.get(j));
                        inputList.set(j, temp);
                    }
                }
            }
        }

        return sublistIndex;
    }

    /**
     * Maps a section type to its localized heading; a type with no case here, such as
     * SECTION_HEADER, gets "".
     */
    public static String getSectionTitle(ContentData.Type sectionType) {
        String title;
        Context context = AppManager.getContext();
        switch (sectionType) {
            case NETWORK:
                title = context.getString(R.string.details_section_networks);
                break;
            case SERIES:
                title = context.getString(R.string.details_section_series);
                break;
            case MOVIE:
                title = context.getString(R.string.details_section_movies);
                break;
            case CLIP:
                title = context.getString(R.string.details_section_clips);
                break;
            case MUSIC:
                title = context.getString(R.string.details_section_music);
                break;
            case CHANNEL:
                title = context.getString(R.string.details_section_channels);
                break;
            case SECTION_SEE_ALL:
                title = context.getString(R.string.details_section_see_all);
                break;
            default:
                title = "";
        }
        return title;
    }

    /**
     * Copies the display fields of a ContentData onto a new Tile; a null input yields a Tile with
     * no fields set rather than null.
     */
    public static Tile contentDataToTile(ContentData contentData) {
        Tile tile = new Tile();
        if (contentData != null) {
            tile.name = contentData.getTitle();
            tile.description = contentData.getSubtitle();
            tile.ref_id = contentData.getId();
            tile.sku_ids = contentData.getSkuIds();
            tile.thumbnail_id = contentData.getThumbnailId();
            tile.ref_type = contentData.getRefType();
            tile.network = contentData.getNetworkName();
            tile.category = contentData.getCatList();
            tile.em_format = contentData.getEmFormat();
            tile.series_id = contentData.getSeriesId();
            // The duration is assigned only when it fits in an int, since intValue() would
            // otherwise wrap; an out-of-range duration leaves the Tile's default.
            if (Integer.MIN_VALUE <= contentData.getDuration() && contentData.getDuration() <= Integer.MAX_VALUE) {
                tile.duration = contentData.getDuration().intValue();
            }

            // The thumbnail format list always holds exactly one entry, the format from the
            // content data.
            tile.thumbnail_format_list = new ArrayList<>();
            tile.thumbnail_format_list.add(contentData.getThumbnailFormat());
        }


        return tile;
    }

    public static String formatMobiUrl(String urlTemplate, Map<String, String> values) {
        // The reluctant group makes each pair of braces its own placeholder, so
        // "/items/{id}/{lang}" with only id=42 in the map gives "/items/42/": keys missing from
        // the map are removed.
        Pattern p = Pattern.compile("\\{(.+?)\\}");
        Matcher m = p.matcher(urlTemplate);
        StringBuffer url = new StringBuffer();
        while (m.find()) {
            String key = m.group(1);
            String value = values.get(key);
            // quoteReplacement keeps any $ or backslash in a value literal instead of letting
            // appendReplacement read it as a group reference.
            m.appendReplacement(url, value != null ? Matcher.quoteReplacement(value) : "");
        }
        m.appendTail(url);
        return url.toString();
    }

    /**
     * Builds the media host from CONFIG_HOST: a leading "data-" is dropped, then "live-" is
     * prefixed for LIVE and "vod-" for any other type. So "data-host" becomes "live-host" or
     * "vod-host".
     */
    public static String getMediaServerHost(MediaConstants.MEDIA_TYPE mediaType) {
        String returnHost;
        String confighost = ClientConfigManager.getInstance().getString("CONFIG_HOST");

        if (confighost.startsWith("data-")) {
            confighost = confighost.substring("data-".length());
        }
        returnHost = (mediaType == MediaConstants.MEDIA_TYPE.LIVE) ? "live-" : "vod-";
        returnHost += confighost;

        return returnHost;
    }

    /**
     * Deletes a directory tree depth first, since File.delete only removes empty directories; a
     * plain file skips the loop and is deleted directly. The first child that cannot be deleted
     * stops the walk and returns false, leaving the rest in place. Returns true only when dir
     * itself was removed, and false for null.
     */
    public static boolean deleteDir(File dir, boolean isDebug) {
        boolean returnValue = false;
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            for (String child : children) {
                boolean success = deleteDir(new File(dir, child), isDebug);
                // The debug log records each child name after the attempt, whether or not that
                // attempt succeeded.
                if (isDebug) {
                    MobiLog.getLog().d(TAG, "file deleted:{}", child);
                }
                if (!success) {
                    return false;
                }
            }
        }
        if (dir != null && dir.delete()) {
            returnValue = true;
        }
        return returnValue;
    }

    public static void cleanApplicationDataCache(Context context, String[] whiteListRegex, boolean isDebug) {
        File internalDir = context.getCacheDir();
        // The parent of getCacheDir() is the app's own data directory, so every entry in it, not
        // only the cache, is a candidate for deletion.
        File cacheDir = new File(internalDir.getParent());
        if (cacheDir.exists()) {
            String filesToBeDeleted[] = cacheDir.list();
            for (String file : filesToBeDeleted) {
                boolean skip = false;
                if (whiteListRegex != null) {
                    for (String whiteRegex : whiteListRegex) {
                        // A whitelist entry protects a name when it equals that name ignoring
                        // case, or when the name matches it as a regular expression; matches is
                        // case-sensitive and must cover the whole name.
                        if (file.equalsIgnoreCase(whiteRegex) || file.matches(whiteRegex)) {
                            skip = true;
                            break;
                        }
                    }
                }

                if (!skip) {
                    deleteDir(new File(cacheDir, file), isDebug);
                    if (isDebug) {
                        MobiLog.getLog().i(TAG, "**************** File /data/data/APP_PACKAGE/{} DELETED *******************", file);
                    }
                } else {
                    if (isDebug) {
                        MobiLog.getLog().d(TAG, "**************** skip file /data/data/APP_PACKAGE/{} from deleted ***************", file);
                    }
                }
            }
        }
    }


    /**
     * Turns one channel's programs into EPG rows and fills gaps with to-be-announced rows. Gaps
     * are found by comparing each program with the one before it, so the list needs to be in
     * start-time order. Program times are compared with epochBufferTime, which is in epoch
     * seconds. Gap rows can appear before the first program, between programs, and after the last
     * one up to 24 hours past the rounded current time.
     */
    public static ArrayList<EpgProgram> parsePrograms(List<Program> channelProgram, Context context) {

        ArrayList<EpgProgram> channel = new ArrayList<>();
        int programSize = channelProgram != null ? channelProgram.size() : 0;
        if (programSize > 0) {

            Program lastProgram = null;
            Calendar cal = Calendar.getInstance();
            cal.setTime(new Date(DateTimeHelper.getCurrentTimeMillis()));
            int minutes = cal.get(Calendar.MINUTE);
            // round down to the start of the current half hour
            int offset = minutes % 30;

            // For example, at 10:47 the offset is 17, so the calendar moves to 10:30; only the
            // minute field is changed. epochBufferTime is that moment in seconds, and dayAfter is
            // the same moment one day (86400000 ms) later.
            cal.set(Calendar.MINUTE, minutes - offset);
            long epochBufferTime = (cal.getTimeInMillis() / 1000L);
            Date today = new Date(cal.getTimeInMillis());
            Date dayAfter = new Date();
            dayAfter.setTime(today.getTime() + 86400000L);

            for (Program currentProgram : channelProgram) {
                boolean shouldInsertToBeAnnounced = false;
                boolean isProgramBeforeBuffer = false;

                // The first program opens a gap row when it starts after the rounded time; that
                // row runs from the rounded time to the program's start.
                if (lastProgram == null) {
                    lastProgram = currentProgram;
                    if (currentProgram.getId().isEmpty()) {
                        shouldInsertToBeAnnounced = true;
                    }
                    if (lastProgram.getStartTime() > epochBufferTime) {
                        shouldInsertToBeAnnounced = true;
                        isProgramBeforeBuffer = true;
                    }
                } else if ((lastProgram.getEndTime() != currentProgram.getStartTime()) && (currentProgram.getStartTime() > lastProgram.getEndTime())) {
                    shouldInsertToBeAnnounced = true;
                }

                if (shouldInsertToBeAnnounced) {

                    long startTime;
                    long endTime;
                    if (isProgramBeforeBuffer) {
                        startTime = cal.getTimeInMillis() / 1000L;

                        endTime = lastProgram.getStartTime();
                    } else {
                        startTime = lastProgram.getEndTime();
                        endTime = currentProgram.getStartTime();

                    }

                    String title = context.getString(R.string.to_be_announced);
                    // The gap row takes the channel id of lastProgram and is flagged as
                    // to-be-announced.
                    EpgProgram noEPG = new EpgProgram(title, "", startTime, endTime, "", "", "", lastProgram.getChannelId());
                    noEPG.setToBeAnnounced(true);
                    // Zero-length or reversed gaps are not added.
                    if (endTime > startTime) {
                        channel.add(noEPG);
                    }
                }

                // Each program is added after any gap row that precedes it, so rows stay in time
                // order; lastProgram then advances for the next comparison.
                EpgProgram epgProgram = EpgProgram.fromProgram(currentProgram);
                channel.add(epgProgram);
                lastProgram = currentProgram;
            }
            // If the last program ends before dayAfter, a final to-be-announced row runs from its
            // end to dayAfter. The condition already ensures the end is after the start, so no
            // length check is needed.
            if (lastProgram != null && lastProgram.getEndTime() < dayAfter.getTime() / 1000L) {
                String title = context.getString(R.string.to_be_announced);
                EpgProgram noEPG = new EpgProgram(title, "", lastProgram.getEndTime(), dayAfter.getTime() / 1000L, "", "", "", lastProgram.getChannelId());
                noEPG.setToBeAnnounced(true);
                channel.add(noEPG);
            }
        }

        return channel;
    }

    /**
     * Builds JSON-like text of the map in iteration order; a null or empty map gives {}.
     */
    public static String mapToString(Map map) {
        StringBuilder stringBuilder = new StringBuilder();

        stringBuilder.append('{');
        if (map != null && !map.isEmpty()) {
            for (Object key : map.keySet()) {
                // Only '{' has been written before the first entry, so this adds a comma before
                // every entry except the first.
                if (stringBuilder.length() > 1) {
                    stringBuilder.append(',');
                }
                stringBuilder.append('"').append(key).append("\":");
                // A value is quoted when its key is a CharSequence, whatever the value's own type,
                // so key "a" with value 1 gives {"a":"1"}.
                boolean mustQuoteValue = key instanceof CharSequence;
                if (mustQuoteValue) {
                    stringBuilder.append('"');
                }

                stringBuilder.append(map.get(key));

                if (mustQuoteValue) {
                    stringBuilder.append('"');
                }

            }
        }
        stringBuilder.append('}');

        return stringBuilder.toString();
    }

    /**
     * For episode, segment, clip and movies formats in any letter case, the category list decides
     * first, and a "movies" category wins over "music". Otherwise "clip" gives CLIP, and "episode"
     * or "segment" give SERIES. These later checks are case-sensitive, so "Clip", or a "movies"
     * format without a matching category, falls back to contentData.getType().
     */
    public static ContentData.Type getContentType(ContentData contentData) {
        String em_format = contentData.getEmFormat();
        if ("episode".equalsIgnoreCase(em_format) || "segment".equalsIgnoreCase(em_format) ||
                "clip".equalsIgnoreCase(em_format) || "movies".equalsIgnoreCase(em_format)) {

            if (contentData.getCatList().contains("movies")) {
                return ContentData.Type.MOVIE;
            } else if (contentData.getCatList().contains("music")) {
                return ContentData.Type.MUSIC;
            } else if (em_format.equals("clip")) {
                return ContentData.Type.CLIP;
            } else if (em_format.equals("episode") || em_format.equals("segment")) {
                return ContentData.Type.SERIES;
            }
        }
        return contentData.getType();
    }

    /**
     * Splits the value using the divisors 60 and 3600: 3725 gives "1:02:05" and 125 gives "2:05".
     * The hours part appears only when it is positive.
     */
    public static String formatVodPosition(long durationMilliSecs) {
        int seconds = (int) (durationMilliSecs % 60);
        int minutes = (int) ((durationMilliSecs / 60) % 60);
        int hours = (int) (durationMilliSecs / 3600);

        return (hours > 0) ?
                String.format("%d:%02d:%02d", hours, minutes, seconds) :
                String.format("%d:%02d", minutes, seconds);
    }

    /**
     * Clips and features are labelled with their network, anything else with the series name. A
     * clip or feature with no valid network returns "" without falling back to the series, and a
     * null item goes to the series branch.
     */
    public static String getVodParent(OnDemandItem item, SeriesItem series) {
        String vodParent = "";
        if (item != null && (item.getContentType() == OnDemand.ContentType.CLIP || item.getContentType() == OnDemand.ContentType.FEATURE)) {
            if (MobiUtil.isValid(item.getData().network)) {
                vodParent = item.getData().network;
            }
        } else if (series != null && MobiUtil.isValid(series.getName())) {
            vodParent = series.getName();
        }

        return vodParent;
    }

    /**
     * A stored position counts only when it lies strictly between 0 and the duration; otherwise
     * playback starts at 0. With a duration of 1800, a stored 600 resumes at 600, while a stored
     * 1800 or more restarts at 0. A missing prefs model or a null refId also gives 0.
     */
    public static long getMediaSeekPosition(String refId, long mediaDurationSec) {
        long mediaPausedSec = 0;
        PrefsDataModel recentsManager = AppManager.getModels().getPrefDataModel();
        if (recentsManager != null && refId != null) {
            mediaPausedSec = recentsManager.getLastPlayedPosition(refId);
        }
        mediaPausedSec = (0 < mediaPausedSec && mediaPausedSec < mediaDurationSec) ? mediaPausedSec : 0;

        return mediaPausedSec;
    }

}
