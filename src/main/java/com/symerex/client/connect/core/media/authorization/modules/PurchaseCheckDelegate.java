/*
 * Checks whether the current playing item has been bought and, when it has not, can run the
 * purchase flow as a resolution. checkValidation fills analytics content info for live or
 * on-demand content, then tests the item's SKU ids against the vending manager. startResolution
 * hands the item's reference id and media type to the purchase manager and turns its callback into
 * one success or an error.
 */
package com.symerex.client.connect.core.media.authorization.modules;

import com.symerex.client.connect.core.analytics.Analytics;
import com.symerex.client.connect.core.datasources.ContentData;
import com.symerex.client.connect.core.log.MobiLog;
import com.symerex.client.connect.core.media.authorization.PlaybackException;
import com.symerex.client.connect.core.media.data.PlaybackSessionModel;
import com.symerex.client.connect.core.shop.BasePurchaseManager;
import com.symerex.client.connect.core.shop.PurchaseManager;
import com.symerex.client.guide.Channel;
import com.symerex.client.guide.Program;
import com.symerex.client.media.constants.MediaConstants;
import com.symerex.client.ondemand.OnDemandItem;
import com.symerex.client.util.MobiUtil;
import com.symerex.client.vending.VendingManager;
import com.symerex.client.vending.offers.OfferDetails;

import java.util.List;

import rx.Observable;
import rx.Subscriber;

public class PurchaseCheckDelegate implements IAuthorizationCheck {

    private PlaybackSessionModel mPlaybackSessionModel;

    public PurchaseCheckDelegate(PlaybackSessionModel playbackSessionModel) {
        this.mPlaybackSessionModel = playbackSessionModel;
    }

    @Override
    public @TYPE int getType() {
        return PURCHASE;
    }

    @Override
    public Observable<Boolean> startResolution() {
        // The purchase flow starts on each subscription, so subscribing twice starts it twice.
        return Observable.create(new Observable.OnSubscribe<Boolean>() {
            @Override
            public void call(final Subscriber<? super Boolean> subscriber) {
                PurchaseManager.getInstance().playAfterPurchased(mPlaybackSessionModel.getRefId(), mPlaybackSessionModel.getMediaType(), new BasePurchaseManager.CheckPurchaseCallback() {

                    @Override
                    public void onPurchased(List<OfferDetails> offerDetailsList) {
                        // Analytics and the log's offer info are updated with the purchased offers
                        // before the chain is told to continue.
                        Analytics.fillOfferInfo(offerDetailsList);
                        Analytics.fillSubscriptionInfo(offerDetailsList);
                        MobiLog.getLog().getOfferInfo().update(offerDetailsList);
                        subscriber.onNext(true);
                        subscriber.onCompleted();
                    }

                    @Override
                    public void onPurchaseError(String refId) {
                        // Errors and cancellations both fail the check with a PURCHASE
                        // PlaybackException, so the concatenated chain stops either way.
                        subscriber.onError(new PlaybackException(getType()));
                    }

                    @Override
                    public void onPurchaseCanceled(String refId) {
                        subscriber.onError(new PlaybackException(getType()));
                    }
                });
            }
        });
    }

    @Override
    public boolean hasResolution() {
        return true;
    }

    @Override
    public Observable<Boolean> checkValidation() {
        ContentData contentData = mPlaybackSessionModel.getCurrentPlayingItem();
        Observable<Boolean> retVal;

        // Only the analytics call differs between branches. Live content fills channel and program
        // info; any other media type casts the VOD data to OnDemandItem.
        if (mPlaybackSessionModel.getMediaType() == MediaConstants.MEDIA_TYPE.LIVE) {
            Channel channel = contentData.getChannelData();
            Program program = mPlaybackSessionModel.getPlayingProgramItem();

            Analytics.fillContentInfo(channel, program);

            // When MobiUtil.isValid rejects the SKU ids, the result is false without asking the
            // vending manager. This sends the check to resolution if resolution is allowed.
            boolean isPurchased = MobiUtil.isValid(contentData.getSkuIds()) && VendingManager.getInstance().isPurchasedBySkuIds(contentData.getSkuIds());

            retVal = Observable.just(isPurchased);
        } else {
            Analytics.fillContentInfo((OnDemandItem) contentData.getVodData(), mPlaybackSessionModel.getCurrentPlayingSeriesItem());

            boolean isPurchased = MobiUtil.isValid(contentData.getSkuIds()) && VendingManager.getInstance().isPurchasedBySkuIds(contentData.getSkuIds());
            retVal = Observable.just(isPurchased);
        }

        return retVal;
    }
}
