package com.symerex.client.ui;

/**
 * Each method builds one UiElement from the given content and Style; the implementation decides
 * which concrete widget backs it.
 */
public interface UiElementFactory {

    /**
     * Takes no content or Style, unlike every other factory method here.
     */
    UiElement createNoop();

    /**
     * Create a UiElement of label type displaying text
     */
    UiElement createLabel(String text, Style style);

    /**
     * Create a UiElement of text type displaying text
     */
    UiElement createText(String text, Style style);

    /**
     * Create a UiElement of image type displaying image indicated by src
     */
    UiElement createImage(String src, Style style);

    /**
     * Create a UiElement of button type with text
     * 
     * @param delegate
     *            - controller to be invoked by button if any
     */
    UiElement createButton(String text, UiElement[] innerElements, Style style,
        UiDelegate delegate);

    /**
     * Create a UiElement of checkbox type with text indicating check
     */
    UiElement createCheckbox(String text, boolean checked, Style style, UiDelegate delegate);

    /**
     * Create a UiElement of entry
     */
    UiElement createEntry(String text, Style style, UiDelegate delegate);

    /**
     * Create a UiElement of table
     */
    UiElement createTable(UiBundleLoader bundle, Style style, UiDelegate delegate);

    /**
     * Create a UiElement of slider (progressbar)
     */
    UiElement createSlider(int low, int high, int value, Style style, UiDelegate delegate);

    /**
     * Create a UiElement of container by wrapping a list of UiElements
     */
    UiElement createContainer(UiElement[] elements, Style style);

    /**
     * Create a UiElement of tabpanel
     */
    UiElement createTabpanel(UiElement[] elements, String[] headers, Style style);
}
