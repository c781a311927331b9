package com.symerex.client.personalization;

import com.symerex.client.rest.data.RecentsListItem;
import com.symerex.client.rest.data.RecentsResponse;

import java.util.List;

/**
 * A collection class that holds all of the recent items along with some other
 * values.
 *
 */
public class RecentData {
    /**
     * A collection of all Recents items.
     */
    public List<RecentsListItem> recentslist_items;
    /**
     * The type of Error which may have occurred.
     */
    private PrefsDataModel.ErrorType mErrorType;
    /**
     * The error message, if any.
     */
    private String mErrorMessage;

    /**
     * Constructs a new RecentData object from the given RecentsResponse Object.
     *
     * @param response Object which contains a list of RecentsListItem Objects.
     */
    public RecentData(RecentsResponse response) {
        // A null response leaves recentslist_items null. The error type and message stay null with
        // either constructor unless passed in.
        if (response != null) {
            // This keeps the response's own list, so changes to it show up here.
            recentslist_items = response.recentslist_items;
        }
    }

    /**
     * Constructor to init some values.
     *
     * @param recentsListItems List of RecentsListItem Object instances.
     * @param devMessage Generic, developer-only error message.
     * @param errorType The type of error type that occurred.
     */
    public RecentData(List<RecentsListItem> recentsListItems, String devMessage, PrefsDataModel.ErrorType
                      errorType) {
        // The caller's list is stored as given, and null is accepted.
        recentslist_items = recentsListItems;
        mErrorMessage = devMessage;
        mErrorType = errorType;
    }
}
