/*
 * Unchecked, so callers need not declare it; it carries only a message.
 */
package com.symerex.client.auth;

/**
 * Raised when the authentication server can't issue a token for the account.
 */
public class AuthenticationException extends RuntimeException {

    public AuthenticationException(String message) {
        super(message);
    }
}
