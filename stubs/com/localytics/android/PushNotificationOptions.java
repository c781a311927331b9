// Stand-in for com.localytics.android.PushNotificationOptions (Localytics SDK, not served by Maven Central).
// A plain stand-in: it holds the icon and colour it is given; Localytics shows no pushes here.
package com.localytics.android;

public class PushNotificationOptions {

    private final int mSmallIcon;
    private final int mAccentColor;

    private PushNotificationOptions(Builder builder) {
        mSmallIcon = builder.mSmallIcon;
        mAccentColor = builder.mAccentColor;
    }

    public int getSmallIcon() {
        return mSmallIcon;
    }

    public int getAccentColor() {
        return mAccentColor;
    }

    public static class Builder {
        private int mSmallIcon;
        private int mAccentColor;

        public Builder setSmallIcon(int smallIcon) {
            mSmallIcon = smallIcon;
            return this;
        }

        public Builder setAccentColor(int accentColor) {
            mAccentColor = accentColor;
            return this;
        }

        public PushNotificationOptions build() {
            return new PushNotificationOptions(this);
        }
    }
}
