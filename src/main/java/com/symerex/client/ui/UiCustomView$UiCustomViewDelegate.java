package com.symerex.client.ui;

/**
 * Receives change, click, load and swipe events from a UiCustomView.
 */
public interface UiCustomView$UiCustomViewDelegate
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
