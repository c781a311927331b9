/*
 * Token request that trades an authorization code, carried in code, for tokens.
 */
package com.symerex.client.rest.data;

public class AuthTokenFromCodePostData extends AuthTokenPostData {
    public String code;

    public AuthTokenFromCodePostData() {
        grant_type = "authorization_code";
        code = "";
    }
}
