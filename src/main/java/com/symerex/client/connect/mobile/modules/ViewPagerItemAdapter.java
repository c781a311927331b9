/*
 * Adapts a list of ContentData to a ViewPager by building a fresh view holder for each page with
 * the provider and filling it with the binder. Each page's root view serves as the key object for
 * that page, so instantiateItem, destroyItem and isViewFromObject all depend on returning and
 * comparing that same view.
 */
package com.symerex.client.connect.mobile.modules;

import android.app.Activity;
import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.symerex.client.connect.core.datasources.ContentData;

import java.util.List;

public class ViewPagerItemAdapter<T extends ModuleItemView> extends PagerAdapter {
    private final Context mContext;
    private final Activity mActivity;
    private final List<ContentData> mData;
    private final VHProvider<T> mVHProvider;
    private final VHBinder<T> mItemBinder;

    /**
     * Keeps the list by reference, so getCount follows later changes to it.
     */
    public ViewPagerItemAdapter(Activity activity, VHProvider<T> provider, VHBinder<T> binder, List<ContentData> data) {
        mContext = activity.getApplicationContext();
        mActivity = activity;
        mData = data;
        mVHProvider = provider;
        mItemBinder = binder;
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public Object instantiateItem(ViewGroup collection, int position) {
        // A null parent and view type 0 are passed, so the provider must not rely on either, and
        // no holder is reused between pages.
        T viewHolder = mVHProvider.createVH(mContext, null, 0);
        View convertView = viewHolder.getRootView();

        ContentData data = mData.get(position);
        mItemBinder.bind(data, viewHolder, mActivity);

        // Adds the page before the bind has any effect on layout.
        collection.addView(convertView, 0);
        // Returning the root view lets isViewFromObject match by identity and lets destroyItem
        // cast it back.
        return convertView;
    }

    @Override
    public void destroyItem(ViewGroup collection, int position, Object view) {
        // Removes only the view; the holder has no other references kept and is left for
        // collection.
        collection.removeView((View) view);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
