package com.symerex.client.ui;

/**
 * A view whose properties are set and read by id.
 */
public interface UiCustomView {

    public void setDelegate(UiCustomViewDelegate delegate);
    /**
     * MobiSeekBar and MobiTextView return false for names they do not handle, and null from
     * getProperty.
     */
    public boolean setProperty(int name, Object value);
    public Object getProperty(int name);

    /**
     * Receives change, click, load and swipe events from a UiCustomView.
     */
    public interface UiCustomViewDelegate
    {
        void onChange();
        void onChange(float value);
        /**
         * MobiSeekBar calls this on touch release with position, max and min, in that order.
         */
        void onChange(int value, int max, int min);
        void onChange(long value);
        void onChange(String value);
        void onChange(boolean value);
        void onClick();
        void onClick(int index);
        void onLoaded(final String mime, final String path);
        void onSwipe(String direction);
        
    }
}
