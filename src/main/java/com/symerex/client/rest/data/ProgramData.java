/*
 * Program record with timing, channel, genre and thumbnail fields. Times and flags are primitives,
 * so they can never be null and start at the DefaultConstants values.
 */
package com.symerex.client.rest.data;

import java.util.ArrayList;
import java.util.List;

public class ProgramData {
    public String id = "";
    public String name = "";
    public String description = "";
    public String type = "";
    public long start_time = DefaultConstants.LONG_VALUE;
    public long end_time = DefaultConstants.LONG_VALUE;
    public long duration = DefaultConstants.LONG_VALUE;
    public boolean allow_recording = DefaultConstants.BOOLEAN_VALUE;
    public String channel_id = "";
    public List<String> genre_list = new ArrayList<String>();
    public List<String> video_flags = new ArrayList<String>();
    public boolean is_repeat = DefaultConstants.BOOLEAN_VALUE;
    public long original_air_date = DefaultConstants.LONG_VALUE;
    public boolean letter_box = DefaultConstants.BOOLEAN_VALUE;
    public boolean is_location_chk_reqd = DefaultConstants.BOOLEAN_VALUE;
    public String thumbnail_id = "";
    public List<String> thumbnail_formats = new ArrayList<String>();
}
