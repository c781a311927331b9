package com.symerex.client.rest.data;

import java.util.ArrayList;
import java.util.List;

/**
 * Dates and prices are kept as raw strings and are not parsed here. The nested objects are created
 * up front, so callers can reach their fields without null checks when a section is absent.
 */
public class OfferData {
    public String offer_id = "";
    public String vid = "";
    public String offer_type = "";
    public String purchase_type = "";
    public String name = "";
    public String description = "";
    public String short_description = "";
    public String terms_and_condition = "";
    public String availability_start_date = "";
    public String availability_end_date = "";
    public String external_product_id = "";
    public String external_campaign_id = "";
    public String thumbnail_id = "";
    public long display_position = DefaultConstants.LONG_VALUE;
    public List<String> sku = new ArrayList<String>();
    public List<String> thumbnail_format_list = new ArrayList<String>();
    public OfferBillingData billing = new OfferBillingData();
    public OfferActivationData activation = new OfferActivationData();
    public OfferPaymentOptionsData payment_options = new OfferPaymentOptionsData();
    public OfferRestrictionsData restrictions = new OfferRestrictionsData();
    public OfferExtendedPropertiesList extended_properties_list = new OfferExtendedPropertiesList();

    public OfferData() {
        // nothing to do in the constructor.
    }

    /**
     * The nested classes are non-static inner classes, so each instance needs an enclosing
     * OfferData.
     */
    public class OfferBillingData {
        public String billing_type = "";
        public String price = "";
        public String currency_code = "";
        public String billing_period = "";
        public String billing_cycle = "";
        public String billing_description = "";
        public OfferTrialData trial_info = new OfferTrialData();

        public OfferBillingData() {
            // nothing to do in the constructor.
        }
    }

    public class OfferTrialData {
        public String trial_type = "";
        public String trial_billing_period = "";
        public String trial_billing_cycle = "";
        public String trial_description = "";
        public String trial_price = "";
        public String trial_currency_code = "";

        public OfferTrialData() {
            // nothing to do in the constructor.
        }
    }

    public class OfferActivationData {
        public String viewing_window = "";
        public String activation_window = "";

        public OfferActivationData() {
            // nothing to do in the constructor.
        }
    }

    public class OfferPaymentOptionsData {
        public String in_app_billing = "";
        public String point_of_sale_billing = "";

        public OfferPaymentOptionsData() {
            // nothing to do in the constructor.
        }
    }

    public class OfferRestrictionsData {
        public String quality = "";

        public OfferRestrictionsData() {
            // nothing to do in the constructor.
        }
    }

    public class OfferExtendedPropertiesList {
        public List<OfferExtendedProperty> extended_property = new ArrayList<OfferExtendedProperty>();

        public OfferExtendedPropertiesList() {
            // nothing to do in the constructor.
        }
    }

    public class OfferExtendedProperty {
        public String name = "";
        public String value = "";

        public OfferExtendedProperty() {
            // nothing to do in the constructor.
        }
    }

    /**
     * Get the value of an extended property
     * 
     * @param name the name of the extended property.
     * @return the corresponding value String or "" if not found.
     */
    public String getExtendedProperty(String name) {
        // Returns "" for a null or empty name, or when there are no properties.
        if (extended_properties_list.extended_property != null
                && !extended_properties_list.extended_property.isEmpty() && name != null
                && !name.isEmpty()) {
            for (OfferExtendedProperty ep : extended_properties_list.extended_property) {
                // The match is exact and case-sensitive. If names repeat, the first matching entry
                // wins.
                if (ep.name.equals(name)) {
                    return ep.value;
                }
            }
        }
        return "";
    }

}
