/*
 * Purchase list answer; purchase_infos starts empty rather than null.
 */
package com.symerex.client.rest.data;

import java.util.ArrayList;
import java.util.List;

public class PurchasedResponse {
    public List<PurchasedData> purchase_infos = new ArrayList<PurchasedData>();
}
