package com.symerex.client.ui;

public interface UiElement {
	   /** Parsing stuff **/
	   int NOOP        = 0; // no operation
	   int NAME        = 1; // name of bundle element
	   int VISIBLE     = 2; // visibility
	   int TEXT        = 3; // text to display
	   int URL         = 4; // path to resource
	   int CHECKED     = 5; // selection state of check boxes
	   int MINVALUE    = 6; // min range value for ctl, e.g. slider
	   int MAXVALUE    = 7; // max range value for ctl, e.g. slider
	   int POSITION    = 8; // position value for ctl, e.g. slider
	   int PERCENTAGE  = 9; // a percentage value of position for ctl, e.g. slider
	   int TEMPLATES   = 10; // the set of Templates to configure Row State Values # of values * TEMPLATE_ITEM_SIZE = the size of the X & Y
	   int DATA        = 11; // structure of text data with length = TEMPLATES size.
	   int PLAYER      = 12; // key for the player
	   int ONCLICK     = 13; // button/row click key
	   int ONCHANGE    = 14; // state changed key
	   int ONROWSELECT = 15; // the user is focused on a row
	   int ONROWCLICK  = 16; // the user selected the row
	   int ONROWCHANGE = 17; // the row was displayed
	   int PLACEHOLDER = 18; // should the row be rendered as a blank space?
	   int TRANSITION  = 19; // the name of the transition to use as an animation
	   int DATE        = 20; // date
	   int ONPICK      = 21; // pick key
	   int LABELS      = 22; // array of restrictions ratings
	   int URLS        = 23; // array of URL paths
	   int SELECTED    = 24; // array selected state booleans
	   int ONSWIPE     = 25; // Swipe gesture on MainView
	   int ONLOADED    = 26; // content loaded
	   int SETDATA     = 27; // Set the download data in the configurable interface.
	   /**
	    * MobiSeekBar clamps its thumb between MINWINDOW and MAXWINDOW, both taken as absolute
	    * values and offset by MINVALUE.
	    */
	   int MINWINDOW   = 28; // the beginning of the visible window
	   int MAXWINDOW   = 29; // the end of visible window
	   int FULLSCREEN  = 30; // Canvas should cover full screen.
	   int IMGDATA     = 31; // byte[] to create a bitmap.
	   int PAGES       = 32; // integer number of pages of content available
	   int PAGE        = 33; // integer indicating the first page of content visible to user
	   int TABS        = 34;

	   /**
	    * MobiSeekBar reads only MINVALUE, MAXVALUE and POSITION, and returns null for other ids.
	    */
	   Object getProperty(int id);

	   boolean setProperty(int id, Object value);	
}
