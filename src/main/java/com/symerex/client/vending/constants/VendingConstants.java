/*
 * Groups the string-valued enums shared by the vending code with PURCHASE_STATE, which Offer
 * derives. Each valued enum keeps its string in mValue and returns it from both getValue and
 * toString, so concatenating a constant into a query or log inserts that string rather than the
 * enum name. Callers compare API strings against getValue with equalsIgnoreCase, so the case used
 * here does not have to match the server's.
 */
package com.symerex.client.vending.constants;

/**
 * Values the vending API and the local vending tables use. Each valued constant prints as its
 * value.
 */
public final class VendingConstants {

    private VendingConstants() {
    }

    /**
     * What the shop shows for an offer, from its details and the user's purchase of it.
     */
    public enum PURCHASE_STATE {
        /**
         * TRIAL_* states mean a purchase whose trial time remains and MRC_* the paid period; Offer
         * chooses between them by the remaining trial duration.
         */
        FREE, TRIAL_AVAILABLE, TRIAL_ACTIVE, TRIAL_CANCELED, MRC_AVAILABLE, MRC_ACTIVE, MRC_CANCELED, PREPAID,
        NOT_PURCHASABLE
    }

    /**
     * Status of a purchase record.
     */
    public enum PURCHASED_STATUS {
        ACTIVE("ACTIVE"), CANCELED("CANCELED"), SCHEDULED("SCHEDULED"), EXPIRED("EXPIRED");

        private final String mValue;

        PURCHASED_STATUS(String value) {
            mValue = value;
        }

        public String getValue() {
            return mValue;
        }

        /**
         * @return the status with this value, ignoring case, or null for an unknown value.
         */
        public static PURCHASED_STATUS fromString(String value) {
            // Linear scan over the four values; a null argument matches nothing, because
            // equalsIgnoreCase(null) is false, so null comes back.
            for (PURCHASED_STATUS status : values()) {
                if (status.mValue.equalsIgnoreCase(value)) {
                    return status;
                }
            }
            return null;
        }

        @Override
        public String toString() {
            return mValue;
        }
    }

    /**
     * purchase_type of an offer and of the purchases request.
     */
    public enum PURCHASE_TYPE {
        CONTENT("CONTENT"), MHD("MHD");

        private final String mValue;

        PURCHASE_TYPE(String value) {
            mValue = value;
        }

        public String getValue() {
            return mValue;
        }

        @Override
        public String toString() {
            return mValue;
        }
    }

    /**
     * The local tables that keep each kind of purchase.
     */
    public enum PURCHASE_TABLE {
        /**
         * These values are lowercase, unlike the API-side constants above, and are not compared
         * ignoring case here.
         */
        CONTENT("content"), MHD("mhd"), EXPIRED_TRIAL("expired_trial");

        private final String mValue;

        PURCHASE_TABLE(String value) {
            mValue = value;
        }

        public String getValue() {
            return mValue;
        }

        @Override
        public String toString() {
            return mValue;
        }
    }

    public enum OFFER_TYPE {
        FREE("FREE");

        private final String mValue;

        OFFER_TYPE(String value) {
            mValue = value;
        }

        public String getValue() {
            return mValue;
        }

        @Override
        public String toString() {
            return mValue;
        }
    }

    public enum TRIAL_TYPE {
        OPT_IN("OPT_IN"), OPT_OUT("OPT_OUT");

        private final String mValue;

        TRIAL_TYPE(String value) {
            mValue = value;
        }

        public String getValue() {
            return mValue;
        }

        @Override
        public String toString() {
            return mValue;
        }
    }

    /**
     * scheduled_purchases query value (0|1).
     */
    public enum SCHEDULED_PURCHASES {
        /**
         * Only the value 1 is defined here, matching the 0|1 range in the comment above.
         */
        INCLUDE("1");

        private final String mValue;

        SCHEDULED_PURCHASES(String value) {
            mValue = value;
        }

        public String getValue() {
            return mValue;
        }

        @Override
        public String toString() {
            return mValue;
        }
    }

    /**
     * expired_purchases query value (0|1).
     */
    public enum EXPIRED_PURCHASES {
        INCLUDE("1");

        private final String mValue;

        EXPIRED_PURCHASES(String value) {
            mValue = value;
        }

        public String getValue() {
            return mValue;
        }

        @Override
        public String toString() {
            return mValue;
        }
    }
}
