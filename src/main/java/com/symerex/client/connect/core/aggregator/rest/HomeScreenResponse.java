/*
 * Holds a screen's tile groups. Each group has a name, its items or a query that yields them, and
 * extra attributes as name and value pairs. Every field starts empty.
 */
package com.symerex.client.connect.core.aggregator.rest;

import java.util.ArrayList;
import java.util.List;

/**
 * The groups of tiles of a home or featured screen, in display order.
 */
public class HomeScreenResponse {
    public List<Tiles> tiles = new ArrayList<>();

    /**
     * One group: its items, or a tile_query ("app:..." or a search query string) that yields them.
     */
    public static class Tiles {
        public String tile_name = "";
        public List<Tile> tile_items = new ArrayList<>();
        public String tile_query = "";
        public List<ExtendedMetadata> extended_metadata_attributes = new ArrayList<>();
    }
}
