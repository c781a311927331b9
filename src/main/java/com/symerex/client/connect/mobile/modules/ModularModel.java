package com.symerex.client.connect.mobile.modules;

import java.util.List;

/**
 * Call loadData() first. getModules() is meaningful once loading finishes, and isPending() tells
 * whether a load is still in flight.
 */
public interface ModularModel {

    /**
     * Begins the loading of data.
     */
    void loadData();

    /**
     * Retrieves the list of Module data.
     * @return List<ModuleData>
     */
    List<ModuleData> getModules();

    /**
     * Denotes if there are pending requests to be fulfilled
     * @return true if request is still pending
     */
    boolean isPending();

    /**
     * Cancels all of the pending requests in progress
     */
    void cancelRequests();
}
