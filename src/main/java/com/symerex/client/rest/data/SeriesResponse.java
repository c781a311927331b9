/*
 * Series answer; the JSON key is inventories, held as SeriesData.
 */
package com.symerex.client.rest.data;

import java.util.ArrayList;
import java.util.List;

public class SeriesResponse {
    public List<SeriesData> inventories = new ArrayList<SeriesData>();
}
