/*
 * Renders a flat list of ContentData as three kinds of row, chosen by each item's type: section
 * headers, see-all rows, and content rows with a thumbnail and two text lines. getItemViewType
 * picks the kind, and getView inflates the matching layout once and fills it on every bind. The
 * three listener factories supply the taps, and each returns null when mUseOnClickListener is off.
 * mData and the paging count are inherited from PaginationAdapter, and setData resets that count.
 */
package com.symerex.client.connect.mobile.details;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.symerex.client.connect.core.datasources.ContentData;
import com.symerex.client.connect.core.flow.Flow;
import com.symerex.client.connect.core.flow.PathHelper;
import com.symerex.client.connect.core.ui.PaginationAdapter;
import com.symerex.client.connect.core.util.FrescoHelper;
import com.symerex.client.connect.core.util.UIUtils;
import com.symerex.client.connect.mobile.R;
import com.symerex.client.util.MobiUtil;

import java.util.List;

/**
 * List of a details screen made of sections: a SECTION_HEADER row carries a section's title, the
 * content rows follow, and a SECTION_SEE_ALL row, when present, opens the whole section. Its
 * subtitle is the section's content type and its id the item the section belongs to (for
 * example the network). Subclasses change what the see-all row, the thumbnail and the rest of a
 * content row do when tapped.
 */
public class DetailsListAdapter extends PaginationAdapter<ContentData> {

    private static final int ROW_CONTENT = 0;
    private static final int ROW_HEADER = 1;
    private static final int ROW_SEE_ALL = 2;

    /** When false, rows get no click listeners at all. */
    protected boolean mUseOnClickListener = true;

    public DetailsListAdapter(Context context, List<ContentData> data, boolean paginationEnabled) {
        super(context, R.layout.details_list_cell, data, paginationEnabled);
    }

    /**
     * Shows another list (or none, for null) and starts again at the first page.
     */
    public void setData(List<ContentData> data) {
        mData = data;
        // The count is reset before the redraw, so the new list is not shown with the old list's
        // count.
        resetCount();
        notifyDataSetChanged();
    }

    @Override
    public Object getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they change whenever the list changes.
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // Must stay above every value getItemViewType returns (0, 1 and 2), or the list cannot
        // recycle rows by type.
        return 3;
    }

    @Override
    public int getItemViewType(int position) {
        // Every type other than the two section markers, such as VOD or channel items, is drawn as
        // a content row.
        switch (mData.get(position).getType()) {
            case SECTION_HEADER:
                return ROW_HEADER;
            case SECTION_SEE_ALL:
                return ROW_SEE_ALL;
            default:
                return ROW_CONTENT;
        }
    }

    @Override
    public boolean isEnabled(int position) {
        // Rows handle their own taps; the list itself selects nothing.
        return false;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ContentData row = mData.get(position);
        int rowType = getItemViewType(position);
        // The list hands back only views of the same view type, so inflating only when none is
        // given keeps each row on its own layout.
        if (convertView == null) {
            int layout = rowType == ROW_HEADER ? R.layout.details_list_header_cell
                    : rowType == ROW_SEE_ALL ? R.layout.details_list_see_all_cell : R.layout.details_list_cell;
            convertView = LayoutInflater.from(getContext()).inflate(layout, parent, false);
        }

        TextView title = (TextView) convertView.findViewById(R.id.cell_txt_title);
        if (rowType == ROW_HEADER) {
            // Header rows never get a click listener.
            title.setText(row.getTitle());
        } else if (rowType == ROW_SEE_ALL) {
            title.setText(row.getTitle());
            // Set on every bind, null included, so a recycled see-all row never keeps the previous
            // row's target.
            convertView.setOnClickListener(getSeeAllOnClickListener(row));
        } else {
            // A channel has no title of its own; its name is the subtitle.
            boolean hasTitle = MobiUtil.isValid(row.getTitle());
            // With an empty title, the subtitle moves up to the title line and the network name
            // fills the second line; with a title, the subtitle is the second line.
            title.setText(hasTitle ? row.getTitle() : row.getSubtitle());
            ((TextView) convertView.findViewById(R.id.cell_txt_desc))
                    .setText(hasTitle ? row.getSubtitle() : row.getNetworkName());

            ImageView thumb = (ImageView) convertView.findViewById(R.id.cell_thumb);
            FrescoHelper.loadTile(row.getThumbnailId(), row.getThumbnailFormat(), thumb);
            UIUtils.updatePlayIcon((ImageView) convertView.findViewById(R.id.cell_icon_play), row);

            // Both areas are given their listener on every bind, so recycled rows carry no stale
            // item.
            convertView.findViewById(R.id.cell_area_thumb).setOnClickListener(getThumbOnClickListener(row));
            convertView.findViewById(R.id.cell_area_txt).setOnClickListener(getCellOnClickListener(row));
        }
        return convertView;
    }

    /**
     * Opens the whole section: the content of the row's type that belongs to the row's id.
     */
    protected View.OnClickListener getSeeAllOnClickListener(final ContentData row) {
        // Returning null here means the row is given no listener.
        if (!mUseOnClickListener) {
            return null;
        }
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The row's subtitle and id are passed as the section's content type and owner.
                Flow.goTo((Activity) getContext(), PathHelper.getNetworkDetailsChild(row.getSubtitle(), row.getId()));
            }
        };
    }

    /**
     * A playable item starts playing (through its details screen); anything else opens details.
     */
    protected View.OnClickListener getThumbOnClickListener(final ContentData data) {
        if (!mUseOnClickListener) {
            return null;
        }
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (data.isPlayable()) {
                    // Casting getContext() to Activity requires the adapter to be built with an
                    // Activity context, as DetailsChildActivity does.
                    UIUtils.initiatePlayback((Activity) getContext(), data);
                } else {
                    UIUtils.goToDetails((Activity) getContext(), data);
                }
            }
        };
    }

    protected View.OnClickListener getCellOnClickListener(final ContentData data) {
        if (!mUseOnClickListener) {
            return null;
        }
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike the thumbnail, the text area always opens details, even for playable
                // items.
                UIUtils.goToDetails((Activity) getContext(), data);
            }
        };
    }
}
