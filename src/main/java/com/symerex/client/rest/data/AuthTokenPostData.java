/*
 * Subclasses that need another grant overwrite grant_type after this constructor runs. One that
 * doesn't keeps "password", and client_id starts empty.
 */
package com.symerex.client.rest.data;

/**
 * Common body of a tokens.json request. The constructor asks for the password grant; each kind
 * of request sets its own grant_type.
 */
public class AuthTokenPostData {
    public String grant_type;
    public String client_id;

    public AuthTokenPostData() {
        grant_type = "password";
        client_id = "";
    }
}
