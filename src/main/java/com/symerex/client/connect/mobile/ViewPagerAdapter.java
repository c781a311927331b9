/*
 * Supplies the tab titles and page count of a FragmentStatePagerAdapter whose pages come from
 * subclasses; the number of titles decides how many pages exist.
 */
package com.symerex.client.connect.mobile;

import android.content.Context;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Pager adapter of the home tabs: the tab titles are given here, the pages by the subclass.
 * Pages are removed when they leave the pager, so pages the subclass hands out anew replace the
 * old ones after notifyDataSetChanged.
 */
public abstract class ViewPagerAdapter extends FragmentStatePagerAdapter {

    protected final Context mContext;
    private final List<String> mTitles;

    public ViewPagerAdapter(Context context, FragmentManager fragmentManager, ArrayList<String> titles) {
        super(fragmentManager);
        mContext = context;
        // A null title list becomes an empty one, so getCount returns 0 and the pager shows no
        // pages.
        mTitles = titles != null ? titles : new ArrayList<String>();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Any position outside the list, such as -1, or 3 with three titles, gets an empty title
        // instead of an exception.
        return position >= 0 && position < mTitles.size() ? mTitles.get(position) : "";
    }

    @Override
    public int getCount() {
        return mTitles.size();
    }

    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }
}
