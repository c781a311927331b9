/*
 * Channel list answer; channels starts as an empty list, not null.
 */
package com.symerex.client.rest.data;

import java.util.ArrayList;
import java.util.List;

public class ChannelListResponse {
    public List<ChannelData> channels = new ArrayList<ChannelData>();
}
