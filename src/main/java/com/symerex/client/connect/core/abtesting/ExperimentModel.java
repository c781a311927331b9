/*
 * Keeps providers in a copy-on-write list, so getValue can iterate while another thread adds a
 * provider. The loop sees the list as it was when the iteration began.
 */
package com.symerex.client.connect.core.abtesting;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A/B test values for this user. Each key is looked up in the experiment providers in the order
 * they were added; the first that has a value wins, else the caller's default is used.
 */
public class ExperimentModel {

    /**
     * A source of experiment values.
     */
    public interface ExperimentProvider {
        /**
         * @return this user's value for key, or null when no running experiment sets it
         */
        String getValue(String key);
    }

    private final List<ExperimentProvider> mProviders = new CopyOnWriteArrayList<>();

    public void addExperimentProvider(ExperimentProvider provider) {
        // Null and already added providers are ignored. contains uses equals, so an equal provider
        // counts as a duplicate.
        if (provider != null && !mProviders.contains(provider)) {
            mProviders.add(provider);
        }
    }

    public String getValue(String key, String defaultValue) {
        for (ExperimentProvider provider : mProviders) {
            String value = provider.getValue(key);
            // An empty string is a value and wins; only null passes the key on to the next
            // provider.
            if (value != null) {
                return value;
            }
        }
        return defaultValue;
    }
}
