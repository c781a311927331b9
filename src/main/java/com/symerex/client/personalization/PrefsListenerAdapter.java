package com.symerex.client.personalization;

import java.util.List;

/**
 * Receives the results of the recently-searched-keyword calls of PrefsDataModel. Override only
 * the results you wait for.
 */
public abstract class PrefsListenerAdapter {

    /**
     * @param keywords the profile's keywords, newest first; null or empty when there are none.
     */
    public void onSearchKeywordQuerySuccess(List<String> keywords) {
    }

    /**
     * @param isCleared true when stored keywords were removed.
     */
    public void onSearchKeywordCleared(boolean isCleared) {
    }
}
