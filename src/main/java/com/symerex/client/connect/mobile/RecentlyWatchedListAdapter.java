/*
 * Fills resume-watching grid cells whose title and info lines depend on the on-demand content
 * type. Episodes and segments show the series name with the item title below it. Clips and
 * features show the item title when categorised as movies or music, else the network, with genres,
 * artist or title underneath. Tapping an image starts playback once data is present.
 */
package com.symerex.client.connect.mobile;

import android.app.Activity;
import android.content.Context;
import android.widget.TextView;

import com.symerex.client.connect.core.datasources.ContentData;
import com.symerex.client.connect.core.util.FilterManager;
import com.symerex.client.connect.core.util.UIUtils;
import com.symerex.client.ondemand.BaseOnDemandItem;
import com.symerex.client.ondemand.OnDemand;
import com.symerex.client.ondemand.OnDemandItem;
import com.symerex.client.util.MobiUtil;

import java.util.List;

/**
 * Adapter for Resume Watching
 */
public class RecentlyWatchedListAdapter extends BaseContentAdapter {

    public RecentlyWatchedListAdapter(Context context, List<ContentData> objects) {
        // Every cell uses the landscape layout.
        super(context, R.layout.landscape_cell, objects);

        // don't need overlay in resume watching screen
        mShowOverlayTag = false;
    }

    @Override
    protected void initTitleView(ContentData contentData, TextView titleView) {
        // Content types outside the listed cases leave the title view untouched.
        final OnDemand.ContentType contentType = contentData.getVodData().getContentType();
        final BaseOnDemandItem baseOnDemandItem = contentData.getVodData();

        switch (contentType) {
            case EPISODE:
            case SEGMENT:
                // Casts to OnDemandItem, so these types must carry that subclass.
                titleView.setText(((OnDemandItem) baseOnDemandItem).getData().series_name);
                break;

            case CLIP:
            case FEATURE:
                List<String> category = ((OnDemandItem) baseOnDemandItem).getData().category;
                // A clip tagged music shows its own title; one tagged only news shows the network
                // instead.
                if (MobiUtil.hasFirstItem(category) && (category.contains("movies") || category.contains("music"))) {
                    titleView.setText(contentData.getTitle());
                } else {
                    titleView.setText(((OnDemandItem) baseOnDemandItem).getData().network);
                }
                break;
        }
    }

    @Override
    protected void initInfoView(ContentData contentData, TextView infoView) {
        final OnDemand.ContentType contentType = contentData.getVodData().getContentType();
        final BaseOnDemandItem baseOnDemandItem = contentData.getVodData();

        switch (contentType) {
            case EPISODE:
            case SEGMENT:
                infoView.setText(contentData.getTitle());
                break;

            case CLIP:
            case FEATURE:
                List<String> category = ((OnDemandItem) baseOnDemandItem).getData().category;
                // Movies get comma-separated display genres, or an empty string when none map.
                if (MobiUtil.hasFirstItem(category) && category.contains("movies")) {
                    List<String> genres = FilterManager.getInstance().getDisplayGenres(((OnDemandItem) baseOnDemandItem).getData().genre_list);
                    infoView.setText(MobiUtil.hasFirstItem(genres) ? MobiUtil.listToString(genres, ", ") : "");
                } else if (MobiUtil.hasFirstItem(category) && category.contains("music")) {
                    // Music shows the artist name in place of genres.
                    infoView.setText(UIUtils.getArtistName((OnDemandItem) baseOnDemandItem));
                } else {
                    infoView.setText(contentData.getTitle());
                }
                break;
        }
    }

    @Override
    public void onImageAreaClick(ContentData data, int position) {
        // Note: A user can tap a resume watching image before data is available.
        // This check ensures that data is available before attempting to play it.
        if (data != null) {
            // The adapter's context must be an Activity for this cast to work.
            final Activity activity = (Activity) getContext();
            UIUtils.initiatePlayback(activity, data);
        }
    }

}
