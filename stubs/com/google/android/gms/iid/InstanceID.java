// Stand-in for com.google.android.gms.iid.InstanceID (play-services-gcm/iid, served only by Google's own
// repository, not Maven Central). Tokens are made locally: one per (authorizedEntity, scope), kept in the
// app's preferences until deleted, so the same token comes back on every call as with the real service.
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.UUID;

public class InstanceID {

    private static final String PREFS = "com.google.android.gms.iid.standin";
    private final SharedPreferences mPrefs;

    private InstanceID(Context context) {
        mPrefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static InstanceID getInstance(Context context) {
        return new InstanceID(context);
    }

    /** The id of this app instance, made on first use. */
    private String idLocked() {
        String id = mPrefs.getString("id", null);
        if (id == null) {
            id = UUID.randomUUID().toString().replace("-", "").substring(0, 11);
            mPrefs.edit().putString("id", id).commit();
        }
        return id;
    }

    public String getToken(String authorizedEntity, String scope) throws IOException {
        if (authorizedEntity == null || authorizedEntity.length() == 0 || scope == null || scope.length() == 0) {
            throw new IOException("INVALID_PARAMETERS");
        }
        synchronized (InstanceID.class) {
            String key = "token|" + authorizedEntity + "|" + scope;
            String token = mPrefs.getString(key, null);
            if (token == null) {
                // The token is made locally and never registered with a server, unlike the real
                // InstanceID, whose token lets a sender reach this device.
                token = idLocked() + ":" + UUID.randomUUID().toString().replace("-", "");
                mPrefs.edit().putString(key, token).commit();
            }
            return token;
        }
    }

    public void deleteToken(String authorizedEntity, String scope) throws IOException {
        synchronized (InstanceID.class) {
            mPrefs.edit().remove("token|" + authorizedEntity + "|" + scope).commit();
        }
    }
}
