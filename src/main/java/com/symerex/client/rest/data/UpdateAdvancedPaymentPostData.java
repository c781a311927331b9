/*
 * Body with one action string, stored as given, null included.
 */
package com.symerex.client.rest.data;

public class UpdateAdvancedPaymentPostData {
    public String action;

    public UpdateAdvancedPaymentPostData(String aAction) {
        action = aAction;
    }
}
