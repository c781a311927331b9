/*
 * Request body wrapping a list of recents entries for posting.
 */
package com.symerex.client.rest.data;

import java.util.ArrayList;
import java.util.List;

public class RecentsPostData {
    public List<RecentsListItem> recentslist_items = new ArrayList<RecentsListItem>();

    /**
     * Leaves recentslist_items as an empty list.
     */
    public RecentsPostData() {

    }

    /**
     * Wraps exactly one new entry built from the arguments; key and id keep their empty defaults.
     */
    public RecentsPostData(String ref_id, String ref_type, Long duration, Long current_stream_position,
            Long created_time, Long modified_time) {
        RecentsListItem eventItem = new RecentsListItem();
        eventItem.ref_id = ref_id;
        eventItem.ref_type = ref_type;
        eventItem.duration = duration;
        eventItem.current_stream_position = current_stream_position;
        eventItem.created_time = created_time;
        eventItem.modified_time = modified_time;

        recentslist_items.add(eventItem);
    }
}
