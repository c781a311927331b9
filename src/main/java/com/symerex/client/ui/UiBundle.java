package com.symerex.client.ui;

/**
* A public Interface representing a UI resource bundle. 
*
*/
public interface UiBundle {

	String id();

	UiElement getRootElement();

	/**
	 * Finds an element by its string id, which is separate from the bundle's own id().
	 */
	UiElement findUiElement(String id);
}
