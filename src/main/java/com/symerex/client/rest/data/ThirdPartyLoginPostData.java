/*
 * Overrides the inherited grant_type with "ext_assertion" and starts all five extra fields as
 * empty strings. Fields left unset are therefore sent as "" rather than null.
 */
package com.symerex.client.rest.data;

/**
 * Token request with an assertion from another identity provider (e.g. Facebook).
 */
public class ThirdPartyLoginPostData extends AuthTokenPostData {
    public String email;
    public String ext_app_id;
    public String ext_credential;
    public String ext_assertion;
    public String ext_assertion_source;

    public ThirdPartyLoginPostData() {
        grant_type = "ext_assertion";
        email = "";
        ext_app_id = "";
        ext_credential = "";
        ext_assertion = "";
        ext_assertion_source = "";
    }
}
