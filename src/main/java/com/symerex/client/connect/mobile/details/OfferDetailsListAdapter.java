/*
 * A details list adapter that replaces only the "see all" action: it opens the offer-details child
 * screen with the row's media type and, when present, its SKU ids. The thumb and cell listeners
 * stay as the base class defines them.
 */
package com.symerex.client.connect.mobile.details;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.symerex.client.connect.core.datasources.ContentData;
import com.symerex.client.connect.core.flow.Flow;
import com.symerex.client.connect.core.flow.PathHelper;
import com.symerex.client.connect.core.flow.PathQueryConstants;
import com.symerex.client.util.MobiUtil;

import java.util.HashMap;
import java.util.List;

public class OfferDetailsListAdapter extends DetailsListAdapter {

    public OfferDetailsListAdapter(Context context, List<ContentData> data,
                                   boolean paginationEnabled) {
        super(context, data, paginationEnabled);
    }

    /**
     * Because this is true, the ternary below always yields a listener and the "SetOnClick"
     * parameter is always "true".
     */
    private static final boolean ENABLE_CLICKS = true;

    @Override
    protected View.OnClickListener getSeeAllOnClickListener(final ContentData row) {
        // The base class's flag decides whether any "see all" listener is returned.
        if (mUseOnClickListener) {
            return ENABLE_CLICKS ? new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Open the offer details child screen for this row's media type and SKUs
                    HashMap<String, String> params = new HashMap<>();
                    params.put(PathQueryConstants.MEDIA_TYPE, row.getRefType());

                    // Without SKU ids, only the media type and SetOnClick are sent; with them, the
                    // list is joined with "|" into a single id value.
                    if (MobiUtil.hasFirstItem(row.getSkuIds())) {
                        params.put("refType", "sku_ids");
                        params.put(PathQueryConstants.ID,
                                MobiUtil.listToString(row.getSkuIds(), "|")
                        );
                    }
                    params.put("SetOnClick", Boolean.toString(ENABLE_CLICKS));

                    // The adapter's context must be an Activity or this cast throws.
                    Flow.goTo((Activity) getContext(), PathHelper.getOfferDetailsChild(params));
                }
            } : null;
        }
        else return null;
    }

    @Override
    protected View.OnClickListener getThumbOnClickListener(final ContentData data) {
        return super.getThumbOnClickListener(data);
    }

    @Override
    protected View.OnClickListener getCellOnClickListener(ContentData data) {
        return super.getCellOnClickListener(data);
    }
}
