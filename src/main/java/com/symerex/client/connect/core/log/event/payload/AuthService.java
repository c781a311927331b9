/*
 * A constant's name() becomes the label of the sign-in and sign-out events.
 */
package com.symerex.client.connect.core.log.event.payload;

/**
 * The service that authenticated the user.
 */
public enum AuthService {
    SYMEREX_AUTH, FACEBOOK
}
