/*
 * Every numeric field starts at -1 and has_trial at false, so a purchase without a trial keeps -1
 * in all its trial fields. sku_ids starts as an empty list.
 */
package com.symerex.client.rest.data;

import java.util.ArrayList;
import java.util.List;

/**
 * One purchase of the profile. Times and durations are in milliseconds.
 */
public class PurchasedData {
    /**
     * Numeric, unlike the string ids of orders and favourites.
     */
    public long id = DefaultConstants.LONG_VALUE;
    public String type = "";
    public String status = "";
    public String offer_id = "";
    public List<String> sku_ids = new ArrayList<String>();
    public String offer_type = "";
    public boolean has_trial = DefaultConstants.BOOLEAN_VALUE;
    public long created_time = DefaultConstants.LONG_VALUE;
    public long remaining_duration = DefaultConstants.LONG_VALUE;
    public long trial_remaining_duration = DefaultConstants.LONG_VALUE;
    public long trial_start_time = DefaultConstants.LONG_VALUE;
    public long trial_end_time = DefaultConstants.LONG_VALUE;
    public long scheduled_start_time = DefaultConstants.LONG_VALUE;
}
