/*
 * Request for an authorization code; response_type is preset to "code".
 */
package com.symerex.client.rest.data;

public class AuthorizationCodePostData {
    public String client_id = "";
    public String response_type = "code";
}
