/*
 * fieldValue is a list because one attribute may carry several values. Both fields start empty.
 */
package com.symerex.client.rest.data;

import java.util.ArrayList;
import java.util.List;

/**
 * One extra attribute of a channel or inventory, e.g. em_format_ssi = ["episode"].
 */
public class ExtendedMetaData {
    public String fieldName = "";
    public List<String> fieldValue = new ArrayList<String>();
}
