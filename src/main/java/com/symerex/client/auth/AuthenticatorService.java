/*
 * Builds one AccountAuthenticator lazily from the subclass's account type, token type, APIs and
 * login activity. It returns that authenticator's binder only for AccountManager's authenticator
 * bind intent.
 */
package com.symerex.client.auth;

import android.accounts.AccountManager;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.symerex.client.rest.AuthAPI;

/**
 * The bound service that hands the system AccountManager this app's AccountAuthenticator. The app
 * supplies the account and token types, the REST APIs and its login screen.
 */
public abstract class AuthenticatorService extends Service {

    private AccountAuthenticator mAuthenticator;

    public abstract AuthAPI getAuthAPI();

    public abstract Class<?> getLoginActivityClass();

    public abstract String getAccountType();

    public abstract String getTokenType();

    public abstract AuthTokenAPI getTokenAPI();

    @Override
    public IBinder onBind(Intent intent) {
        // Any other intent, or a null one, gets null, so the bind yields no interface.
        if (intent != null && AccountManager.ACTION_AUTHENTICATOR_INTENT.equals(intent.getAction())) {
            return getAuthenticator().getIBinder();
        }
        return null;
    }

    /**
     * Synchronized so that concurrent binds build a single authenticator. The abstract getters run
     * on the first bind only, so their values stay fixed for the service's life.
     */
    private synchronized AccountAuthenticator getAuthenticator() {
        if (mAuthenticator == null) {
            mAuthenticator = new AccountAuthenticator(this, getAccountType(), getTokenType(), getAuthAPI(),
                    getTokenAPI(), getLoginActivityClass());
        }
        return mAuthenticator;
    }
}
