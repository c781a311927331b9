package com.symerex.client.connect.mobile;

/**
 * MainActivity calls this on each created fragment that implements it after a long enough time in
 * the background.
 */
public interface LandingFragment {
    /**
     * Implemented by each landing fragment.
     * Used to call service and refresh data.
     */
    void refreshData();
}
