/*
 * Carrier checks and play-button artwork for the details screen. The auth, carrier, EULA and
 * location checks return true whatever their arguments, and the image helpers set fixed drawables
 * without consulting the SKU ids. isInNetwork is the one check that compares real values, matching
 * the active network against operator strings from resources.
 */
package com.symerex.client.connect.core.util;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.symerex.client.connect.core.AppManager;
import com.symerex.client.connect.core.R;
import com.symerex.client.vending.VendingManager;

import java.util.List;

public class CarrierUtil {
    public static boolean isCarrierAuthSupported(Context mCtx){
        return true;
    }

    public static boolean carrierCheckSucceeded(Context ctx){
        return true;
    }

    public static boolean eulaCheckNeeded(){
        return true;
    }

    public static boolean locationCheckNeeded(){
        return true;
    }

    public static boolean isInNetwork() {
        // A config flag bypasses the check. Otherwise the operator code resource is compared with
        // the active network operator and, failing that, the operator name resource with the
        // active operator name, both ignoring case.
        if (ClientConfigManager.getInstance().getBool("CONFIG_BYPASS_CARRIER_NETWORK_CHECK")) {
            return true;
        }
        if ((AppManager.getContext().getString(R.string.network_operator)).equalsIgnoreCase(CarrierSimInfo.getInstance
                (AppManager.getContext()).getCurActiveNetworkOperator())) {
            return true;
        }
        return (AppManager.getContext().getString(R.string.network_operator_name)).equalsIgnoreCase(CarrierSimInfo.getInstance
                (AppManager.getContext()).getCurActiveNetworkOperatorName());
    }

    private static VendingManager.PurchaseStatus getBadgeStatus(List<String> skuIds){
        return VendingUtil.getBadgeStatus(skuIds);
    }
	
	/**
	 * Returns defaultImageId unchanged; neither the SKU ids nor enablePressedState affect the
	 * result.
	 */
	static int getBadgeDrawableId(List<String> skuIds, int defaultImageId, boolean enablePressedState) {
        return defaultImageId;
    }
	
	static void updatePlayIconImage(ImageView imageView, List<String> skuIds){
        imageView.setImageResource(R.drawable.details_btn_play);
        imageView.setVisibility(View.VISIBLE);
	}
	
	static void updatePlayButtonImage(ImageView imageView, List<String> skuIds){
		// The two-argument form shows the normal play artwork, not the replay one.
		updatePlayButtonImage(imageView, skuIds, false);
	}
	
	static void updatePlayButtonImage(ImageView imageView, List<String> skuIds, boolean bShowReplay){
        if(bShowReplay) {
            imageView.setImageResource(R.drawable.details_btn_replay);
        } else {
            imageView.setImageResource(R.drawable.selector_details_playback_btn_play);
        }
        imageView.setVisibility(View.VISIBLE);
	}
	
}
