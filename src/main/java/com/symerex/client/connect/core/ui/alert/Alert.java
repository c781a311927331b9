/*
 * Builds plain alerts: the Builder creates an Alert, and its setters write the button texts and
 * the button listener straight into that alert, each returning the builder for chaining;
 * everything else about building and showing comes from AbstractAlert and its Builder.
 */
package com.symerex.client.connect.core.ui.alert;

/**
 * A plain dialog with a title, a message, up to two buttons and optionally a custom view.
 */
public class Alert extends AbstractAlert {

    public static class Builder extends AbstractAlert.Builder<Builder, Alert> {

        public Builder() {
            super(new Alert());
        }

        public Builder positiveButtonText(int textRes) {
            // Clears any text set earlier so that only the resource is set; the String overload
            // does not clear the resource in turn.
            mAlert.mPositiveRes = textRes;
            mAlert.mPositiveText = null;
            return this;
        }

        public Builder positiveButtonText(String text) {
            mAlert.mPositiveText = text;
            return this;
        }

        public Builder negativeButtonText(int textRes) {
            mAlert.mNegativeRes = textRes;
            mAlert.mNegativeText = null;
            return this;
        }

        public Builder negativeButtonText(String text) {
            mAlert.mNegativeText = text;
            return this;
        }

        public Builder buttonListener(ButtonListener listener) {
            mAlert.mButtonListener = listener;
            return this;
        }
    }
}
