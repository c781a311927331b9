/*
 * Passes only when the device reports a connection and the detected network type is neither _2G
 * nor UNKNOWN. It offers no resolution, so a failure here ends the authorization chain with a
 * NETWORK PlaybackException.
 */
package com.symerex.client.connect.core.media.authorization.modules;

import android.content.Context;

import com.symerex.client.connect.core.util.NetworkManager;
import com.symerex.client.util.NetworkType;
import com.symerex.client.util.NetworkUtil;

import rx.Observable;

public class NetworkCheckDelegate implements IAuthorizationCheck {

    private Context mContext;

    public NetworkCheckDelegate(Context context) {
        this.mContext = context;
    }

    @Override
    public @TYPE int getType() {
        return NETWORK;
    }

    @Override
    public Observable<Boolean> startResolution() {
        return Observable.just(false);
    }

    @Override
    public boolean hasResolution() {
        return false;
    }

    @Override
    public Observable<Boolean> checkValidation() {
        if(!NetworkManager.isConnected()) {
            return Observable.just(false);
        }

        // Network info is read once per comparison. Any type other than _2G or UNKNOWN yields
        // true.
        return Observable.just(NetworkUtil.getNetworkInfo(mContext).networkType != NetworkType._2G &&
                NetworkUtil.getNetworkInfo(mContext).networkType != NetworkType.UNKNOWN);
    }
}
