/*
 * Base view holder for module rows and items, and it doubles as the ModuleItemView that binders
 * read views from. The constructor looks up the module title and "see all" views once, and the
 * getters hand out those cached references.
 */
package com.symerex.client.connect.mobile.modules;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.symerex.client.connect.mobile.R;

/**
 * This is the base class for representing a view holder for a ModuleItemTemplate. The
 * {@link ModuleItemView} accessors return null here; sub-classes override the ones they
 * support to properly bind the data.
 */
public class ModuleVH extends RecyclerView.ViewHolder implements ModuleItemView {
    /**
     * Public and identical to itemView, and it is returned by getRootView for adapters that attach
     * it themselves.
     */
    public View mRoot;
    protected TextView mTitleView;
    protected View mSeeAll;

    public ModuleVH(View root) {
        super(root);
        mRoot = root;
        // findViewById yields null when the layout has no view with this id, so item layouts that
        // lack a title leave this null and callers must check it.
        mTitleView = (TextView) root.findViewById(R.id.module_title);
        // Null for layouts without a "see all" control.
        mSeeAll = root.findViewById(R.id.module_see_all);
    }

    @Override
    public View getRootView() {
        return mRoot;
    }


    public TextView getTitleView() {
        return mTitleView;
    }

    public View getSeeAllView() {
        return mSeeAll;
    }

    @Override
    public ImageView getImageView() {
        return null;
    }

    @Override
    public ImageView getPlayLockIcon() {
        return null;
    }

    @Override
    public ImageView getLogoView() {
        return null;
    }

    @Override
    public TextView getTagView() {
        return null;
    }

    @Override
    public View getDetailsNavigationView() {
        return null;
    }

    @Override
    public View getPlaybackNavigationView() {
        return null;
    }

    @Override
    public TextView getPrimary() {
        return null;
    }

    @Override
    public TextView getSecondary() {
        return null;
    }

    @Override
    public TextView getTertiary() {
        return null;
    }
}
