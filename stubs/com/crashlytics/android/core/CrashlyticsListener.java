// Stand-in for com.crashlytics.android.core.CrashlyticsListener (Crashlytics core kit, not served by Maven Central).
package com.crashlytics.android.core;

public interface CrashlyticsListener {
    void crashlyticsDidDetectCrashDuringPreviousExecution();
}
