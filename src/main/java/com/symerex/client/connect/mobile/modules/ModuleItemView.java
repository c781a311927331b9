/*
 * Accessors for the views of one module item cell, added to the metadata views from
 * MetadataBinder.MetadataView.
 */
package com.symerex.client.connect.mobile.modules;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public interface ModuleItemView extends MetadataBinder.MetadataView {
    ImageView getImageView();

    TextView getTagView();

    ImageView getLogoView();

    ImageView getPlayLockIcon();

    View getPlaybackNavigationView();

    View getDetailsNavigationView();

    View getRootView();
}
