/*
 * Holds the authorization code from the server, empty until filled.
 */
package com.symerex.client.rest.data;

public class AuthorizationCodeResponse {
    public String code = "";
}
