package com.symerex.client.ui;

/**
* An interface to access style properties of an UiElement. 
*
*/
public interface Style {

	// Padding and Margin
	int paddingLeft(int id, int parentWidth);
	/**
	 * All four paddings are resolved against the parent width, while vertical margins use the
	 * parent height.
	 */
	int paddingTop(int id, int parentWidth);
	int paddingRight(int id, int parentWidth);
	int paddingBottom(int id, int parentWidth);
	int marginLeft(int id, int parentWidth);
	int marginTop(int id, int parentHeight);
	int marginRight(int id, int parentWidth);
	int marginBottom(int id, int parentHeight);

	// Colors
	int backgroundColor(int id);
	int fontColor(int id);

	// Fonts
	String fontName(String name);
	int fontSize(int id, int viewWidth);

	// Width and Height
	int width(int id, int parentWidth);
	int height(int id, int parentHeight);
	
	// Minimum Width and Height
	int minwidth(int id, int parentWidth);
	int minheight(int id, int parentHeight);


	// Background Drawable
	String backgroundImage(String id);
	

	/** Layout values. */
	int  LAYOUT_OVERLAY = 3;// Indicates elements should be overlayed upon one another.
	/**
	 * Compare by value, not by order of declaration: overlay is 3 although it is listed first.
	 */
	int  LAYOUT_HORIZONTAL = 1; // Indicates elements should be arranged horizontally left to right.
	int  LAYOUT_VERTICAL = 2; // Indicates elements should be arranged vertically top to bottom.


	/** Horizontal Alignment */
	int  HALIGN_LEFT = 1;
	int  HALIGN_CENTER = 2;
	int  HALIGN_RIGHT = 3;
	int  HALIGN_JUSTIFY = 4;
	
	/** Vertical Alignment */
	int  VALIGN_TOP = 1;
	int  VALIGN_CENTER = 2;
	int  VALIGN_BOTTOM = 3;
	int  VALIGN_JUSTIFY = 4;

	// Layout of children 
	int layout(int id);
	int halign(int id);
	int valign(int id);

	// Is the Element visible? 
	boolean visible(boolean parentVisibility);
}
