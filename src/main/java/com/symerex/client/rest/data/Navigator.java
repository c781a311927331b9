/*
 * name identifies the facet; entries start as an empty list filled by parsing.
 */
package com.symerex.client.rest.data;

import java.util.ArrayList;
import java.util.List;

/**
 * A search facet (genre_list, network or category) with its values and hit counts.
 */
public class Navigator {
    public String name = "";
    public List<NavigatorEntry> entries = new ArrayList<NavigatorEntry>();
}
