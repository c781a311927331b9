/*
 * A name and value pair; both fields start as empty strings.
 */
package com.symerex.client.connect.core.aggregator.rest;

/**
 * One attribute of a tile group, e.g. tile_id, template or item_template (a csv).
 */
public class ExtendedMetadata {
    public String field_name = "";
    public String field_value = "";
}
