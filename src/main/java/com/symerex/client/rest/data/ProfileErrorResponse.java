package com.symerex.client.rest.data;

/**
 * Error body of the identity and profile services.
 */
public class ProfileErrorResponse {
    public String error_code = "";
    public String error_message = "";
    public String error_detail = "";
}
