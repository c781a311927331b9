/*
 * Two constants; AuthSignInEvent and AuthSignOutEvent pass the chosen one as payload.
 */
package com.symerex.client.connect.core.log.event.payload;

/**
 * Who issued the account being signed in or out: SymeRex itself or a social network.
 */
public enum AuthPlatform {
    SYMEREX, SOCIAL
}
