package com.symerex.client.connect.core.media.authorization.modules;

import android.app.Activity;

import com.symerex.client.connect.core.AppManager;
import com.symerex.client.connect.core.login.Login;
import com.symerex.client.connect.core.media.authorization.PlaybackException;

import rx.Observable;
import rx.functions.Func1;

public class LoginCheckDelegate implements IAuthorizationCheck {

    private Activity mActivity;

    public LoginCheckDelegate(Activity activity) {
        mActivity = activity;
    }

    @Override
    public @TYPE int getType() {
        return LOGIN;
    }

    @Override
    public Observable<Boolean> startResolution() {
        // Resolution runs the full login flow using the stored activity. It is tried only when
        // resolution is enabled for the chain. A login that does not succeed fails the check.
        return Login.fullLogin(mActivity).toObservable().flatMap(new Func1<Boolean, Observable<Boolean>>() {
            @Override
            public Observable<Boolean> call(Boolean loggedIn) {
                return loggedIn ? Observable.just(true) : Observable.<Boolean>error(new PlaybackException(getType()));
            }
        });
    }

    @Override
    public boolean hasResolution() {
        return true;
    }

    @Override
    public Observable<Boolean> checkValidation() {
        // The login state is read once, when this method is called.
        return Observable.just(Login.isUserLoggedIn(AppManager.getContext()));
    }
}
