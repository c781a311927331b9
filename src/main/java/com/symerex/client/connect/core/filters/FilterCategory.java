/*
 * Parses one filter category from JSON and owns its choices: each subcategory object becomes a
 * FilterSubcategory linked back to this category, and entries that are not objects are skipped. A
 * missing name or filter key falls back to the id, and the type string is mapped
 * case-insensitively to genre, parental (also from "rating") or other. Callers read the choices as
 * a read-only list or look one up by id.
 */
package com.symerex.client.connect.core.filters;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A group of mutually exclusive filter choices (for example genre or parental rating), applied to
 * content searches under its filter key.
 */
public class FilterCategory {

    public enum Type {
        FILTER_CAT_GENRE, FILTER_CAT_PARENTAL, FILTER_CAT_OTHER;

        /**
         * Case-insensitive; both "parental" and "rating" give parental, and an unknown, empty or
         * missing type gives other.
         */
        static Type from(String value) {
            if ("parental".equalsIgnoreCase(value) || "rating".equalsIgnoreCase(value)) {
                return FILTER_CAT_PARENTAL;
            }
            if ("genre".equalsIgnoreCase(value)) {
                return FILTER_CAT_GENRE;
            }
            return FILTER_CAT_OTHER;
        }
    }

    private final String mId;
    private final String mName;
    private final Type mType;
    private final String mFilterKey;
    private final List<FilterSubcategory> mSubcategories = new ArrayList<>();

    /**
     * From {"id", "name", "type" ("genre" | "parental" | other), "filter_key",
     * "subcategories": [{"id", "name", "value"}]}.
     */
    public FilterCategory(JSONObject json) {
        // optString gives an empty string for a missing id, and the name and key fallbacks then
        // inherit it.
        mId = json.optString("id");
        mName = json.optString("name", mId);
        mType = Type.from(json.optString("type"));
        mFilterKey = json.optString("filter_key", mId);
        JSONArray subcategories = json.optJSONArray("subcategories");
        if (subcategories != null) {
            for (int i = 0; i < subcategories.length(); i++) {
                // optJSONObject gives null for entries that are not objects; those are skipped, so
                // list positions can differ from the JSON array's.
                JSONObject subcategory = subcategories.optJSONObject(i);
                if (subcategory != null) {
                    // Each choice keeps a reference to this category, returned by its getCategory.
                    mSubcategories.add(new FilterSubcategory(this, subcategory));
                }
            }
        }
    }

    public String getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    public Type getType() {
        return mType;
    }

    public String getFilterKey() {
        return mFilterKey;
    }

    public List<FilterSubcategory> getSubcategories() {
        // A read-only view of the live list, so callers cannot add or remove choices.
        return Collections.unmodifiableList(mSubcategories);
    }

    /**
     * Linear search by id; among duplicate ids the first wins, and an unknown id gives null.
     */
    public FilterSubcategory getSubcategory(String id) {
        for (FilterSubcategory subcategory : mSubcategories) {
            // Subcategory ids come from optString and are never null, so a null argument simply
            // matches nothing.
            if (subcategory.getId().equals(id)) {
                return subcategory;
            }
        }
        return null;
    }
}
