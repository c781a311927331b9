package com.symerex.client.util;

/**
 * Supplies the signed-in user's access token to the client libraries (vending, personalization)
 * without tying them to the app's account handling.
 */
public interface AuthDelegate {

    /**
     * @return the raw access token, or null when the user has none
     */
    String getAuthToken();

    /**
     * @return the token as an Authorization header value ("Bearer ..."), or null when the user has
     * none
     */
    String getAuthTokenBearer();
}
