/*
 * Builds an Auth-category sign-in event. Its label is the AuthService constant's name, and the
 * platform and service are handed to EventLog as its payload.
 */
package com.symerex.client.connect.core.log.event.auth;

import com.symerex.client.connect.core.log.EventLog;
import com.symerex.client.connect.core.log.event.EventConstants;
import com.symerex.client.connect.core.log.event.EventTypeAttributes;
import com.symerex.client.connect.core.log.event.payload.AuthPlatform;
import com.symerex.client.connect.core.log.event.payload.AuthService;

/**
 * Logged when the user signs in; the service is the label.
 */
public class AuthSignInEvent extends EventLog {

    /**
     * service must not be null, because service.name() is evaluated for the label inside the super
     * call. The stored label is exactly the constant's name.
     */
    public AuthSignInEvent(AuthPlatform platform, AuthService service) {
        super(new EventTypeAttributes(EventConstants.CATEGORY_AUTH, "AuthSignIn", service.name()), platform, service);
    }
}
