/*
 * Builds each row with ArrayAdapter's own view, then overwrites the text view with the route's
 * name and sets its weight by comparing the route with the one MediaRouter reports as selected.
 */
package com.symerex.client.connect.core.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.media.MediaRouter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * The cast receivers offered in the device chooser, by name; the one in use is shown in bold.
 */
public class ReceiverDeviceAdapter extends ArrayAdapter<MediaRouter.RouteInfo> {

    private final int mTextViewResourceId;

    public ReceiverDeviceAdapter(Context context, int resource, int textViewResourceId,
                                 List<MediaRouter.RouteInfo> devices) {
        super(context, resource, textViewResourceId, devices);
        mTextViewResourceId = textViewResourceId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        TextView name = (TextView) view.findViewById(mTextViewResourceId);
        MediaRouter.RouteInfo route = getItem(position);
        if (name != null && route != null) {
            name.setText(route.getName());
            // Compared by reference with the MediaRouter singleton's selected route, which is
            // looked up again for each row, so the bold follows the selection on the next redraw.
            boolean selected = route == MediaRouter.getInstance(getContext()).getSelectedRoute();
            // Both weights are set explicitly because a recycled row may still be bold.
            name.setTypeface(null, selected ? Typeface.BOLD : Typeface.NORMAL);
        }
        return view;
    }
}
