/*
 * Every flag defaults to false and next_mrc_date to -1. An empty answer therefore reads as not
 * interrupted, no plan change, not paid in advance and no known charge date.
 */
package com.symerex.client.rest.data;

/**
 * Prepaid account state. subscriber_status "A" is active; next_mrc_date (next monthly charge)
 * is in milliseconds.
 */
public class PrepaidBillingDetailsData {
    public boolean interrupted_flag = DefaultConstants.BOOLEAN_VALUE;
    public boolean is_future_plan_change = DefaultConstants.BOOLEAN_VALUE;
    public boolean is_paid_advance_payment = DefaultConstants.BOOLEAN_VALUE;
    public long next_mrc_date = DefaultConstants.LONG_VALUE;
    public String subscriber_status = "";
}
