/*
 * Token request body that sets the inherited grant_type to "refresh_token".
 */
package com.symerex.client.rest.data;

public class RefreshTokenPostData extends AuthTokenPostData {
    public String refresh_token;

    public RefreshTokenPostData() {
        grant_type = "refresh_token";
        refresh_token = "";
    }
}
