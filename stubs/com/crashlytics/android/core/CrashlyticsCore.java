// Stand-in for com.crashlytics.android.core.CrashlyticsCore (Crashlytics core kit, not served by Maven Central).
// A plain stand-in: it keeps the listener it is given; it detects no crashes, so it never calls it.
package com.crashlytics.android.core;

public class CrashlyticsCore {

    private final CrashlyticsListener mListener;

    private CrashlyticsCore(CrashlyticsListener listener) {
        mListener = listener;
    }

    public CrashlyticsListener getListener() {
        return mListener;
    }

    public static class Builder {
        private CrashlyticsListener mListener;

        public Builder listener(CrashlyticsListener listener) {
            mListener = listener;
            return this;
        }

        public CrashlyticsCore build() {
            return new CrashlyticsCore(mListener);
        }
    }
}
