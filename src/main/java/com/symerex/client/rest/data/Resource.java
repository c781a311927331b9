/*
 * Resource named in a MultiRESTStatus entry; id defaults to empty.
 */
package com.symerex.client.rest.data;

public class Resource {
    public String id = "";
}
