/*
 * List of devices; it starts empty, so iteration works before parsing.
 */
package com.symerex.client.rest.data;

import java.util.ArrayList;
import java.util.List;

public class DeviceListResponse {
    public List<Device> devices = new ArrayList<Device>();
}
