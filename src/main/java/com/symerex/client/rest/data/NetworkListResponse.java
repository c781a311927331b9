/*
 * Network list answer; networks starts empty rather than null.
 */
package com.symerex.client.rest.data;

import java.util.ArrayList;
import java.util.List;

public class NetworkListResponse {
    public List<NetworkData> networks = new ArrayList<NetworkData>();
}
