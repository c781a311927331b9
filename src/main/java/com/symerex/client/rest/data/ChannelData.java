/*
 * Channel record with identity, media, images, SKUs, category and DRM rights fields. Strings
 * default to empty and lists to empty ArrayLists, so unset fields read as empty rather than null.
 */
package com.symerex.client.rest.data;

import java.util.ArrayList;
import java.util.List;

public class ChannelData {
    public String type = "";
    public String id = "";
    public String name = "";
    public String thumbnail_id = "";
    public List<ImageData> images = new ArrayList<ImageData>();
    public String media_class = "";
    public String media_id = "";
    public String media_aspect_ratio = "";
    public List<String> sku_ids = new ArrayList<String>();
    public List<String> thumbnail_formats = new ArrayList<String>();
    public String event_media_id = "";
    /**
     * Boxed Long, Boolean and Integer fields start at DefaultConstants values but, unlike
     * primitives, can also hold null.
     */
    public Long catchup_duration = DefaultConstants.LONG_VALUE;
    public List<String> category = new ArrayList<String>();
    public Boolean has_program_data = DefaultConstants.BOOLEAN_VALUE;
    public Integer tuner_position = DefaultConstants.INTEGER_VALUE;
    public String description = "";
    public String network = "";
    /**
     * This is a separate field from catchup_duration; each name is filled on its own.
     */
    public Long catchupDuration = DefaultConstants.LONG_VALUE;
    public Boolean is_location_chk_reqd = DefaultConstants.BOOLEAN_VALUE;
    public List<String> drm_rights = new ArrayList<String>();
    public List<ExtendedMetaData> extended_metadata_attribute = new ArrayList<ExtendedMetaData>();
}
