package com.symerex.client.connect.mobile;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.symerex.client.connect.core.datasources.ContentData;
import com.symerex.client.connect.core.flow.Flow;
import com.symerex.client.connect.core.flow.PathHelper;
import com.symerex.client.connect.mobile.tablet.LandscapeSectionAdapter;
import com.symerex.client.util.MobiUtil;

import java.util.List;

/**
 * Landscape section adapter whose cell headers show the content's network name, not its genre, and
 * open that network's details.
 */
public class GenreRecyclerAdapter extends LandscapeSectionAdapter {

    private Activity mActivity;

    public GenreRecyclerAdapter(Activity activity, List<ContentData> contentDataList) {
        super(activity, contentDataList, R.layout.featured_genre_landscape_cell);
        mActivity = activity;
        mShouldUpdateThumbHeight = false;
        mSingleClick = false;
    }

    /**
     * This method has been overridden to show Network Name in genre header instead of genre name
     *
     * @param contentData The content of the cell for which the header is getting set.
     * @param genreHeaderView The view to set the genre header on.
     */
    @Override
    public void initGenreHeader(final ContentData contentData, TextView genreHeaderView) {
        // A null content, an invalid network name or a null view means no header is shown. A null
        // view is left untouched.
        if (contentData != null && MobiUtil.isValid(contentData.getNetworkName())
                && genreHeaderView != null) {
            genreHeaderView.setVisibility(View.VISIBLE);
            genreHeaderView.setText(contentData.getNetworkName());
            // The listener captures this cell's contentData, so each header links to its own
            // network even after the view is reused.
            genreHeaderView.setOnClickListener(new android.view.View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Flow.goTo(mActivity, PathHelper.getNetworkDetails(contentData
                            .getNetworkName()));
                }
            });
        } else if (genreHeaderView != null) {
            // INVISIBLE rather than GONE keeps the header's space, so cells with and without a
            // network name lay out alike.
            genreHeaderView.setVisibility(View.INVISIBLE);
        }
    }

}
