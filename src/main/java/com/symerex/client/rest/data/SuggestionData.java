/*
 * One search suggestion: just its name, empty by default.
 */
package com.symerex.client.rest.data;

public class SuggestionData {
    public String name = "";
}
