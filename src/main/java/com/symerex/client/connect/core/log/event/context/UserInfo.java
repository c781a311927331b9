/*
 * Holds user ids, country and premium and trial subscription state. Both lists start as
 * Collections.emptyList(), which is immutable, so adding to them throws and callers must assign
 * new lists. The counts are separate fields, and nothing here ties them to the list sizes.
 */
package com.symerex.client.connect.core.log.event.context;

import java.util.Collections;
import java.util.List;

/**
 * User of the event context: ids, country and the active subscriptions (EventContext.updatePurchaseDetails).
 */
public class UserInfo {
    public String UserID = "";
    public String UserAccountID = "";
    public String UserAnonymousID = "";
    public String UserPrimaryCountry = "";
    public boolean UserPremiumSubscriber;
    public int UserPremiumSubscriptionCount;
    public List<String> UserPremiumSubscriptionList = Collections.emptyList();
    public boolean UserTrialSubscriber;
    public int UserTrialSubscriptionCount;
    public List<String> UserTrialSubscriptionList = Collections.emptyList();
}
