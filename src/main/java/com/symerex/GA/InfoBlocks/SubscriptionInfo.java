/*
 * Holds subscription information in custom dimension 68, empty by default, and reads it back
 * through getSubscriptionInfo.
 */
package com.symerex.GA.InfoBlocks;

public final class SubscriptionInfo extends InfoBlockBase {
    public SubscriptionInfo() {
        this("");
    }

    public SubscriptionInfo(String subscriptionInfo) {
        addDimension(68, subscriptionInfo);
    }

    public final String getSubscriptionInfo() {
        return getDimension(68);
    }
}
