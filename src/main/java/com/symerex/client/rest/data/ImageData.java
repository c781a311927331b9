/*
 * formats lists the variants of one image id. All fields start empty rather than null.
 */
package com.symerex.client.rest.data;

import java.util.ArrayList;
import java.util.List;

/**
 * One image of an item: its thumbnail id, the formats it exists in and its kind (e.g. "wallpaper").
 */
public class ImageData {
    public String id = "";
    public String type = "";
    public List<String> formats = new ArrayList<String>();
}
