/*
 * Holds how the shop lists one offer before its details exist: the offer id plus the thumbnail and
 * display position the shop assigns. VendingDataSource.getOfferData looks up stored details by
 * these ids in list order.
 */
package com.symerex.client.vending.offers;

import java.util.List;

/**
 * An offer as the shop lists it before its details are loaded: the id, plus the thumbnail and
 * position the shop gives it, which override the offer details' own.
 */
public class RawOffer {
    private final String mOfferId;
    private final String mThumbnailId;
    private final List<String> mThumbnailFormats;
    private final long mDisplayPosition;

    public RawOffer(String offerId, String thumbnailId, List<String> thumbnailFormats, long displayPosition) {
        mOfferId = offerId;
        mThumbnailId = thumbnailId;
        mThumbnailFormats = thumbnailFormats;
        mDisplayPosition = displayPosition;
    }

    public String getOfferId() {
        return mOfferId;
    }

    public String getThumbnailId() {
        return mThumbnailId;
    }

    public List<String> getThumbnailFormats() {
        return mThumbnailFormats;
    }

    public long getDisplayPosition() {
        return mDisplayPosition;
    }

    @Override
    public String toString() {
        // Prints as id@position, for example an offer at position 3 prints its id followed by @3.
        return mOfferId + "@" + mDisplayPosition;
    }
}
