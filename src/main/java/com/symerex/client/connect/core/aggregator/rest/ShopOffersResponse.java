/*
 * Top-level shop offers payload whose defaults keep tile_items non-null unless the data sets it;
 * the data model flattens these items into offers.
 */
package com.symerex.client.connect.core.aggregator.rest;

import java.util.ArrayList;
import java.util.List;

public class ShopOffersResponse {
    public List<ShopOfferData> tile_items;
    public String tile_name;
    public String tile_description;

    public ShopOffersResponse() {
        tile_items = new ArrayList<>();
        tile_name = "";
        tile_description = "";
    }
}
