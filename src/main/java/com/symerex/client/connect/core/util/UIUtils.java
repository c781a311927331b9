/*
 * Helpers used by screens and tiles to route content to detail, web and external destinations, and
 * to keep tile widgets such as recency labels, progress bars, play icons, rating badges,
 * thumbnails and subtitles in step with ContentData. Routing methods turn a ContentData's refType,
 * emFormat and category list into a path through PathHelper and hand it to Flow, so
 * onClickCellArea, goToDetails and initiatePlayback all depend on getDetailsPath or its own branch
 * order. The remaining static methods cover tab wiring, orientation, height animation, bitmap
 * blurring and system bar flags. The class holds no mutable state; only the blur constants are
 * shared.
 */
package com.symerex.client.connect.core.util;

import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.graphics.Palette;
import android.support.v7.graphics.Target;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.view.SimpleDraweeView;
import com.symerex.client.connect.core.AppManager;
import com.symerex.client.connect.core.BaseActivity;
import com.symerex.client.connect.core.Constants;
import com.symerex.client.connect.core.R;
import com.symerex.client.connect.core.datasources.ContentData;
import com.symerex.client.connect.core.epg.EpgProgram;
import com.symerex.client.connect.core.filters.FilterCategory;
import com.symerex.client.connect.core.filters.FilterSubcategory;
import com.symerex.client.connect.core.filters.FilterType;
import com.symerex.client.connect.core.flow.Flow;
import com.symerex.client.connect.core.flow.PathHelper;
import com.symerex.client.guide.Channel;
import com.symerex.client.guide.Program;
import com.symerex.client.ondemand.OnDemandItem;
import com.symerex.client.personalization.PrefsDataModel;
import com.symerex.client.rest.data.DefaultConstants;
import com.symerex.client.rest.data.VideoOnDemandData;
import com.symerex.client.util.MobiUtil;

import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Utility to help in UI level operations
 *
 */
public class UIUtils {
    /**
     * Factor applied to both sides of a bitmap before blurring, so blurBitmap works on 40% of the
     * width and height; a smaller input blurs faster and looks softer.
     */
    public static final float BITMAP_SCALE = 0.4f;
    /**
     * Radius handed to ScriptIntrinsicBlur; the intrinsic accepts values above 0 and up to 25.
     */
    public static final float BLUR_RADIUS = 7.5f;

    /**
     * On click discover cell Show
     *
     * @param itemData ContentData
     */
    public static void onClickCellArea(Activity activity, ContentData itemData) {
        // Null activity or item makes the tap a no-op instead of failing inside Flow.
        if (itemData == null || activity == null) {
            return;
        }

        // refType decides series first; emFormat and the category list are checked only when it is
        // not a series. Unlike getDetailsPath, a 'feature' or 'movies' emFormat and channel,
        // program or offer refTypes are not matched here and reach the network branch below.
        if ("series".equalsIgnoreCase(itemData.getRefType())) {
            Flow.goTo(activity, PathHelper.getSeriesDetails(itemData.getId()), null, 39324);
        } else if ("episode".equalsIgnoreCase(itemData.getEmFormat()) || "segment".equalsIgnoreCase(itemData.getEmFormat()) || "clip".equalsIgnoreCase(itemData.getEmFormat())) {
            // Category order matters: an item listed under both "movies" and "music" opens movie
            // details because that check comes first.
            if (itemData.getCatList().contains("movies")) {
                Flow.goTo(activity, PathHelper.getMovieDetails(itemData.getId()), null, 39324);
            } else if (itemData.getCatList().contains("music")) {
                Flow.goTo(activity, PathHelper.getMusicDetails(itemData.getId()), null, 39324);
            } else {
                Flow.goTo(activity, PathHelper.getVodDetails(itemData.getId()), null, 39324);
            }
        } else {
            // Fallback for every other item opens network details keyed by network name, not by
            // id.
            Flow.goTo(activity, PathHelper.getNetworkDetails(itemData.getNetworkName()));
        }
    }

    public static void goToDetails(Activity activity, ContentData contentData) {
        goToDetails(activity, contentData, null);
    }

    /**
     * An item routes outward only when its refType is "external" and its id passes
     * MobiUtil.isValid, because for such items the id carries the target URL; all other items go
     * to the path from getDetailsPath with the caller's bundle.
     */
    public static void goToDetails(Activity activity, ContentData contentData, Bundle bundle) {
        if ("external".equalsIgnoreCase(contentData.getRefType()) && MobiUtil.isValid(contentData.getId())) {
            goToExternal(activity, contentData);
        } else {
            Flow.goTo(activity, getDetailsPath(contentData), null, bundle);
        }
    }

