package com.symerex.client.ui;

/**
 * A view whose properties are set and read by id.
 */
public interface UiCustomView {

    public void setDelegate(UiCustomView$UiCustomViewDelegate delegate);
    /**
     * MobiSeekBar and MobiTextView return false for names they do not handle, and null from
     * getProperty.
     */
    public boolean setProperty(int name, Object value);
    public Object getProperty(int name);
}
