/*
 * Series record with metadata, availability times, categories and child listings. children starts
 * as an empty SeriesChildren instance, and format starts as an empty list of CategorizedChildren
 * groups. Both nested types are non-static inner classes, so creating one requires an enclosing
 * SeriesData instance.
 */
package com.symerex.client.rest.data;

import java.util.ArrayList;
import java.util.List;

public class SeriesData {
    public String id = "";
    public String name = "";
    public String description = "";
    public String type = "";
    public String thumbnail_id = "";
    public List<String> thumbnail_formats = new ArrayList<String>();
    public List<ImageData> images = new ArrayList<ImageData>();
    public List<String> actors_list = new ArrayList<String>();
    public String network = "";
    public String provider_id = "";
    public Long expires = DefaultConstants.LONG_VALUE;
    public Long start_of_availability = DefaultConstants.LONG_VALUE;
    public Long upload_date = DefaultConstants.LONG_VALUE;
    public String child_protection_rating = "";
    public List<String> category = new ArrayList<String>();
    public List<String> genre_list = new ArrayList<String>();
    /**
     * Each CategorizedChildren entry pairs a name and count with its own inventory_ids_list.
     */
    public List<CategorizedChildren> format = new ArrayList<SeriesData.CategorizedChildren>();
    public Long latest_start_of_availability = DefaultConstants.LONG_VALUE;
    public Long earliest_original_air_date = DefaultConstants.LONG_VALUE;
    public Long latest_original_air_date = DefaultConstants.LONG_VALUE;
    public Long latest_duration = DefaultConstants.LONG_VALUE;
    /**
     * Initialized here so that reading children.total or children.inventory_ids_list never hits
     * null by default.
     */
    public SeriesChildren children = new SeriesChildren();

    public class SeriesChildren {
        public int total = DefaultConstants.INTEGER_VALUE;
        public int length = DefaultConstants.INTEGER_VALUE;
        public List<String> inventory_ids_list = new ArrayList<String>();
    }

    public class CategorizedChildren {
        public List<String> inventory_ids_list = new ArrayList<String>();
        public String name = "";
        public int count = DefaultConstants.INTEGER_VALUE;
    }
}
