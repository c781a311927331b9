package com.symerex.client.ui;

/**
* A public Interface for a component to load a UiBundle.
*
*/
public interface UiBundleLoader {

	/**
	 * The id names the bundle to load, and the delegate is passed along with it.
	 */
	UiBundle load(String id, UiDelegate delegate);
}
