/*
 * Holds one shop offer item from the shop offers response. The no-argument constructor gives every
 * field an empty string, zero or an empty list. When the data is read with Gson, which uses that
 * constructor, absent fields keep these non-null defaults, while an explicit null in the data
 * still overwrites them.
 */
package com.symerex.client.connect.core.aggregator.rest;

import java.util.ArrayList;
import java.util.List;

public class ShopOfferData {
    public String ref_id;
    public String ref_type;
    /**
     * Copied into RawOffer by the data model, along with the reference id, thumbnail id and format
     * list.
     */
    public int display_position;
    public String name;
    public String description;
    public String thumbnail_id;
    public List<String> thumbnail_format_list;
    public String offer_type;

    public ShopOfferData() {
        ref_id = "";
        ref_type = "";
        display_position = 0;
        name = "";
        description = "";
        thumbnail_id = "";
        thumbnail_format_list = new ArrayList<>();
        offer_type = "";
    }

    @Override
    public String toString() {
        // Lists every field, but description comes first rather than in declaration order.
        return "ShopOfferData{" +
                "description='" + description + '\'' +
                ", ref_id='" + ref_id + '\'' +
                ", ref_type='" + ref_type + '\'' +
                ", display_position=" + display_position +
                ", name='" + name + '\'' +
                ", thumbnail_id='" + thumbnail_id + '\'' +
                ", thumbnail_format_list=" + thumbnail_format_list +
                ", offer_type='" + offer_type + '\'' +
                '}';
    }
}
