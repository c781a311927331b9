/*
 * Response body for a cancel request; strings start empty and numbers take the DefaultConstants
 * values until filled.
 */
package com.symerex.client.rest.data;

public class CancelResponse {

    public String id = "";
    public String type = "";
    public String status = "";
    public long created_time = DefaultConstants.LONG_VALUE;
    public long last_updated_time = DefaultConstants.LONG_VALUE;
    public int expected_processing_duration = DefaultConstants.INTEGER_VALUE;

}
