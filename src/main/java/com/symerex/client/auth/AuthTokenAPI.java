package com.symerex.client.auth;

import com.symerex.client.rest.data.AuthTokenResponse;

/**
 * Supplies tokens from the carrier and the server clock used for token timestamps and expiry
 * checks.
 */
public abstract class AuthTokenAPI {

    abstract public  AuthTokenResponse getToken();

    // current time of the auth server, in milliseconds
    public abstract long getCurrentServerTimeMillis();
}
