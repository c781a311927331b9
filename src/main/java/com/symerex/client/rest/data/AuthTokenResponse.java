/*
 * Token answer with no defaults: every field stays null until the parser fills it.
 */
package com.symerex.client.rest.data;

/**
 * expires_in is in seconds and boxed: null or 0 means the server gave no lifetime.
 */
public class AuthTokenResponse {
    public String access_token;
    public String refresh_token;
    public String token_type;
    public Long expires_in;
}
