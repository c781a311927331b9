/*
 * Every field starts as an empty string, so code reading an unfilled answer sees "" rather than
 * null.
 */
package com.symerex.client.rest.data;

/**
 * Answer of app_check.json: app_check is "allow", "deny" or anything else for a forced upgrade
 * through url. message is shown to the user; target_version is the version to upgrade to.
 */
public class AppCheck {
    public String app_check = "";
    public String url = "";
    public String message = "";
    public String target_version = "";
}
