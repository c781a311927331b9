package com.symerex.client.connect.core.media.authorization.modules;

import android.support.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import rx.Observable;

/**
 * This is the contract for one playback precondition. checkValidation() emits whether it passes.
 * On false, hasResolution() says whether startResolution() may be tried, and verify() uses that
 * stream in place of the failed result.
 */
public interface IAuthorizationCheck {

    /**
     * This annotation interface provides constants definition purpose,
     * used for type checking by the compiler on the value returned by getType().
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({LOGIN, PURCHASE, LOCATION, DRM_RIGHTS, SUPPORTED_MEDIA_CLASSES,
            SUPPORTED_APP_VERSION, BLACKOUT, MEDIA_LIBRARY, NETWORK, SUPPORTED_OS_VERSION_VEVO, MULTISCREEN_VEVO, MULTISCREEN_DM})
    @interface TYPE{}

    int LOGIN = 1;
    int PURCHASE = 2;
    int LOCATION = 3;
    int DRM_RIGHTS = 4;
    int SUPPORTED_MEDIA_CLASSES = 5;
    int SUPPORTED_APP_VERSION = 6;
    int BLACKOUT = 7;
    int MEDIA_LIBRARY = 8;
    int NETWORK = 9;
    int SUPPORTED_OS_VERSION_VEVO = 10;
    int MULTISCREEN_VEVO = 11;
    int MULTISCREEN_DM = 12;

    /**
     * An abstract method to get the constant representation of a type for the implementing class
     * @return the type of the implementing class
     */
    @TYPE int getType();

    /**
     * A non-void typed function for an implementing class to actually perform a desired check
     *
     * @return a {@link Boolean} object bundled into an {@link Observable} to represent the
     * result of the check
     */
    Observable<Boolean> checkValidation();


    Observable<Boolean> startResolution ();
    boolean hasResolution();
}
