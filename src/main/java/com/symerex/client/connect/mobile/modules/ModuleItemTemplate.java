/*
 * Abstract binder for one content item into its holder, also naming the integer resource that
 * gives the grid's column count.
 */
package com.symerex.client.connect.mobile.modules;

import android.app.Activity;

import com.symerex.client.connect.core.datasources.ContentData;

public abstract class ModuleItemTemplate<T extends ModuleVH> implements VHBinder<T> {
    public abstract void bind(final ContentData data, final T moduleVH, final Activity activity);
    public abstract int getSpanCountResourceInt();
}
