/*
 * Sets no grant_type, so it keeps the inherited "password"; both credentials start empty.
 */
package com.symerex.client.rest.data;

public class UsernamePasswordPostData extends AuthTokenPostData {
    public String username;
    public String password;

    public UsernamePasswordPostData() {
        username = "";
        password = "";
    }
}
