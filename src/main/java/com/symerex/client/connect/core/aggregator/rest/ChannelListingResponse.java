/*
 * Holds the tiles of a channel listing, in a list that starts empty.
 */
package com.symerex.client.connect.core.aggregator.rest;

import java.util.ArrayList;
import java.util.List;

public class ChannelListingResponse {
    public List<Tile> tile_items = new ArrayList<>();
}
