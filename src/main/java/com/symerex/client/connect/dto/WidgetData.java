/*
 * A flat item with three routes. It is built from an aggregator tile, turned back into a tile for
 * code that works on tiles, and written to or read from JSON through one shared Gson instance. Its
 * public snake_case fields are the JSON keys.
 */
package com.symerex.client.connect.dto;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.symerex.client.connect.core.aggregator.rest.Tile;
import com.symerex.client.connect.datasource.WidgetDataSource;
import com.symerex.client.util.MobiUtil;

import java.util.List;

/**
 * One item shown in the home screen widget, made from an aggregator tile. It travels as a JSON
 * string in the widget's click intent ("widget_selected_json_string").
 */
public class WidgetData
{
    /**
     * One Gson instance serves every call. Gson is thread-safe, and it leaves static fields such
     * as this one out of the JSON.
     */
    private static final Gson sGson = new Gson();

    /**
     * Gson writes the enum by its constant name. Each field name is also its JSON key, so after a
     * field is renamed, cached JSON reads back with that field null.
     */
    public WidgetDataSource.DataType type;
    public String ref_id;
    public String ref_type;
    public String title;
    public String description;
    public String thumbnail_id;
    public String thumbnail_format;
    public String em_format;
    public List<String> category;
    public String network;
    public String start_time;
    public String end_time;
    public String external_url;

    /**
     * The constructor without arguments gives Gson a plain way to build instances when it parses.
     */
    public WidgetData()
    {
    }

    public WidgetData(WidgetDataSource.DataType dataType, Tile tile)
    {
        type = dataType;
        ref_id = tile.ref_id;
        ref_type = tile.ref_type;
        title = tile.name;
        description = tile.description;
        thumbnail_id = tile.thumbnail_id;
        // Keeps only the first entry of the tile's format list, or null when there is none.
        thumbnail_format = MobiUtil.hasFirstItem(tile.thumbnail_format_list) ? tile.thumbnail_format_list.get(0) : null;
        em_format = tile.em_format;
        // Shares the tile's category list instead of copying it, so a later change to either list
        // shows in both.
        category = tile.category;
        network = tile.network;
        start_time = tile.start_time;
        end_time = tile.end_time;
        external_url = tile.external_url;
    }

    public WidgetDataSource.DataType getType()
    {
        return type;
    }

    public String getRefId()
    {
        return ref_id;
    }

    public String getRefType()
    {
        return ref_type;
    }

    public String getTitle()
    {
        return title;
    }

    public String getDescription()
    {
        return description;
    }

    public String getThumbnailId()
    {
        return thumbnail_id;
    }

    public String getThumbnailFormat()
    {
        return thumbnail_format;
    }

    public String getNetwork()
    {
        return network;
    }

    public String getStartTime()
    {
        return start_time;
    }

    public String getEndTime()
    {
        return end_time;
    }

    public String getExternalUrl()
    {
        return external_url;
    }

    /**
     * An aggregator tile with the fields this item keeps, for code that works on tiles (such as
     * the details path of UIUtils).
     */
    public Tile toTile()
    {
        Tile tile = new Tile();
        tile.ref_id = ref_id;
        tile.ref_type = ref_type;
        tile.name = title;
        tile.description = description;
        tile.thumbnail_id = thumbnail_id;
        // A null format adds nothing and a null category skips the assignment, so the new tile
        // keeps the defaults Tile gives itself.
        if (thumbnail_format != null)
        {
            tile.thumbnail_format_list.add(thumbnail_format);
        }
        tile.em_format = em_format;
        if (category != null)
        {
            tile.category = category;
        }
        tile.network = network;
        tile.start_time = start_time;
        tile.end_time = end_time;
        tile.external_url = external_url;
        return tile;
    }

    public String toJsonString()
    {
        // Gson leaves null fields out of the JSON by default, and they read back as null.
        return sGson.toJson(this);
    }

    /**
     * Returns null when the string is not a widget item's JSON.
     */
    public static WidgetData fromJsonString(String jsonString)
    {
        try
        {
            // Malformed JSON gives null; WidgetDataCache, for one, skips such items.
            return sGson.fromJson(jsonString, WidgetData.class);
        }
        catch (JsonSyntaxException e)
        {
            return null;
        }
    }
}
