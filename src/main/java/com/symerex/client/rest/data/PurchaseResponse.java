/*
 * Response body for a purchase request, with fields laid out like CancelResponse.
 */
package com.symerex.client.rest.data;

public class PurchaseResponse {

    public String id = "";
    public String type = "";
    public String status = "";
    public long created_time = DefaultConstants.LONG_VALUE;
    public long last_updated_time = DefaultConstants.LONG_VALUE;
    public int expected_processing_duration = DefaultConstants.INTEGER_VALUE;

}
