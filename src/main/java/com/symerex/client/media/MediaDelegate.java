/*
 * Supplies variant names, the REST connector and auth tokens from the application.
 * BaseStateMachine reads getAuthTokenBearer for each stream manager REST call.
 */
package com.symerex.client.media;

import com.symerex.client.media.constants.MediaConstants;
import com.symerex.client.rest.MobiRestConnector;

/**
 * Contains media interfaces exposed to applications
 */
public interface MediaDelegate {

    public String getVariant(MediaConstants.MEDIA_TYPE mediaType, String liveChannelName);

    public MobiRestConnector getRestConnector();

    public String getAuthToken();

    public String getAuthTokenBearer();

}
