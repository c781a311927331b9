/*
 * On-demand answer; the JSON key inventories holds VideoOnDemandData items.
 */
package com.symerex.client.rest.data;

import java.util.ArrayList;
import java.util.List;

public class VideoOnDemandResponse {
    public List<VideoOnDemandData> inventories = new ArrayList<VideoOnDemandData>();
}
