/*
 * Default binder for module items that fills whichever optional views a holder exposes. It skips
 * any accessor that returns null, so one binder serves every layout. A bind first starts the
 * thumbnail load, then sets the icons, tag and click listeners in bindData, then binds the
 * metadata, and finally logs an impression. Subclasses and SnapScrollBinder reuse the protected
 * steps on their own.
 */
package com.symerex.client.connect.mobile.modules;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.symerex.client.connect.core.analytics.Analytics;
import com.symerex.client.connect.core.datasources.ContentData;
import com.symerex.client.connect.core.log.MobiLog;
import com.symerex.client.connect.core.log.event.payload.ContentInfo;
import com.symerex.client.connect.core.util.FrescoHelper;
import com.symerex.client.connect.core.util.UIUtils;
import com.symerex.client.media.constants.MediaConstants;

/**
 * Simple binder for handling common UI elements used in all layout types.
 */
public class SimpleModuleItemBinder<T extends ModuleItemView> implements VHBinder<T> {

    /**
     * The order matters for subclasses: PosterItemBinder reorders the metadata step around the
     * image load but still calls bindData and logImpression.
     */
    @Override
    public void bind(ContentData data, T view, Activity activity) {
        ImageView imageView = view.getImageView();

        if (imageView != null) {
            loadImage(data, imageView);
        }

        bindData(data, view, activity);
        MetadataBinder.bindMetadata(activity.getApplicationContext(), data, view);
        logImpression(data);
    }

    /**
     * Takes the plain ModuleItemView instead of T, so it works for raw and typed uses of this
     * binder alike.
     */
    protected void bindData(ContentData data, ModuleItemView view, Activity activity) {
        ImageView playIcon = view.getPlayLockIcon();

        if (playIcon != null) {
            UIUtils.updatePlayIcon(playIcon, data);
        }

        ImageView logoIcon = view.getLogoView();

        if (logoIcon != null) {
            // equalsIgnoreCase returns false for a null network name, so content without a network
            // hides the logo.
            boolean isVevoContent = MediaConstants.MEDIA_CLASS.VEVO.toString().equalsIgnoreCase(data.getNetworkName());
            // The visibility is set in both branches, so a recycled holder never keeps a logo from
            // earlier content.
            logoIcon.setVisibility(isVevoContent ? View.VISIBLE : View.GONE);
        }

        TextView recentTag = view.getTagView();

        if (recentTag != null) {
            UIUtils.updateRecentTag(recentTag, data);
        }

        // setOnClickListener replaces any earlier listener, so rebinding a recycled holder points
        // the clicks at the new data.
        setPlayNavigationClickListener(activity, data, view);
        setDetailsNavigationClickListener(activity, data, view);
    }
    
    /*
     * Listen for a click on the image view, this will navigate to the details page.
     */
    protected void setDetailsNavigationClickListener(final Activity activity, final ContentData data, ModuleItemView view) {
        View detailsNavView = view.getDetailsNavigationView();

        if (detailsNavView != null) {
            detailsNavView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    UIUtils.goToDetails(activity, data);
                }
            });
        }
    }

    /*
     * Listen for a click on the play icon, this navigates to playback if the content is
     * playable, otherwise the user is routed to the details page.
     */
    protected void setPlayNavigationClickListener(final Activity activity, final ContentData data, ModuleItemView view) {
        View playNavView = view.getPlaybackNavigationView();

        if (playNavView != null) {
            playNavView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (data.isPlayable()) {
                        UIUtils.initiatePlayback(activity, data);
                    } else {
                        // if the content cannot be played simply go to details.
                        UIUtils.goToDetails(activity, data);
                    }
                }
            });
        }
    }



    /**
     * Load a image tile.
     */
    protected void loadImage(final ContentData data, final ImageView imageView) {
        // Takes the thumbnail id and format as they are from the data, with no size or preference
        // handling.
        FrescoHelper.loadTile(data.getThumbnailId(), data.getThumbnailFormat(), imageView);
    }

    /**
     * Logs only recommendation content; any other type and null data are skipped without logging.
     */
    protected void logImpression(ContentData data) {
        if (data != null && ContentData.Type.RECOMMENDATION == data.getType()) {
            // Navigation info is filled with empty strings and a null, and only the content and
            // the fixed "Personal Recommendation" label are supplied.
            Analytics.fillNavigationInfo("", "", null, "", "", data, "Personal Recommendation");
            Analytics.fillContentInfo(data, "Recommendation Tile");
            // The ordering source is set on the shared log's content info before the event is
            // logged, so the impression carries it.
            MobiLog.getLog().getContentInfo().setContentOrderingSource(ContentInfo.Source.RECOMMENDATION_TILE);
            Analytics.logImpressionEvent();
        }
    }
}
