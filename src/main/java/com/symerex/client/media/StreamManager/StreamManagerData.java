package com.symerex.client.media.StreamManager;

import com.symerex.client.media.MediaDelegate;
import com.symerex.client.rest.data.StreamManagerPostData;

/**
 * Bundles the profile id, the client's media delegate and the post body used for one stream
 * manager request.
 */
public class StreamManagerData {

    // mProfileID is the profile_id required for stream manager service
    public String mProfileID;

    // mDelegate is the client's media delegate
    private MediaDelegate mDelegate;

    // mStreamManagerPostData is the object required for stream manager service
    public StreamManagerPostData mStreamManagerPostData;

    public StreamManagerData(String profileID, MediaDelegate delegate, StreamManagerPostData streamManagerPostData) {
        mProfileID = profileID;
        mDelegate = delegate;
        mStreamManagerPostData = streamManagerPostData;
    }

    public MediaDelegate getMediaDelegate() {
        return mDelegate;
    }

}
