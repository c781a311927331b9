/*
 * Adds two multiscreen checks, built around IsNotVevoCheckDelegate and then IsNotDMCheckDelegate,
 * after the full base authorization chain. Both go through the inherited verify wrapper, so any
 * failing check ends the chain with its error.
 */
package com.symerex.client.connect.core.media.authorization;

import android.app.Activity;

import com.symerex.client.connect.core.media.authorization.modules.IsNotDMCheckDelegate;
import com.symerex.client.connect.core.media.authorization.modules.IsNotVevoCheckDelegate;
import com.symerex.client.connect.core.media.data.PlaybackSessionModel;

import rx.Completable;

public class MultiscreenPlaybackAuthenticator extends PlaybackAuthenticator {

    @Override
    public Completable getAuthenticationCompletable(Activity activity, PlaybackSessionModel playbackSessionModel, boolean shouldCheckForResolution) {
        Completable completable = super.getAuthenticationCompletable(activity, playbackSessionModel, shouldCheckForResolution);

        // The multiscreen checks subscribe only after every base check completes. The resolution
        // flag stored by the super call also governs them.
        return Completable.concat(completable, getMultiScreenCheckCompletable(playbackSessionModel));
    }

    public Completable getMultiScreenCheckCompletable(PlaybackSessionModel playbackSessionModel) {
        return Completable.concat(
                verify(new IsNotVevoCheckDelegate(playbackSessionModel)),
                verify(new IsNotDMCheckDelegate(playbackSessionModel))
        );
    }
}
