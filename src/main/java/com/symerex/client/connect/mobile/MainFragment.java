package com.symerex.client.connect.mobile;

import android.support.v4.app.Fragment;

import com.symerex.client.connect.core.log.MobiLog;

/**
 * Base of the home tabs. MainActivity builds them by newInstance, so subclasses need a public
 * no-arg constructor.
 */
public abstract class MainFragment extends Fragment {

	/** Stores highest visible index of a page scroll */
	public int mHighestVisibleIndex;

	/** Flag to check if the refresh was manually called **/
	public boolean mIsManualRefresh;

	/**
	 * Fragment has been refreshed.
	 * 
	 * @param action a string representing the action that will occur
	 */
	public abstract void refreshUI(String action);

	/** Notify that universal filter has been changed. */
	public void notifyUniversalFilterChanged() {
		// Derived classes can override this if needed
	}
	
	/**
	 * Update current position and keep max record.
	 * 
	 * @param currentPostion current position in ListView
	 */
	public void setHighestVisibleIndex(final int currentPostion) {
		// The value never decreases. Positions 3, 7, 5 leave 7.
		mHighestVisibleIndex =
				currentPostion > mHighestVisibleIndex ? currentPostion : mHighestVisibleIndex;
	}
	
	/** This method is called to send the highest page scrolled index*/
	public void sendHighestIndexLog() {
		// Impl will be added in the child fragment if needed
	}

	/** Get Log for a class. */
	public MobiLog getLog() {
		// Every fragment returns the same shared log.
		return MobiLog.getLog();
	}

	/**
	 * Returns the screen name of the fragment
	 * 
	 * @return String screen name
	 */
	public abstract String getScreenName();

}
