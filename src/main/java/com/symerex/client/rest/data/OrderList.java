/*
 * Order list answer; orders starts empty rather than null.
 */
package com.symerex.client.rest.data;

import java.util.ArrayList;
import java.util.List;

public class OrderList {
    public List<OrderResponse> orders = new ArrayList<OrderResponse>();
}
