/*
 * Holds metadata for one on-demand video item as public, mutable fields. Each field starts with a
 * non-null default: empty strings, new empty lists, or values from DefaultConstants. Code reading
 * a freshly built object therefore finds no null unless something assigns one later.
 */
package com.symerex.client.rest.data;

import java.util.ArrayList;
import java.util.List;

public class VideoOnDemandData {

	public String id = "";
	public String name = "";
	public String type = "";
	public String thumbnail_id = "";
	/**
	 * Each instance creates its own ArrayList objects, so adding to one item's lists leaves every
	 * other item's lists unchanged.
	 */
	public List<String> thumbnail_formats = new ArrayList<String>();
	public List<ImageData> images = new ArrayList<ImageData>();
	public String sub_title = "";
	public String media_id = "";
	public String media_class = "";
	public String media_aspect_ratio = "";
	/**
	 * duration, season_number and episode_number are boxed types, so unlike the primitive fields
	 * further down they can later be set to null.
	 */
	public Long duration = DefaultConstants.LONG_VALUE;
	public Integer season_number = DefaultConstants.INTEGER_VALUE;
	public Integer episode_number = DefaultConstants.INTEGER_VALUE;
	public String description = "";
	public List<String> genre_list = new ArrayList<String>();
	public List<String> category = new ArrayList<String>();
	public String year = "";
	public List<String> countries_of_production_list = new ArrayList<String>();
	public List<String> sku_ids = new ArrayList<String>();
	public List<String> directors_list = new ArrayList<String>();
	public List<String> actors_list = new ArrayList<String>();
	public List<String> content_policy_ids = new ArrayList<String>();
	public List<String> drm_rights = new ArrayList<String>();
	public List<String> video_flags = new ArrayList<String>();
	/**
	 * These long fields take DefaultConstants.INTEGER_VALUE, unbox it to int with intValue(), then
	 * widen it to long. They start at the same number as the Integer defaults above.
	 */
	public long original_air_date = DefaultConstants.INTEGER_VALUE.intValue();
	/**
	 * Both boolean flags start from DefaultConstants.BOOLEAN_VALUE, not from Java's false default.
	 */
	public boolean is_location_chk_required = DefaultConstants.BOOLEAN_VALUE;
	public long expires = DefaultConstants.INTEGER_VALUE.intValue();
	public long upload_date = DefaultConstants.INTEGER_VALUE.intValue();
	public long start_of_availability = DefaultConstants.INTEGER_VALUE.intValue();
	public String network = "";
	public List<String> media_restrictions = new ArrayList<String>();
	public String series_id = "";
	public String series_name = "";
	public List<String> audio_language_list = new ArrayList<String>();
	public List<String> keyword_list = new ArrayList<String>();
	public String episode_id = "";
	public String provider_id = "";
	public boolean sprint_media2go_enabled = DefaultConstants.BOOLEAN_VALUE;
	public String child_protection_rating = "";
	public List<ExtendedMetaData> extended_metadata_attribute = new ArrayList<ExtendedMetaData>();
}
