package com.symerex.client.connect.mobile.modules;

import android.app.Activity;

import com.symerex.client.connect.core.datasources.ContentData;

/**
 * Interface for binding data for a given view holder.
 */
public interface VHBinder<T extends ModuleItemView> {
    /**
     * Accessors on view may return null for elements a layout lacks.
     */
    public void bind(ContentData data, T view, Activity activity);
}
