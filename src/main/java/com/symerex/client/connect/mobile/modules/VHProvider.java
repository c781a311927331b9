package com.symerex.client.connect.mobile.modules;

import android.content.Context;
import android.view.ViewGroup;

/**
 * Interface for creating a View Holder for a module item.
 */
public interface VHProvider<T extends ModuleItemView> {
    /**
     * ViewPagerItemAdapter passes a null parent and viewType 0.
     */
    public T createVH(Context context, ViewGroup parent, int viewType);
}
