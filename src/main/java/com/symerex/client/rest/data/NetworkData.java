/*
 * One network entry with its names and images, all empty by default.
 */
package com.symerex.client.rest.data;

import java.util.ArrayList;
import java.util.List;

public class NetworkData {
    public String name = "";
    public String network = "";
    public List<ImageData> images = new ArrayList<ImageData>();
}
