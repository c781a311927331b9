/*
 * Suggestion answer; search_suggestions starts as an empty list.
 */
package com.symerex.client.rest.data;

import java.util.ArrayList;
import java.util.List;

public class SearchSuggestionResponse {
    public List<SuggestionData> search_suggestions = new ArrayList<SuggestionData>();
}
