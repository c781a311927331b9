/*
 * Stores custom dimensions and metrics by index for the info block subclasses and turns them into
 * hit parameters. Subclasses call addDimension and addMetric from their constructors and setters.
 * addEventInfo rebuilds the parameters from the maps on every call, so a change made after one hit
 * shows in the next.
 */
package com.symerex.GA.InfoBlocks;

import com.google.android.gms.analytics.HitBuilders;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * A group of Google Analytics custom dimensions and metrics, each stored under its fixed index,
 * that addEventInfo copies onto a hit (as the &cd and &cm parameters that setCustomDimension and
 * setCustomMetric write). Null values are left off the hit, and so are metrics that are not
 * numbers.
 */
public abstract class InfoBlockBase {

    /**
     * Each map holds one value per index, so a second put at the same index replaces the first;
     * the TreeMap keeps the indices in ascending order.
     */
    private final Map<Integer, String> mDimensions = new TreeMap<>();
    private final Map<Integer, String> mMetrics = new TreeMap<>();

    protected final void addDimension(int index, String value) {
        mDimensions.put(index, value);
    }

    protected final String getDimension(int index) {
        return mDimensions.get(index);
    }

    protected final void addMetric(int index, String value) {
        mMetrics.put(index, value);
    }

    public final void addEventInfo(HitBuilders.EventBuilder builder) {
        builder.setAll(getHitParameters());
    }

    public final void addEventInfo(HitBuilders.TimingBuilder builder) {
        builder.setAll(getHitParameters());
    }

    public final void addEventInfo(HitBuilders.AppViewBuilder builder) {
        builder.setAll(getHitParameters());
    }

    private Map<String, String> getHitParameters() {
        Map<String, String> parameters = new HashMap<>();
        for (Map.Entry<Integer, String> dimension : mDimensions.entrySet()) {
            if (dimension.getValue() != null) {
                // An empty string is not null, so it is still put on the hit as an empty
                // dimension.
                parameters.put("&cd" + dimension.getKey(), dimension.getValue());
            }
        }
        for (Map.Entry<Integer, String> metric : mMetrics.entrySet()) {
            try {
                // parseDouble only checks the value, and the trimmed text is what is sent. Metric
                // 3 set to " 12.5 " goes out as &cm3=12.5, "1e3" passes as it stands, and "abc" or
                // null is dropped.
                Double.parseDouble(metric.getValue());
                parameters.put("&cm" + metric.getKey(), metric.getValue().trim());
            } catch (NullPointerException | NumberFormatException e) {
                // not a number: left off the hit
            }
        }
        return parameters;
    }
}
