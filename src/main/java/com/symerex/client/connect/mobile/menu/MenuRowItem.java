/*
 * Holds one drawer row: an icon resource id (-1 means no icon to MenuListAdapter), the label text,
 * an implemented flag where only 1 counts, and the index sent when the row is selected.
 */
package com.symerex.client.connect.mobile.menu;

public class MenuRowItem {

	private int mIndex;
	private int mResourceId;
	private String mText;
	private int mImplemented;

	public MenuRowItem(int resourceId, String text, int implemented, int index) {

		mResourceId = resourceId;
		mText = text;
		mImplemented = implemented;
		mIndex = index;
	}

	public int getResourceId() {
		return mResourceId;
	}

	public String getText() {
		return mText;
	}

	public boolean isImplemented() {
		return mImplemented == 1 ? true : false;
	}

	public int getIndex() {
		return mIndex;
	}
}
