/*
 * Holds the layout, view and drawable ids plus four strings for one widget view. Each getter
 * returns what its setter stored. Each int setter ignores its argument and stores one fixed
 * generated resource constant, so an id reads 0 until its setter has been called once with any
 * value. The string setters store the value as given, null included.
 */
package com.symerex.client.tmobiletvhd;

public class Resources {
	
	private int layoutId = 0;
	private int titleViewId = 0;
	private int firstTextId = 0;
	private int secondTextId = 0;
	private int imageId = 0;
	private int prevButtonId = 0;
	private int nextButtonId = 0;
	private int refreshButtonId = 0;
	private String firstText = null;
	private String secondText = null;
	private String thirdText = null;
	private String fourthText = null;
	private int iconId = 0;
	
	
	public final int getLayoutId() {
		return layoutId;
	}
	public final void setLayoutId(int layoutId) {
		// The argument is never read: any call, even setLayoutId(0), stores the text widget
		// layout. The other int setters below do the same with their own fixed view or drawable
		// id.
		this.layoutId = R.layout.widget_text;
	}
	public final String getFirstText() {
		return firstText;
	}
	public final void setFirstText(String firstText) {
		this.firstText = firstText;
	}
	public final int getTitleViewId() {
		return titleViewId;
	}
	public final void setTitleViewId(int titleViewId) {
		this.titleViewId = R.id.title;
	}
	public final String getSecondText() {
		return secondText;
	}
	public final void setSecondText(String secondText) {
		this.secondText = secondText;
	}
	public final int getFirstTextId() {
		return firstTextId;
	}
	public final void setFirstTextId(int firstTextId) {
		this.firstTextId = R.id.firstText;
	}
	public final int getSecondTextId() {
		return secondTextId;
	}
	public final void setSecondTextId(int secondTextId) {
		this.secondTextId = R.id.secondText;
	}
	public final int getImageId() {
		return imageId;
	}
	public final void setImageId(int imageId) {
		this.imageId = R.id.image;
	}
	public final int getPrevButtonId() {
		return prevButtonId;
	}
	public final void setPrevButtonId(int prevButtonId) {
		this.prevButtonId = R.id.prevBtn;
	}
	public final int getRefreshButtonId() {
		return refreshButtonId;
	}
	public final void setRefreshButtonId(int refreshButtonId) {
		this.refreshButtonId = R.id.refreshBtn;
	}
	public final int getIconId() {
		return iconId;
	}
	public final void setIconId(int iconId) {
		this.iconId = R.drawable.icon_mes;
	}
	public final String getThirdText() {
		return thirdText;
	}
	public final void setThirdText(String thirdText) {
		this.thirdText = thirdText;
	}
	public final String getFourthText() {
		return fourthText;
	}
	public final void setFourthText(String fourthText) {
		this.fourthText = fourthText;
	}
	public final int getNextButtonId() {
		return nextButtonId;
	}
	public final void setNextButtonId(int nextButtonId) {
		this.nextButtonId = R.id.nextBtn;
	}
	
	
	
	

}