    /**
     * Method for e2e external links
     *
     * @param activity
     * @param contentData
     */
    private static void goToExternal(Activity activity, ContentData contentData) {
        // For external items the id field is the link itself; lower-casing is applied only for the
        // checks below, while the original string is what gets opened.
        String externalUrl = contentData.getId();
        //For Shop our own externam URL
        if (externalUrl.toLowerCase().contains("///shop")) {
            // The shop check runs before the http check, so a link containing "///shop" opens the
            // in-app shop even if it also contains "http".
            Flow.goTo(activity, PathHelper.getShop());
        } else if (externalUrl.toLowerCase().contains("http")) {
            //Handle any external Link
            Intent arguments = new Intent();
            // Any link containing "http", which includes https, opens in the in-app web screen
            // with the action button hidden and web controls shown.
            arguments.putExtra("webViewUrl", externalUrl);
            arguments.putExtra("webViewButtonActionVisibility", false);
            arguments.putExtra("webViewControlVisibility", true);
            Flow.goTo(activity, PathHelper.getWeb(), null, 0, arguments);
        } else {         //handle in app
            // Links already in the app's own scheme are passed to Flow as a path rather than
            // wrapped in an Intent.
            if (externalUrl.toLowerCase().startsWith(PathHelper.getScheme())) {
                Flow.goTo(activity, externalUrl);
            } else {
                Intent intent1 = new Intent();
                intent1.setData(Uri.parse(externalUrl));
                // Asks the package manager for activities that accept the URI with
                // MATCH_DEFAULT_ONLY; a count of zero means no app can open it.
                boolean isIntentresolved = activity.getPackageManager().queryIntentActivities(intent1, PackageManager.MATCH_DEFAULT_ONLY).size() > 0;
                //If intent can be handeled then start the intent
                if (isIntentresolved) {
                    // When nothing resolves, the method does nothing, so an unknown link is
                    // silently ignored rather than crashing with ActivityNotFoundException.
                    Flow.goToExternal(activity, intent1, 0);
                }
            }
        }
    }


    /**
     * Returns the detail path for content data object
     *
     * @param contentData ContentData Object
     * @return
     */
    public static String getDetailsPath(ContentData contentData) {
        String id = contentData.getId();
        // Starts empty so an item matching none of the branches yields "", which callers pass
        // straight to Flow.
        String path = "";
        String refType = contentData.getRefType();
        String emFormat = contentData.getEmFormat();
        // refType is compared case-sensitively here, so only lower-case "series" takes this
        // branch.
        if ("series".equals(refType)) {
            path = PathHelper.getSeriesDetails(id);
        } else if ("episode".equalsIgnoreCase(emFormat) || "segment".equalsIgnoreCase(emFormat) ||
            "clip".equalsIgnoreCase(emFormat) || "movies".equalsIgnoreCase(emFormat) || "feature".equalsIgnoreCase(emFormat)) {
            // Either a 'feature' emFormat or a "movies" category makes it a movie; after that, a
            // "music" category, then an exact lower-case "clip", then plain VOD details are tried
            // in that order.
            if ("feature".equalsIgnoreCase(emFormat) || contentData.getCatList().contains("movies")) {
                path = PathHelper.getMovieDetails(id);
            } else if (contentData.getCatList().contains("music")) {
                path = PathHelper.getMusicDetails(id);
            } else if (emFormat.equals("clip")) {
                path = PathHelper.getClipDetails(id);
            } else {
                path = PathHelper.getVodDetails(id);
            }
        } else if ("network".equalsIgnoreCase(refType)) {
            path = PathHelper.getNetworkDetails(contentData.getNetworkName());

        } else if ("channel".equalsIgnoreCase(refType)) {
            path = PathHelper.getChannelDetails(id);

        } else if ("program".equalsIgnoreCase(refType)) {
            path = PathHelper.getProgramDetails(id);
        } else if ("offer".equalsIgnoreCase(refType)) {
            path = PathHelper.getOfferDetails(id);
        }
        // Example: refType "offer" with any emFormat not in the list above returns the offer
        // details path; refType "network" uses the network name instead of the id.
        return path;
    }

    /**
     * Common API to Load WebUrl
     *
     * @param activity
     * @param url
     */
    public static void goToURL(Activity activity, String url, String title, String fragmentType) {
        // A null url opens nothing; the title is attached even when null.
        if (url != null) {
            Intent arguments = new Intent();
            arguments.putExtra("webViewUrl", url);
            arguments.putExtra("webViewButtonActionVisibility", false);
            arguments.putExtra("webViewControlVisibility", true);
            arguments.putExtra("webViewTitleText", title);
            // The fragment type extra is written only when given, so the web screen falls back to
            // its own default when it is absent.
            if (fragmentType != null) {
                arguments.putExtra("webviewWebfragmentType", fragmentType);
            }
            Flow.goTo(activity, PathHelper.getWeb(), null, 0, arguments);
        }
    }

    /**
     * Initiate a resume
     *
     * @param itemData ContentData
     */
    public static void initiatePlayback(Activity activity, ContentData itemData) {
        // Starts from position 0, so playback begins at the start unless a seek position is
        // supplied.
        initiatePlayback(activity, itemData, 0L);
    }

    public static void initiatePlayback(Activity activity, ContentData itemData, long lastSeekPosition) {
        if (itemData != null) {
            Intent arguments = new Intent();
            // These extras ask the details screen to go straight to full-screen playback from the
            // given seek position; the same details path as a normal tap is used.
            arguments.putExtra("should_start_full_screen_playback", true);
            arguments.putExtra("media_last_seek_position", lastSeekPosition);
            Flow.goTo(activity, getDetailsPath(itemData), null, 39323, arguments);
        }
    }

