/*
 * Wraps one OfferData record and exposes its fields through read-only accessors. The optional
 * billing, trial, activation, payment and restriction sections are flattened so that an absent
 * section reads as an empty string. The availability dates are checked against the server clock:
 * the end date decides whether the offer is suspended or under notice, and the start date decides
 * whether it has begun. Each instance keeps its own two date formats, one parsing in the default
 * zone and one set to UTC.
 */
package com.symerex.client.vending.offers;

import com.symerex.client.rest.data.OfferData;
import com.symerex.client.util.MobiUtil;
import com.symerex.client.util.ServerClock;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class OfferDetails {
    /**
     * The start format has no zone marker and parses in the device default zone. The end format needs
     * a literal trailing 'Z', the UTC marker, so it parses in UTC.
     */
    private SimpleDateFormat availabilityStartDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
    private SimpleDateFormat availabilityEndDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
    {
        // This instance initializer runs for both constructors, so every end-date parse is done in
        // UTC.
        availabilityEndDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    /**
     * Source record for every accessor; the no-argument constructor leaves it null, so it must be
     * set before any getter is called.
     */
    protected OfferData mOfferData;

    public OfferDetails() {

    }

    public OfferDetails(OfferData origData) {
        mOfferData = origData;
    }

    public OfferData getData() {
        return mOfferData;
    }

    /**
     * Plain accessors like this one return the raw field, which may itself be null.
     */
    public String getOfferId() {
        return mOfferData.offer_id;
    }

    public String getVid() {
        return mOfferData.vid;
    }

    public String getOfferType() {
        return mOfferData.offer_type;
    }

    public String getPurchaseType() {
        return mOfferData.purchase_type;
    }

    public String getName() {
        return mOfferData.name;
    }

    public String getDescription() {
        return mOfferData.description;
    }

    public String getShortDescription() {
        return mOfferData.short_description;
    }

    public String getTermsAndCondition() {
        return mOfferData.terms_and_condition;
    }

    public String getAvailabilityStartDate() {
        return mOfferData.availability_start_date;
    }

    public String getAvailabilityEndDate() {
        return mOfferData.availability_end_date;
    }

    /**
     * Section accessors return an empty string only when the section object is absent; a present
     * section whose field is null still yields null.
     */
    public String getBillingType() {
        return (mOfferData.billing != null) ? mOfferData.billing.billing_type : "";
    }

    public String getBillingPrice() {
        return (mOfferData.billing != null) ? mOfferData.billing.price : "";
    }

    public String getBillingCurrencyCode() {
        return (mOfferData.billing != null) ? mOfferData.billing.currency_code : "";
    }

    public String getBillingPeriod() {
        return (mOfferData.billing != null) ? mOfferData.billing.billing_period : "";
    }

    public String getBillingCycle() {
        return (mOfferData.billing != null) ? mOfferData.billing.billing_cycle : "";
    }

    public String getBillingDescription() {
        return (mOfferData.billing != null) ? mOfferData.billing.billing_description : "";
    }

    /**
     * Returns null when billing or its trial info is missing; the trial getters below turn that
     * null into empty strings.
     */
    private OfferData.OfferTrialData getOfferTrialData() {
        return (mOfferData.billing != null) ? mOfferData.billing.trial_info : null;
    }

    public String getTrialType() {
        OfferData.OfferTrialData data = getOfferTrialData();
        return (data != null) ? data.trial_type : "";
    }

    public String getTrialBillingPeriod() {
        OfferData.OfferTrialData data = getOfferTrialData();
        return (data != null) ? data.trial_billing_period : "";
    }

    public String getTrialBillingCycle() {
        OfferData.OfferTrialData data = getOfferTrialData();
        return (data != null) ? data.trial_billing_cycle : "";
    }

    public String getTrialDescription() {
        OfferData.OfferTrialData data = getOfferTrialData();
        return (data != null) ? data.trial_description : "";
    }

    public String getTrialPrice() {
        OfferData.OfferTrialData data = getOfferTrialData();
        return (data != null) ? data.trial_price : "";
    }

    public String getTrialCurrencyCode() {
        OfferData.OfferTrialData data = getOfferTrialData();
        return (data != null) ? data.trial_currency_code : "";
    }

    /**
     * Same pattern for the activation, payment option and restriction sections: an empty string
     * when the section is absent.
     */
    public String getActivationViewingWindow() {
        return (mOfferData.activation != null) ? mOfferData.activation.viewing_window : "";
    }

    public String getActivationWindow() {
        return (mOfferData.activation != null) ? mOfferData.activation.activation_window : "";
    }

    public String getInAppBilling() {
        return (mOfferData.payment_options != null) ? mOfferData.payment_options.in_app_billing : "";
    }

    public String getPointOfSaleBilling() {
        return (mOfferData.payment_options != null) ? mOfferData.payment_options.point_of_sale_billing : "";
    }

    public String getExternalProductId() {
        return mOfferData.external_product_id;
    }

    public String getExternalCampaignId() {
        return mOfferData.external_campaign_id;
    }

    public String getQualityRestriction() {
        return (mOfferData.restrictions != null) ? mOfferData.restrictions.quality : "";
    }

    public List<String> getSkus() {
        return mOfferData.sku;
    }

    // Availability.end_date is suspension time for SUSPENDED offers and
    // notice time for NOTICE_GIVEN offers
    private Date getEndDate() {
        // Returns null when the string fails the validity check or cannot be parsed with the UTC
        // format, so callers treat null as having no end date.
        Date endDate = null;

        String dateStr = mOfferData.availability_end_date;
        if (MobiUtil.isValid(dateStr)) {
            try {
                endDate = availabilityEndDateFormat.parse(dateStr);
            } catch (ParseException e) {}
        }

        return endDate;
    }

    public List<OfferData.OfferExtendedProperty> getExtendedProperties() {
        // Requires the extended property list object to be present in the record.
        return mOfferData.extended_properties_list.extended_property;
    }

    public String getExtendedProperty(String propertyName) {
        return mOfferData.getExtendedProperty(propertyName);
    }

    public String getThumbnailId() {
        return mOfferData.thumbnail_id;
    }

    /**
     * When the check on the stored list fails, a new empty ArrayList is returned in its place.
     */
    public List<String> getThumbnailFormats() {
        return MobiUtil.hasFirstItem(mOfferData.thumbnail_format_list) ?
                mOfferData.thumbnail_format_list : new ArrayList<String>();
    }

    public long getDisplayPosition() {
        return mOfferData.display_position;
    }

    /**
     * Suspended once the end time is at or before server time. With an end time equal to server
     * time, this returns true while hasBeenGivenNotice returns false. Both return false when there
     * is no end date, so for a given instant at most one of them is true.
     */
    public boolean isSuspended() {
        Date endDate = getEndDate();
        return (endDate != null) && (endDate.getTime() <= ServerClock.getInstance().getCurrentServerTimeMillis());
    }

    /**
     * Notice means the end time is still strictly in the future, for example 1000 ms after the
     * current server time.
     */
    public boolean hasBeenGivenNotice() {
        Date endDate = getEndDate();
        return (endDate != null) && (endDate.getTime() > ServerClock.getInstance().getCurrentServerTimeMillis());
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("Id: ");
        builder.append(mOfferData.offer_id);
        builder.append(" Name:");
        builder.append(mOfferData.name);
        builder.append(" sku: ");
        // Requires a non-null sku list.
        builder.append(mOfferData.sku.toString());
        return builder.toString();
    }

    /**
     * The comparison is strict, so a start time equal to server time counts as not started; an
     * unparseable start string leaves the result false.
     */
    public boolean hasStarted() {
        boolean started = false;

        try {
            String startDateString = mOfferData.availability_start_date;
            Date startTime = availabilityStartDateFormat.parse(startDateString);
            started = startTime != null &&
                    startTime.getTime() < ServerClock.getInstance().getCurrentServerTimeMillis();
        } catch (ParseException e) {}

        return started;
    }
}
