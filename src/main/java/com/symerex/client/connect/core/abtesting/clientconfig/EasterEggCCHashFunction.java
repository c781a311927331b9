/*
 * Picks an experiment's variant, letting a JSON object of experiment name to variant name force
 * the choice for named experiments. Every case without a usable override goes to a weighted hash
 * function created with the instance. That includes an experiment with no variants and an override
 * that names no variant of the experiment.
 */
package com.symerex.client.connect.core.abtesting.clientconfig;

import com.symerex.client.rest.data.ab.ABConfig;

import org.json.JSONObject;

/**
 * Variant selection with tester overrides, taken from the CONFIG_OVERRIDE_AB_TESTING setting: a
 * JSON object of experiment name to variant name, for example {"free_trial_banner": "banner_b"}.
 * An experiment named there gets that variant; the others are picked by weight as usual.
 */
public class EasterEggCCHashFunction implements ClientConfigExperimentProvider.HashFunction {

    /**
     * Never null: the constructor puts an empty object in place of null, so lookups need no null
     * check.
     */
    private final JSONObject mOverrides;
    private final ClientConfigExperimentProvider.HashFunction mDefault =
            new ClientConfigExperimentProvider.WeightedHashFunction();

    public EasterEggCCHashFunction(JSONObject overrides) {
        mOverrides = overrides != null ? overrides : new JSONObject();
    }

    @Override
    public ABConfig.Variant selectVariant(ABConfig.Experiment experiment, String userId) {
        if (experiment != null && experiment.variants != null) {
            // Gives null when the experiment has no entry, which skips straight to weighted
            // selection.
            String forced = mOverrides.optString(experiment.name, null);
            if (forced != null) {
                for (ABConfig.Variant variant : experiment.variants) {
                    // Case is ignored, so "BANNER_B" picks banner_b. A name that matches no
                    // variant falls through to the weighted choice.
                    if (forced.equalsIgnoreCase(variant.name)) {
                        return variant;
                    }
                }
            }
        }
        return mDefault.selectVariant(experiment, userId);
    }
}
