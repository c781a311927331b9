/*
 * created_time stays -1 and the string fields stay empty when the answer omits them.
 */
package com.symerex.client.rest.data;

/**
 * One order: the offer it is for and its state. Times are in milliseconds.
 */
public class OrderResponse {
    public String id = "";
    public String offer_id = "";
    public String status = "";
    public long created_time = DefaultConstants.LONG_VALUE;
}
