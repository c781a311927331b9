package com.symerex.client.connect.mobile.shop;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.symerex.client.connect.core.shop.ShopTabUtils;
import com.symerex.client.connect.core.shop.ShopView;
import com.symerex.client.connect.core.ui.SpacesItemDecoration;
import com.symerex.client.connect.mobile.R;
import com.symerex.client.vending.Offer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Pager with one grid page per shop tab. Each page's adapter shares that tab's offer list with
 * this class.
 */
public class ShopViewPagerAdapter extends PagerAdapter {

    private Context mContext;
    private Map<Integer, List<Offer>> mItems;
    private Map<Integer, RecyclerView.Adapter> mAdapters;
    private ShopView mShopView;

    public ShopViewPagerAdapter(Context context, ShopView shopView) {
        mContext = context;
        mShopView = shopView;
        mItems = new HashMap<Integer, List<Offer>>();
        mAdapters = new HashMap<Integer, RecyclerView.Adapter>();

        // Initialize the data structures, one list per tab.
        for (int i = 0; i < 2; i++) {
            mItems.put(i, new ArrayList<Offer>());
        }
    }

    @Override
    public Object instantiateItem(ViewGroup collection, int position) {

        RecyclerView view = null;

        // A position with no list returns null instead of a page view.
        if (mItems.size() > position && mItems.get(position) != null) {
            List<Offer> packages = mItems.get(position);
            view = (RecyclerView)LayoutInflater.from(mContext).inflate(R.layout.activity_shop_listview, collection, false);

            collection.addView(view);

            // Create the layout manager that will be used to order the list.  We need a grid
            // which can only be handled by the GridLayoutManager.
            int spanCount = mContext.getResources().getInteger(R.integer.shop_packages_column_count);
            GridLayoutManager gridLayoutManager = new GridLayoutManager(mContext, spanCount);
            view.setLayoutManager(gridLayoutManager);

            // Specify the shop item decoration to set the correct spacing in between the list items.
            int spacing = mContext.getResources().getDimensionPixelSize(R.dimen.shop_packages_spacing);
            RecyclerView.ItemDecoration itemDecoration = new SpacesItemDecoration(spacing, spanCount);
            view.addItemDecoration(itemDecoration);

            // Create an adapter for our recycler view.
            RecyclerView.Adapter gridAdapter = new ShopRecyclerAdapter(mContext, mShopView, packages);
            view.setAdapter(gridAdapter);

            // Keep a reference of the adapter by position
            mAdapters.put(position, gridAdapter);
        }

        return view;
    }

    /**
     * Lists are cleared and refilled in place so grid adapters holding them see the new data. The
     * grouped map must hold a non-null list for keys 0 and 1, because addAll(null) throws.
     */
    public void updateWithData(List<Offer> items) {

        // Group the offers by tab
        Map<Integer, List<Offer>> itemsMap = ShopTabUtils.groupOffersByType(items);
        
        // Remove old data and put in the new data.
        for (int i = 0; i < mItems.keySet().size(); i++) {
            List<Offer> packages = mItems.get(i);
            packages.clear();
            packages.addAll(itemsMap.get(i));
        }
        notifyAdapters();
    }

    @Override
    public void destroyItem(ViewGroup collection, int position, Object view) {
        collection.removeView((View) view);
        mAdapters.remove(position);//remove from holder, so the adapter can be destroyed
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the view itself as the page key.
        return view == object;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return ShopTabUtils.getShopTabTitleByPosition(position, mContext);
    }

    public void notifyAdapters() {
        Collection<RecyclerView.Adapter> adapters = mAdapters.values();
        for (RecyclerView.Adapter adapter : adapters) {
            // A page created later needs no notify, because it reads the already refilled shared
            // list.
            adapter.notifyDataSetChanged();
        }
    }
}
