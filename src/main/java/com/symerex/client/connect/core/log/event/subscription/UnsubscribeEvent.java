/*
 * Builds a Subscription-category unsubscribe event labelled with the billing price. Its payload is
 * the shared MobiLog's offer info object as it stands when the event is built.
 */
package com.symerex.client.connect.core.log.event.subscription;

import com.symerex.client.connect.core.log.EventLog;
import com.symerex.client.connect.core.log.MobiLog;
import com.symerex.client.connect.core.log.event.EventConstants;
import com.symerex.client.connect.core.log.event.EventTypeAttributes;

/**
 * Logged when an unsubscribe is processed; the billing price is the label, and the payload holds the
 * offer info, which the caller updates first.
 */
public class UnsubscribeEvent extends EventLog {

    /**
     * The price is used verbatim as the label. GALogger attaches the label only when
     * MobiUtil.isValid accepts it.
     */
    public UnsubscribeEvent(String billingPrice) {
        super(new EventTypeAttributes(EventConstants.CATEGORY_SUBSCRIPTION, "Unsubscribe", billingPrice),
                MobiLog.getLog().getOfferInfo());
    }
}
