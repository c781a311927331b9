// Stand-in for com.nielsen.app.sdk.IAppNotifier (Nielsen App SDK, not served by Maven Central).
package com.nielsen.app.sdk;

public interface IAppNotifier {
    void onAppSdkEvent(long timestamp, int code, String description);
}
