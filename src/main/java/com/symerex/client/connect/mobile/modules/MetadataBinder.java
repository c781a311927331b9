/*
 * Fills up to three TextViews of a MetadataView with the first three strings that
 * MetadataFormatter produces for a content item. Views whose string is not valid are hidden.
 */
package com.symerex.client.connect.mobile.modules;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.symerex.client.connect.core.datasources.ContentData;
import com.symerex.client.connect.core.util.metadata.MetadataFormatter;
import com.symerex.client.util.MobiUtil;

import java.util.List;

public class MetadataBinder {
    public interface MetadataView {
        TextView getPrimary();
        TextView getSecondary();
        TextView getTertiary();
    }

    public static void bindMetadata(Context context, ContentData data, MetadataView metadataView) {
        List<String> metadata = MetadataFormatter.formatContentData(context, data);

        // An empty list leaves every view untouched. A non-empty list must have at least three
        // entries.
        if (!metadata.isEmpty()) {
            setText(metadataView.getPrimary(), metadata.get(0));
            setText(metadataView.getSecondary(), metadata.get(1));
            setText(metadataView.getTertiary(), metadata.get(2));
        }
    }

    private static void setText(TextView textView, String value) {
        // A null view is skipped, so a layout can leave out any of the three lines.
        if (textView != null) {
            if (MobiUtil.isValid(value)) {
                textView.setText(value);
                textView.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE, not GONE, so a missing line still takes up its layout space.
                textView.setVisibility(View.INVISIBLE);
            }
        }
    }
}
