/*
 * Loads the stored configuration in the constructor, replaces and persists it through setABConfig,
 * and answers getValue by running the hash function over each experiment for the device id.
 * Experiments are scanned in configuration order, and the first whose selected variant has the key
 * supplies the value, so one experiment can hide another that sets the same key. mABConfig and
 * mHashFunction are volatile, and getValue reads the configuration once, so a concurrent
 * setABConfig never mixes two configurations in one lookup.
 */
package com.symerex.client.connect.core.abtesting.clientconfig;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.symerex.client.connect.core.abtesting.ExperimentModel;
import com.symerex.client.connect.core.log.MobiLog;
import com.symerex.client.rest.data.ab.ABConfig;
import com.symerex.client.util.AppUtil;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Experiment values from the server's A/B configuration (ab_config.json). The user falls into one
 * variant of each experiment, picked by the hash function from the device id, and gets the values
 * that variant sets. The last configuration received is kept in preferences, so the values are the
 * same from the first screen of the next launch even if that launch cannot reach the server.
 */
public class ClientConfigExperimentProvider implements ExperimentModel.ExperimentProvider {

    public static final String TAG = ClientConfigExperimentProvider.class.getSimpleName();
    private static final String PREFS_NAME = "ab_testing";
    private static final String PREF_AB_CONFIG = "ab_config";

    /**
     * Picks the user's variant of an experiment.
     */
    public interface HashFunction {
        /**
         * @return the variant for this user, or null when the user is in none
         */
        ABConfig.Variant selectVariant(ABConfig.Experiment experiment, String userId);
    }

    /**
     * Spreads users over the variants by their weights: the MD5 of experiment name and user id,
     * modulo the total weight, falls into one variant's share.
     */
    public static class WeightedHashFunction implements HashFunction {
        @Override
        public ABConfig.Variant selectVariant(ABConfig.Experiment experiment, String userId) {
            if (experiment == null || experiment.variants == null) {
                return null;
            }
            int total = 0;
            for (ABConfig.Variant variant : experiment.variants) {
                // Negative weights count as zero, so a variant with weight -5 is never chosen and
                // does not shrink the others' shares.
                total += Math.max(0, variant.weight);
            }
            if (total <= 0) {
                return null;
            }
            // With weights 1 and 3 the total is 4, and a hash of 10 leaves bucket 2. Subtracting 1
            // gives 1 and subtracting 3 gives -2, so the second variant wins.
            long bucket = hash(experiment.name + ":" + userId) % total;
            for (ABConfig.Variant variant : experiment.variants) {
                bucket -= Math.max(0, variant.weight);
                if (bucket < 0) {
                    return variant;
                }
            }
            return null;
        }

        private static long hash(String text) {
            try {
                byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(Charset.forName("UTF-8")));
                long value = 0;
                // Seven digest bytes make a 56-bit value, so the long is never negative and the
                // modulo stays within 0 to total minus 1.
                for (int i = 0; i < 7; i++) {
                    value = (value << 8) | (digest[i] & 0xff);
                }
                return value;
            } catch (NoSuchAlgorithmException e) {
                // Masking the sign bit keeps the fallback non-negative as well.
                return text.hashCode() & 0x7fffffffL;
            }
        }
    }

    private final SharedPreferences mPreferences;
    private final String mUserId;
    private final Gson mGson = new Gson();
    private volatile ABConfig mABConfig;
    private volatile HashFunction mHashFunction = new WeightedHashFunction();

    public ClientConfigExperimentProvider(Context context) {
        mPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        mUserId = AppUtil.getDeviceId(context);
        String stored = mPreferences.getString(PREF_AB_CONFIG, null);
        // A stored configuration that fails to parse is logged and left out, so getValue returns
        // null until setABConfig is called.
        if (stored != null) {
            try {
                mABConfig = mGson.fromJson(stored, ABConfig.class);
            } catch (JsonSyntaxException e) {
                MobiLog.getLog().w(TAG, "Stored A/B configuration unreadable");
            }
        }
    }

    /**
     * Takes a new configuration and keeps it for later launches.
     */
    public void setABConfig(ABConfig config) {
        mABConfig = config;
        if (config != null) {
            // apply writes to disk asynchronously, but the new configuration is already in use in
            // memory.
            mPreferences.edit().putString(PREF_AB_CONFIG, mGson.toJson(config)).apply();
        } else {
            // Null clears the stored copy too, so the next launch starts without experiments.
            mPreferences.edit().remove(PREF_AB_CONFIG).apply();
        }
    }

    public ABConfig getABConfig() {
        return mABConfig;
    }

    public void setHashFunction(HashFunction hashFunction) {
        // Null restores the default weighted function rather than turning selection off.
        mHashFunction = hashFunction != null ? hashFunction : new WeightedHashFunction();
    }

    @Override
    public String getValue(String key) {
        ABConfig config = mABConfig;
        if (config == null || config.experiments == null || key == null) {
            return null;
        }
        for (ABConfig.Experiment experiment : config.experiments) {
            ABConfig.Variant variant = mHashFunction.selectVariant(experiment, mUserId);
            // A variant that maps key to null returns null here, which ExperimentModel treats as
            // no value.
            if (variant != null && variant.values != null && variant.values.containsKey(key)) {
                return variant.values.get(key);
            }
        }
        return null;
    }
}
