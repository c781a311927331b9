/*
 * Update answer; mandatory defaults to false when the server omits it.
 */
package com.symerex.client.rest.data;

public class OTAUpdateResponse {
    public String target_version = "";
    public String url = "";
    public boolean mandatory = DefaultConstants.BOOLEAN_VALUE;
}
