/*
 * Holder for the parsed A/B setup. All lists and maps start empty, so an absent key leaves an
 * empty collection rather than null.
 */
package com.symerex.client.rest.data.ab;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Answer of ab_config.json: the running A/B experiments. Each experiment splits users between its
 * variants by weight (relative shares); a variant sets values of named keys, which users outside
 * the experiment read as their default.
 */
public class ABConfig {
    public List<Experiment> experiments = new ArrayList<Experiment>();

    public static class Experiment {
        public String name = "";
        public List<Variant> variants = new ArrayList<Variant>();
    }

    public static class Variant {
        public String name = "";
        /**
         * A variant without a weight gets 0 and so no share. Weights 1 and 3 give shares of 1/4
         * and 3/4.
         */
        public int weight = 0;
        public Map<String, String> values = new HashMap<String, String>();
    }
}
