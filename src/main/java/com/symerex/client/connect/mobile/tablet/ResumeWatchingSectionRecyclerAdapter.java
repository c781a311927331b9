/*
 * Sets up resume-watching tiles on the featured landscape layout, with the overlay tag off and
 * separate text and image click areas. The tile subtitle comes from UIUtils.setSubtitleForTile
 * instead of the plain content subtitle.
 */
package com.symerex.client.connect.mobile.tablet;

import android.content.Context;
import android.widget.TextView;

import com.symerex.client.connect.core.datasources.ContentData;
import com.symerex.client.connect.core.util.UIUtils;
import com.symerex.client.connect.mobile.R;

import java.util.List;

@Deprecated
public class ResumeWatchingSectionRecyclerAdapter extends BaseRecyclerAdapter {
    /** Class Constants */
    public static final String TAG = ResumeWatchingSectionRecyclerAdapter.class.getSimpleName();

    /**
     * Constructor
     */
    public ResumeWatchingSectionRecyclerAdapter(Context context, List<ContentData> content) {
        super(context, content, R.layout.featured_landscape_cell);
        mSingleClick = false;
        mShowOverlayTag = false;
    }

    /**
     * Sets the tile subtitle for resume watching tiles
     */
    @Override
    protected void initInfoView(ContentData contentData, TextView infoView) {
        // Nothing here checks contentData or infoView for null, so that handling is left to
        // UIUtils.
        UIUtils.setSubtitleForTile(mContext, contentData, infoView);
    }
}
