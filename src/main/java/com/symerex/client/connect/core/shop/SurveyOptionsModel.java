/*
 * Keeps each unsubscribe survey reason with a flag saying whether it is ticked. A LinkedHashMap
 * keeps the reasons in the order they were given.
 */
package com.symerex.client.connect.core.shop;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The unsubscribe survey: its reasons, in config order, and which of them the user ticked.
 */
public class SurveyOptionsModel {

    private final Map<String, Boolean> mSelections = new LinkedHashMap<>();

    public SurveyOptionsModel(List<String> surveyReasons) {
        // Every reason starts unticked. A repeated reason keeps a single entry at its first
        // position.
        for (String reason : surveyReasons) {
            mSelections.put(reason, false);
        }
    }

    public Iterator<String> getSurveyReasons() {
        return mSelections.keySet().iterator();
    }

    /**
     * Records the choice for a listed reason; other strings are ignored.
     */
    public void setSurveySelection(String reason, boolean isSelected) {
        if (mSelections.containsKey(reason)) {
            mSelections.put(reason, isSelected);
        }
    }

    public boolean isSurveySelected(String reason) {
        // Boolean.TRUE.equals turns unknown reasons into false instead of failing on an unboxed
        // null.
        return Boolean.TRUE.equals(mSelections.get(reason));
    }
}
