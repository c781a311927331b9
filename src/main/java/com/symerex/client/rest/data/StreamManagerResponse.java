/*
 * errorCode starts at 0 and errorMessage at null, so an untouched instance reads as success.
 */
package com.symerex.client.rest.data;

/**
 * errorCode and errorMessage are filled by the client: 0 when the session action was accepted,
 * else the HTTP status the stream manager answered with.
 */
public class StreamManagerResponse {
    public long errorCode = 0;
    public String errorMessage;
}
