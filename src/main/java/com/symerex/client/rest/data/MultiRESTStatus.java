/*
 * Status holds one item's result code, which is -1 until parsed, and its resource, which stays
 * null when the answer names none.
 */
package com.symerex.client.rest.data;

import java.util.ArrayList;
import java.util.List;

/**
 * One status per item of a multi-item request, in the order the items were sent.
 */
public class MultiRESTStatus {
    public List<Status> statuses = new ArrayList<Status>();

    public static class Status {
        public int status = DefaultConstants.INTEGER_VALUE;
        public Resource resource;
    }
}
