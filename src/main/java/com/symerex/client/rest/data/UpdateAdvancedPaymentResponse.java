/*
 * Answer to the advanced payment update; status defaults to empty.
 */
package com.symerex.client.rest.data;

public class UpdateAdvancedPaymentResponse {
    public String status = "";
}
