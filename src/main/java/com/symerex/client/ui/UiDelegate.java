/*
 * Callbacks that send slider, check, text and click events to a Lua function; each row variant
 * also passes the Row that raised the event.
 */
package com.symerex.client.ui;

import org.luaj.vm2.LuaFunction;
import unnamed.Row;

public interface UiDelegate {

    /**
     * Carries the new value together with the start and end of the slider window.
     */
    void onSliderChange(LuaFunction function, int value, int start, int end);
    void onRowSliderChange(LuaFunction rowFunction, Row row, int value, int start, int end);

	void onRowCheckChange(LuaFunction rowFunction, Row row, boolean value);
	void onCheckChange(LuaFunction function, boolean value);

	void onButtonClick(LuaFunction rowFunction);
	
    void onRowTextChange(LuaFunction function, Row row, String text);
    void onTextChange(LuaFunction function, String text);

    void onRowClick(LuaFunction rowFunction, Row row);
}