    /**
     * This method enables recent label on tiles, for content added within the configured number of days
     *
     * @param recentLabelView
     * @param listData
     */
    public static void updateRecentTag(TextView recentLabelView, ContentData listData) {
        if (recentLabelView != null) {
            // The content type picks the label text; CLIP returns early with the label hidden,
            // while the other types continue to the age check below, which sets the final
            // visibility.
            switch (listData.getType()) {
                case SERIES: //shows
                    recentLabelView.setText(R.string.shows_new_episode);
                    break;
                case MOVIE: //movies
                    recentLabelView.setText(R.string.movie_just_added);
                    break;
                case VOD: //episodes
                    recentLabelView.setText(R.string.episodes_just_added);
                    break;
                case CLIP: //Clips
                    recentLabelView.setVisibility(View.GONE);
                    return;
                default:
                    recentLabelView.setVisibility(View.GONE);
                    break;
            }

            // Both the current time and the availability start are in seconds, so their difference
            // can be converted to days directly.
            long currentTimeInSeconds = DateTimeHelper.getCurrentTimeSeconds();
            long startTimeStamp = listData.getStartOfAvailability();
            // toDays truncates: a difference of 200000 seconds is 2 days because 172800 ≤ 200000 <
            // 259200.
            long daysBetween = TimeUnit.SECONDS.toDays(currentTimeInSeconds - startTimeStamp);
            // reuse same variable to set visibility parameter
            startTimeStamp = currentTimeInSeconds - startTimeStamp;
            // Hidden when availability starts in the future (negative difference) or is older than
            // the configured day offset; the config value wins over
            // Constants.JUST_ADDED_DAYS_OFFSET when present. With an offset of 7, an item
            // available 7 days and 23 hours ago still shows.
            recentLabelView.setVisibility(((startTimeStamp < 0) || (daysBetween > ClientConfigManager.getInstance()
                    .getInt("CONFIG_JUST_ADDED_DAYS_OFFSET", Constants.JUST_ADDED_DAYS_OFFSET))) ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Update the bottom progress bar
     *
     * @param mContentProgressbar ProgressBar
     * @param mPrefs              PrefsDataModel
     * @param itemData            ContentData
     */
    public static void updateProgress(ProgressBar mContentProgressbar, PrefsDataModel mPrefs, ContentData itemData) {
        // Any missing argument leaves the bar untouched rather than hiding it.
        if (mPrefs == null || itemData == null || mContentProgressbar == null) {
            return;
        }
        // Series tiles never show progress, since a series has no single play position.
        switch (itemData.getType()) {
            case SERIES:
                mContentProgressbar.setVisibility(View.GONE);
                break;
            default:
                // Duration and the saved last-played position are assumed to be in the same unit
                // so their ratio gives a percentage.
                long duration = itemData.getDuration();
                try {
                    double position = mPrefs.getLastPlayedPosition(itemData.getId());
                    // Progress shows only when playback started and is not at or past the end; a
                    // position of 0 or one equal to the duration hides the bar.
                    if (position > 0 && duration > position) {
                        // Example: position 30 of duration 120 gives 25.0, which intValue
                        // truncates to 25 out of a max of 100.
                        double value = (position * 100) / duration;
                        Double score = new Double(value);
                        mContentProgressbar.setProgress(score.intValue());
                        mContentProgressbar.setMax(100);
                        mContentProgressbar.setVisibility(View.VISIBLE);
                        return;
                    }
                } catch (Exception exp) {
                    // progress unknown, the bar is hidden below
                }
                // Reached when the position is missing, zero, past the end, or the lookup threw,
                // so every non-series failure path ends with the bar hidden.
                mContentProgressbar.setVisibility(View.GONE);
        }
    }

    public static Palette.Swatch generateSwatchFromBitmap(Bitmap bitmap) {
        Palette.Swatch swatch = null;
        Palette palette = null;
        try {
            // Palette.Builder throws IllegalArgumentException for unusable bitmaps; that case is
            // swallowed and the method returns null.
            palette = new Palette.Builder(bitmap).generate();
        } catch (IllegalArgumentException exp) {
            // unusable bitmap, no swatch
        }
        if (palette != null) {
            // Dark vibrant is preferred and dark muted used only as a fallback; if the palette has
            // neither, null is returned and callers must handle it.
            swatch = palette.getSwatchForTarget(Target.DARK_VIBRANT);
            if (swatch == null) {
                swatch = palette.getSwatchForTarget(Target.DARK_MUTED);
            }
        }
        return swatch;
    }

    /**
     * Returns the color code from alpha and rgb
     *
     * @param opacity - opacity value
     * @param rgb     - rgb color code
     * @return - integer of given color w opcacity
     */
    public static int getARGB(int opacity, int rgb) {
        int opacityAdded;
        opacityAdded = opacity << 24;
        // The shift moves opacity into the top byte and the mask keeps only its low 8 bits, while
        // the RGB mask drops any alpha already in rgb. Example: opacity 0x80 with rgb 0xFF123456
        // gives 0x80123456.
        return (rgb & 0xFFFFFF) | (opacityAdded & 0xFF000000);
    }

    /**
     *  @return String
     *
     * @param onDemandItem
     */
    public static String getArtistName(OnDemandItem onDemandItem) {
        String artistName = null;
        // A null item or null data passes null metadata to AppUtils, so the lookup itself decides
        // what an absent artist returns.
        artistName = AppUtils.getFirstValueFromMetaData(onDemandItem != null && onDemandItem.getData() != null
                ? onDemandItem.getData().extended_metadata_attribute : null, "em_artist_name_tsi");
        return artistName;
    }

    /**
     * get season number
     *
     * @return
     */
    public static String getSeasonNumber(VideoOnDemandData data, Context context) {
        // Both labels are built up front by appending the raw numbers to localized prefixes, then
        // the validity flags below decide which survive.
        String seasonNumber = context.getString(R.string.details_season_number) + data.season_number;
        String episodeNumber = context.getString(R.string.details_episode_number) + data.episode_number;
        // A number equal to DefaultConstants.INTEGER_VALUE is treated as unset.
        boolean validSeason = !(DefaultConstants.INTEGER_VALUE.equals(data.season_number));
        boolean validEpisode = !(DefaultConstants.INTEGER_VALUE.equals(data.episode_number));
        //If both the season and episode are invalid return empty string
        if (!validSeason && !validEpisode) {
            // Outcomes: neither valid gives "", both valid gives "<season> | <episode>", only the
            // episode valid gives "", and only the season valid keeps the season label alone.
            seasonNumber = "";
        } else if (validSeason && validEpisode) {
            //If both are valid append them
            seasonNumber = seasonNumber + " | " + episodeNumber;
        } else if (!validSeason) {
            //if only season is not valid return empty string
            seasonNumber = "";
        }
        // An empty result lets setSubtitleForTile drop the numbers and show only the series name.
        return seasonNumber;
    }

    /**
     * Method to setup more/less button in TextView if the text is too big
     *
     * @param textViewDesc
     * @param viewMoreOrLess
     * @param collapsedToLines
     * @param expandedLines
     */
    public static void setupMoreLessTextButton(final TextView textViewDesc, final TextView viewMoreOrLess,
                                               final int collapsedToLines, final int expandedLines, final Resources res) {
        if (viewMoreOrLess != null) {
            // The check waits for a global layout because getLayout and the line count are only
            // meaningful after the TextView has been measured and laid out.
            textViewDesc.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public final void onGlobalLayout() {
                        // Remove the listener to make it call only once
                        textViewDesc.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                        // The end offset of the last displayed line is the number of characters
                        // actually visible under the current max-lines limit.
                        final int charactersDisplayed = textViewDesc.getLayout().getLineEnd(textViewDesc.getLineCount() - 1);
                        // The button is shown only if some text is cut off; since the listener is
                        // removed after the first layout, later text changes are not rechecked.
                        if (textViewDesc.getText().length() > charactersDisplayed) {
                            //if the text is more than lines it is displaying, show more/less button
                            viewMoreOrLess.setVisibility(View.VISIBLE);
                            viewMoreOrLess.setOnClickListener(new View.OnClickListener() {
                                // Expansion state lives in this listener, so each call wires a
                                // fresh toggle that assumes the text starts collapsed and expands
                                // on the first click.
                                private boolean mIsExpanded = false;

                                @Override
                                public void onClick(View v) {
                                    // Collapsed state restores collapsedToLines and the "more"
                                    // label; expanded state applies expandedLines and the "less"
                                    // label.
                                    if (mIsExpanded) {
                                        viewMoreOrLess.setText(res.getString(R.string.show_more));
                                        textViewDesc.setMaxLines(collapsedToLines);
                                    } else {
                                        viewMoreOrLess.setText(res.getString(R.string.show_less));
                                        textViewDesc.setMaxLines(expandedLines);
                                    }
                                    mIsExpanded = !mIsExpanded;
                                }
                            });
                        }
                    }
                });
        }
    }

    /**
     * Update the play icon view
     *
     * @param playButtonView
     * @param contentData
     */
    public static void updatePlayIcon(ImageView playButtonView, ContentData contentData) {
        if (playButtonView != null) {
            // Networks and series have no direct play target, so their play icon is hidden;
            // everything else gets the SKU-based icon and is shown.
            if (!"network".equalsIgnoreCase(contentData.getRefType()) && !"series".equalsIgnoreCase(contentData.getRefType())) {
                updatePlayIcon(playButtonView, contentData.getSkuIds());
                playButtonView.setVisibility(View.VISIBLE);
            } else {
                playButtonView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Update the play icon image
     *
     * @param playButtonView
     * @param skuIds
     */
    public static void updatePlayIcon(ImageView playButtonView, List<String> skuIds) {
        if (playButtonView != null) {
            // Image choice from SKU ids is left to CarrierUtil; this wrapper only guards against a
            // null view.
            CarrierUtil.updatePlayIconImage(playButtonView, skuIds);
        }
    }

    /**
     * Update the play button image
     *
     * @param playButtonView
     * @param skuIds
     */
    public static void updatePlayButton(ImageView playButtonView, List<String> skuIds) {
        if (playButtonView != null) {
            CarrierUtil.updatePlayButtonImage(playButtonView, skuIds);
        }
    }

    /**
     * Update the play button image
     *
     * @param playButtonView
     * @param skuIds
     * @param isReplay
     */
    public static void updatePlayButton(ImageView playButtonView, List<String> skuIds, boolean isReplay) {
        if (playButtonView != null) {
            CarrierUtil.updatePlayButtonImage(playButtonView, skuIds, isReplay);
        }
    }

    /**
     * Update play icon and badge
     *
     * @param playButtonView
     * @param skuIds
     */
    public static void updateBadgeAndPlayIcon(ImageView playButtonView, List<String> skuIds) {
        // Delegates to updatePlayIcon with the same arguments; no separate badge step is applied
        // here.
        updatePlayIcon(playButtonView, skuIds);
    }

    public static int getBadgeDrawableId(List<String> skuIds, int defaultImageId, boolean enablePressedState) {
        // Thin pass-through so callers resolve badge drawables through UIUtils rather than
        // CarrierUtil directly.
        return CarrierUtil.getBadgeDrawableId(skuIds, defaultImageId, enablePressedState);
    }

    /**
     * Updates the rating image with applied filters in the filter hierarchy
     * This method is to provide rating image as per parsed values from filters
     *
     * @param ratingImageView - Rating image View
     * @param filterSubcategory       - FilterSubcategory which is either applied or selected but not applied
     */
    public static void setRatingImage(ImageView ratingImageView, FilterSubcategory filterSubcategory) {
        Drawable drawable = null;
        // Don't show image if the filter is not a parental category and filter type is All
        if (FilterCategory.Type.FILTER_CAT_PARENTAL == filterSubcategory.getCategory().getType() && !FilterType.ALL.getValue().equals(filterSubcategory.getId())) {
            // Resources come from the application context, not the image view, so the same
            // drawables resolve regardless of the view's theme.
            Resources resources = AppManager.getContext().getResources();
            // Each rating filter id maps to one drawable; an id that matches none leaves the
            // drawable null and hides the view below.
            if (FilterType.RATING_KIDS.getValue().equals(filterSubcategory.getId())) {
                drawable = resources.getDrawable(R.drawable.ratings_kids_all);
            } else if (FilterType.RATING_FAMILY.getValue().equals(filterSubcategory.getId())) {
                drawable = resources.getDrawable(R.drawable.ratings_family_all);
            } else if (FilterType.RATING_TEENS.getValue().equals(filterSubcategory.getId())) {
                drawable = resources.getDrawable(R.drawable.ratings_teens_all);
            } else if (FilterType.RATING_ADULT.getValue().equals(filterSubcategory.getId())) {
                drawable = resources.getDrawable(R.drawable.ratings_adult_all);
            } else if (FilterType.RATING_NO_RATING.getValue().equals(filterSubcategory.getId())) {
                drawable = resources.getDrawable(R.drawable.ratings_not_rated_all);
            }
        }
        // A single visibility decision covers non-parental categories, the ALL filter and unknown
        // ratings alike.
        if (drawable != null) {
            ratingImageView.setImageDrawable(drawable);
            ratingImageView.setVisibility(View.VISIBLE);
        } else {
            ratingImageView.setVisibility(View.GONE);
        }
    }

    /**
     * Returns color from resources based on platform version
     *
     * @param context Application context
     * @param resId   Resource id from color.xml
     * @return color associated with specified resource
     */
    @TargetApi(23)
    public static int getColor(Context context, int resId) {
        // API 23 added the theme-aware overload; older devices use the deprecated unthemed call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return context.getResources().getColor(resId, context.getTheme());
        } else {
            return context.getResources().getColor(resId);
        }
    }

    /**
     * Returns drawable from resources based on platform version
     *
     * @param context    Application context
     * @param resDrawble Resource id from drawable folder
     * @return drawable from resource file
     */
    @TargetApi(21)
    public static Drawable getDrawable(Context context, int resDrawble) {
        // API 21 added getDrawable with a theme; earlier versions fall back to the single-argument
        // form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return context.getResources().getDrawable(resDrawble, context.getTheme());
        } else {
            return context.getResources().getDrawable(resDrawble);
        }
    }

    /**
     * Converts the color integer values to string of hex form
     *
     * @param color
     */
    public static String getHexColor(int color) {
        // Alpha is masked off and the remaining 24 bits padded to six upper-case hex digits:
        // 0x80123456 becomes "#123456" and 0xFF becomes "#0000FF".
        return String.format("#%06X", (0xFFFFFF & color));
    }

    /**
     * Set thunmnail image to live channel
     *
     * @param thumbView
     * @param channel
     * @param program
     * @param epgProgram  
     */
    public static void setLiveThumbnail(ImageView thumbView, Channel channel, Program program, EpgProgram epgProgram) {
        if (thumbView != null) {
            Resources resources = thumbView.getContext().getResources();
            // Tile dimensions are the default request size; the channel branch overrides them with
            // banner dimensions.
            int mImageWidth = resources.getInteger(R.integer.tile_width);
            int mImageHeight = resources.getInteger(R.integer.tile_height);

            // The cast requires thumbView to be a SimpleDraweeView; any other ImageView throws
            // ClassCastException.
            GenericDraweeHierarchy hierarchy = ((SimpleDraweeView) thumbView).getHierarchy();
            ContentData data = null;
            // Source priority is EPG program thumbnail, then program thumbnail, then channel
            // thumbnail; the first valid id wins.
            if (epgProgram != null && MobiUtil.isValid(epgProgram.getThumbnailId())) {
                String imageId = epgProgram.getThumbnailId();
                String imageType = "PNG";
                // The first listed thumbnail format is used when present, otherwise "PNG" is
                // requested.
                if (MobiUtil.hasFirstItem(epgProgram.getThumbnailFormats())) {
                    imageType = (String) epgProgram.getThumbnailFormats().get(0);
                }
                hierarchy.setActualImageScaleType(ScalingUtils.ScaleType.FIT_CENTER);
                FrescoHelper.loadImage(imageId, imageType, mImageWidth, mImageHeight, thumbView);
            } else {
                // Programs fit centred at tile size, while channel logos use CENTER_INSIDE at
                // banner size so they are not scaled up.
                if (program != null && MobiUtil.isValid(program.getThumbnailId())) {
                    hierarchy.setActualImageScaleType(ScalingUtils.ScaleType.FIT_CENTER);
                    data = new ContentData(program);

                } else if (channel != null && MobiUtil.isValid(channel.getThumbnailId())) {
                    hierarchy.setActualImageScaleType(ScalingUtils.ScaleType.CENTER_INSIDE);
                    mImageWidth = resources.getInteger(R.integer.banner_width);
                    mImageHeight = resources.getInteger(R.integer.banner_height);
                    data = new ContentData(channel);
                }

                // When no source has a valid thumbnail, nothing is loaded and the view keeps
                // whatever image it already had.
                if (data != null) {
                    // The image-type preference array from resources lets FrescoHelper try each
                    // type in order for the wrapped ContentData.
                    String[] imageTypePriority = resources.getStringArray(R.array.details_thumb_image_type_pref);
                    FrescoHelper.loadImageWithTypePriority(imageTypePriority, data, mImageWidth, mImageHeight, thumbView);
                }
            }
        }
    }

    /**
     * Set thumbnail image for on demand content
     *
     * @param data
     * @param detailsThumb 
     */
    public static void setVODThumbnail(ContentData data, ImageView detailsThumb) {
        if (data != null && detailsThumb != null) {
            Resources resources = detailsThumb.getContext().getResources();
            // Same type-priority loading as the live thumbnail, but sized to the wallpaper
            // dimensions.
            String[] imageTypePriority = resources.getStringArray(R.array.details_thumb_image_type_pref);
            int mImageWidth = resources.getInteger(R.integer.bg_wallpaper_width);
            int mImageHeight = resources.getInteger(R.integer.bg_wallpaper_height);
            FrescoHelper.loadImageWithTypePriority(imageTypePriority, data, mImageWidth, mImageHeight, detailsThumb);
        }
    }

    /**
     * Set the subtitle/sub info
     *
     * @param data
     * @param info
     */
    public static void setSubtitleForTile(Context context, ContentData data, TextView info) {
        if (data != null && info != null && data.getVodData() != null) {
            // The VOD payload is cast to OnDemandItem, so this method only fits ContentData built
            // from on-demand items.
            OnDemandItem vodData = (OnDemandItem) data.getVodData();
            switch (vodData.getContentType()) {
                case EPISODE:
                case SEGMENT:
                    // Episodes and segments show "<season/episode> <series>", or only the series
                    // name when getSeasonNumber returns an empty string.
                    String numbers = getSeasonNumber(vodData.getData(), context);
                    String seriesName = vodData.getData().series_name;
                    info.setText((MobiUtil.isValid(numbers) ? numbers + " " : "") + seriesName);
                    break;
                case FEATURE:
                case CLIP:
                    List<String> category = vodData.getData().category;
                    // Music features and clips show the artist; other features and clips show the
                    // network name. Content types not listed leave the text unchanged.
                    if (MobiUtil.hasFirstItem(category) && category.contains("music")) {
                        String artistName = getArtistName(vodData);
                        info.setText(artistName);
                    } else {
                        info.setText(data.getNetworkName());
                    }
                    break;
            }
        }

    }

    /**
     * set up tab layout with tab items
     *
     * @param tabLayout
     * @param viewPager
     */
    public static void setupWithViewPager(TabLayout tabLayout, ViewPager viewPager) {
        PagerAdapter adapter = viewPager.getAdapter();
        if (null != adapter) {
            // Existing tabs are cleared so the tab list always mirrors the adapter's current
            // pages.
            tabLayout.removeAllTabs();
            int pageSize = adapter.getCount();
            for (int i = 0; i < pageSize; i++) {
                TabLayout.Tab tab = tabLayout.newTab();
                CharSequence title = adapter.getPageTitle(i);
                tabLayout.addTab(tab);
                if (null != title) {
                    Context context = tabLayout.getContext();
                    String tabTitle = title.toString();
                    tab.setText(tabTitle);
                    // Tabs with a title get the custom tab_item layout; tabs whose title is null
                    // keep the default tab view with no text.
                    tab.setCustomView(R.layout.tab_item);
                    ViewGroup customView = (ViewGroup) tab.getCustomView();
                    // The view id comes from matching the localized title, so automation and
                    // lookups can find a tab by id; unmatched titles get -1, the value of
                    // View.NO_ID.
                    customView.setId(getIdFromTabTitle(context, tabTitle));
                    TextView text = (TextView) customView.findViewById(android.R.id.text1);
                    if (null != text) {
                        text.setTextColor(tabLayout.getTabTextColors());
                    }
                }
            }
            // Two listeners keep both sides in sync: page swipes move the tab indicator and tab
            // taps change the page.
            viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(
                tabLayout));
            tabLayout.setOnTabSelectedListener(
                new TabLayout.ViewPagerOnTabSelectedListener(viewPager));

            // With no pages there are no tabs, so the selection sync is skipped to avoid getTabAt
            // returning null.
            if (pageSize > 0) {
                int curItem = viewPager.getCurrentItem();
                if (tabLayout.getSelectedTabPosition() != curItem) {
                    // Selection is forced to the pager's current page when they differ, then the
                    // selected tab's custom view is marked selected so its state colours apply.
                    tabLayout.getTabAt(curItem).select();
                }
                tabLayout.getTabAt(tabLayout.getSelectedTabPosition()).getCustomView().setSelected(true);
            }
        }
    }

    /**
     * get tab item from tab title
     *
     * @param context
     * @param tabTitle
     * @return
     */
    public static int getIdFromTabTitle(Context context, String tabTitle) {
        // Matching is against localized strings, so it works only when the adapter titles come
        // from the same string resources and locale.
        Resources r = context.getResources();
        if (r.getString(R.string.home_tab).equals(tabTitle)) {
            return R.id.home_tab;
        } else if (r.getString(R.string.live_guide_tab).equals(tabTitle)) {
            return R.id.live_guide_tab;
        } else if (r.getString(R.string.shows_tab).equals(tabTitle)) {
            return R.id.shows_tab;
        } else if (r.getString(R.string.movies_tab).equals(tabTitle)) {
            return R.id.movies_tab;
        } else if (r.getString(R.string.clips_tab).equals(tabTitle)) {
            return R.id.clips_tab;
        } else if (r.getString(R.string.music_tab).equals(tabTitle)) {
            return R.id.music_tab;
        } else if (r.getString(R.string.games_tab).equals(tabTitle)) {
            return R.id.games_tab;
        } else if (r.getString(R.string.networks_tab).equals(tabTitle)) {
            return R.id.networks_tab;
        } else if (r.getString(R.string.favorites_tab).equals(tabTitle)) {
            return R.id.favorites_tab;
        } else if (r.getString(R.string.about_tab).equals(tabTitle)) {
            return R.id.about_tab;
        } else if (r.getString(R.string.accounts_tab).equals(tabTitle)) {
            return R.id.accounts_tab;
        } else if (r.getString(R.string.subtitle_tab).equals(tabTitle)) {
            return R.id.subtitle_tab;
        } else if (r.getString(R.string.terms_tab).equals(tabTitle)) {
            return R.id.terms_tab;
        } else {
            // Any title not listed yields -1.
            return -1;
        }
    }

    /**
     * get menu item from title
     *
     * @param context
     * @param title
     * @return
     */
    public static int getIdFromTitle(Context context, String title) {
        Resources r = context.getResources();
        if (r.getString(R.string.actionsheet_option_pricing).equals(title)) {
            return R.id.actionsheet_pricing;
        } else if (r.getString(R.string.actionsheet_option_terms).equals(title)) {
            return R.id.actionsheet_terms;
        } else if (r.getString(R.string.actionsheet_option_unsubscribe).equals(title)) {
            return R.id.actionsheet_unsubscribe;
        } else if (r.getString(R.string.actionsheet_option_cancel).equals(title)) {
            return R.id.actionsheet_cancel;
        } else {
            // Titles other than the four action-sheet options yield -1.
            return -1;
        }
    }

    /**
     * Sets the screen orientation as per the SDK based on the client type - tablet, TV or phone.
     * Tablets and TV devices use landscape, phones use portrait.
     * The user-controlled orientations are applicable from the Android SDK 4.3 onwards.
     *
     * @param activity - Views activity, used for setting the screen orientation
     */
    @SuppressWarnings("deprecation")
    public static void setScreenOrientation(Activity activity) {
        // SDK versions 4.3 and above
        final boolean IS_SDK_18_AND_ABOVE = Build.VERSION.SDK_INT >= 18;
        // Tablets and TV devices get the same landscape request; on API 18 and above the USER
        // variants also honour the user's rotation lock.
        if (AppManager.isTablet()) {
            activity.setRequestedOrientation(IS_SDK_18_AND_ABOVE ? ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else if (AppManager.isTVDevice()) {
            // All TV's are in landscape mode
            activity.setRequestedOrientation(IS_SDK_18_AND_ABOVE ? ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else {
            // Phones are held in portrait, with the user-controlled variant on API 18 and above.
            activity.setRequestedOrientation(IS_SDK_18_AND_ABOVE ? ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    /**
     * Checks whether the screen orientation is a portrait mode or landscape.
     * This is applicable from the Android SDK 4.3 onwards.
     *
     * @param activity - Views activity
     * @return boolean - if true portriat mode, else landscape
     */
    @SuppressWarnings("deprecation")
    public static boolean isPortraitMode(Activity activity) {
        // SDK versions 4.3 and above
        final boolean IS_SDK_18_AND_ABOVE = Build.VERSION.SDK_INT >= 18;
        boolean isPortraitMode = true;
        // This reads the orientation the activity requested, not the current physical rotation, so
        // it agrees with setScreenOrientation rather than the sensor.
        int screenOrientation = activity.getRequestedOrientation();
        if (IS_SDK_18_AND_ABOVE) {
            isPortraitMode = (screenOrientation == ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT);
        } else {
            isPortraitMode = (screenOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        return isPortraitMode;
    }

    @SuppressWarnings("deprecation")
    public static boolean isPortraitWindow(Activity activity) {
        int screenWindow = activity.getWindowManager().getDefaultDisplay().getRotation();
        // Rotation is relative to the display's natural orientation; 0 and 180 degrees are counted
        // as portrait.
        return screenWindow == Surface.ROTATION_0 || screenWindow == Surface.ROTATION_180;
    }

    /**
     * Animate the expansion of the view to its measured height
     *
     * @param viewToAnimate - View that should be expanded
     */
    public static void expand(final View viewToAnimate) {

        // The view is made visible before measuring so it takes part in layout while its height
        // grows.
        viewToAnimate.setVisibility(View.VISIBLE);
        // Set Height & Width of parent frame.
        viewToAnimate.measure(View.MeasureSpec.makeMeasureSpec(((View) viewToAnimate.getParent()).getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec((
            (View) viewToAnimate.getParent()).getHeight(), View.MeasureSpec.AT_MOST));
        // Width is measured exactly at the parent's width and height at most the parent's height,
        // so the target height is the content height capped by the parent; the parent must already
        // be laid out or both come out as 0.
        ValueAnimator anim = slideAnimator(viewToAnimate, 0, viewToAnimate.getMeasuredHeight());
        anim.start();
    }

    // Slide animation
    private static ValueAnimator slideAnimator(final View viewToAnimate, int start, int end) {
        // Runs with ValueAnimator's default duration and interpolator because neither is set here.
        ValueAnimator animator = ValueAnimator.ofInt(start, end);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public final void onAnimationUpdate(ValueAnimator valueAnimator) {
                int value = (Integer) valueAnimator.getAnimatedValue();
                ViewGroup.LayoutParams layoutParams = viewToAnimate.getLayoutParams();
                // Each frame writes a fixed pixel height and reapplies the params to trigger a
                // relayout; the view ends at the measured height rather than WRAP_CONTENT.
                layoutParams.height = value;
                viewToAnimate.setLayoutParams(layoutParams);
            }
        });
        return animator;
    }

    /**
     * take bitmap and setup blur radius and return new shot.
     *
     * @param context  - Application context
     * @param inBitmap - Bitmap on which blur has to apply
     * @return
     */
    public static Bitmap blurBitmap(Context context, Bitmap inBitmap) {
        // Example: a 1000x500 bitmap is reduced to 400x200; a side of 1 pixel rounds to 0, which
        // createScaledBitmap rejects.
        int width = Math.round(inBitmap.getWidth() * BITMAP_SCALE);
        int height = Math.round(inBitmap.getHeight() * BITMAP_SCALE);
        inBitmap = Bitmap.createScaledBitmap(inBitmap, width, height, false);
        Bitmap outBitmap = Bitmap.createBitmap(inBitmap);
        RenderScript rs = RenderScript.create(context);
        // U8_4 matches the 8-bit RGBA pixel layout the allocations are built from.
        ScriptIntrinsicBlur theIntrinsic = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
        Allocation tmpIn = Allocation.createFromBitmap(rs, inBitmap);
        Allocation tmpOut = Allocation.createFromBitmap(rs, outBitmap);
        // Input and output are separate allocations because the intrinsic reads from one and
        // writes to the other; the result is then copied back into outBitmap.
        theIntrinsic.setRadius(BLUR_RADIUS);
        theIntrinsic.setInput(tmpIn);
        theIntrinsic.forEach(tmpOut);
        tmpOut.copyTo(outBitmap);
        // Only the scaled intermediate is recycled, since inBitmap was reassigned above; the
        // caller's bitmap is left alone.
        inBitmap.recycle();
        // A new RenderScript context is created and destroyed on each call, so no native context
        // outlives the method.
        rs.destroy();
        return outBitmap;
    }

    public static boolean isConcreteActivity(Activity activity, String tag) {
        // Activities outside BaseActivity, and null, always return false because instanceof fails
        // before the cast.
        return (activity instanceof BaseActivity) && ((BaseActivity) activity).isConcreteActivity(tag);
    }

    /**
     * Set visibility of Floating action button.
     * When hidden, the anchor id is cleared and the size is set to 0.
     *
     * @param detailsFab
     * @param anchorId
     * @param isLiked
     */
    public static void setFABVisibility(FloatingActionButton detailsFab, int anchorId, boolean isLiked) {
        // The FAB's layout params must be CoordinatorLayout params, so it has to sit directly in a
        // CoordinatorLayout.
        CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) detailsFab.getLayoutParams();
        if (isLiked) {
            // Showing restores the anchor and wrap-content size before show, so the button is
            // positioned against the anchor view again.
            layoutParams.setAnchorId(anchorId);
            layoutParams.width = CoordinatorLayout.LayoutParams.WRAP_CONTENT;
            layoutParams.height = CoordinatorLayout.LayoutParams.WRAP_CONTENT;
            detailsFab.setLayoutParams(layoutParams);
            detailsFab.show();
        } else {
            // Hiding clears the anchor and zeroes the size as well as calling hide, so the button
            // neither follows its anchor nor takes up space.
            layoutParams.setAnchorId(View.NO_ID);
            layoutParams.width = 0;
            layoutParams.height = 0;
            detailsFab.setLayoutParams(layoutParams);
            detailsFab.hide();
        }
    }

    /**
     * To change the status and navigation bar
     *
     * @param isVisible
     */

    public static void setSystemUiVisibility(Activity activity, boolean isVisible) {
        // The layout flags are set in both states so content always lays out behind the system
        // bars and does not jump when they toggle.
        int flag = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        // Hidden mode adds low-profile, hidden navigation and fullscreen on top of the layout
        // flags.
        if (!isVisible) {
            flag = flag | View.SYSTEM_UI_FLAG_LOW_PROFILE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN;
        }
        activity.getWindow().getDecorView().setSystemUiVisibility(flag);
    }

    public static boolean hasFTDialogffer(List<String> skuids) {
        // A missing experiment value defaults to "", which matches neither style, so the result is
        // false.
        String strStyleConfig = AppManager.getModels().getExperimentModel().getValue("free_trial_banner_style", "");
        // Short-circuit order means the trial-offer lookup runs only when SKU ids exist and the
        // experiment style is one of the two overlay values.
        return MobiUtil.hasFirstItem(skuids) && ("trial_overlay_learn_more".equalsIgnoreCase(strStyleConfig)
            || "trial_overlay_no_learn_more".equalsIgnoreCase(strStyleConfig))
            && VendingUtil.getFirstTrialOfferBySKUIDs(skuids) != null;
    }

}
