/*
 * Hosts the Featured tab: a vertical RecyclerView whose ModuleAdapter draws the shared mModules
 * list, filled from a FeaturedModularModel. A load starts through getData when the view is
 * created, on pull-to-refresh, or on a REFRESH_UI action. The model's listener then rebuilds
 * mModules from the loaded ModuleData, notifies the adapter, hides the spinner and ends the pull
 * indicator. Pending requests are cancelled when the tab is hidden or the fragment detaches, and
 * the list's scroll state travels through the saved-instance Bundle.
 */
package com.symerex.client.connect.mobile.tablet;

import android.os.Bundle;
import android.os.Parcelable;
import android.support.design.widget.AppBarLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.symerex.client.connect.core.AppManager;
import com.symerex.client.connect.core.datasources.SimpleDataSectionListener;
import com.symerex.client.connect.core.log.MobiLog;
import com.symerex.client.connect.core.ui.alert.ErrorAlert;
import com.symerex.client.connect.mobile.MainFragment;
import com.symerex.client.connect.mobile.R;
import com.symerex.client.connect.mobile.modules.FeaturedModularModel;
import com.symerex.client.connect.mobile.modules.ModularModel;
import com.symerex.client.connect.mobile.modules.Module;
import com.symerex.client.connect.mobile.modules.ModuleAdapter;
import com.symerex.client.connect.mobile.modules.ModuleData;
import com.symerex.client.connect.mobile.modules.ModuleTemplateFactory;

import java.util.ArrayList;
import java.util.List;

import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;
import uk.co.senab.actionbarpulltorefresh.library.Options;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

/**
 * Fragment displaying contents under the Featured tab.
 */
public class FeaturedFragment extends MainFragment implements OnRefreshListener {

    /**
     * Bundle key shared by onSaveInstanceState and onViewStateRestored for the layout manager's
     * state.
     */
    private static final String BUNDLE_RECYCLER_LAYOUT = "classname.recycler.layout";

    private ProgressBar mSpinner;

    private RecyclerView mRecyclerView;
    private ModuleAdapter mAdapter;
    /**
     * Owned by this fragment and handed to ModuleAdapter; the load callback clears and refills it
     * in place, then calls notifyDataSetChanged.
     */
    private List<Module> mModules;
    private ModularModel mModularModel;
    private PullToRefreshLayout mPullToRefreshLayout;

    private final MobiLog mLog = MobiLog.getLog();


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View root = inflater.inflate(R.layout.featured_fragment, container, false);
        mRecyclerView = (RecyclerView) root.findViewById(R.id.recycler_view);

        LinearLayoutManager verticalLayoutManager = new LinearLayoutManager(getContext());
        verticalLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mRecyclerView.setLayoutManager(verticalLayoutManager);

        mModules = new ArrayList<>();
        mAdapter = new ModuleAdapter(mModules, getActivity());

        mRecyclerView.setAdapter(mAdapter);

        mModularModel = new FeaturedModularModel(AppManager.getModels().getAggregator(),
                getContext(), new SimpleDataSectionListener() {
            @Override
            public void onAllSectionsLoaded(Throwable e) {
                // Rebuilds every module from scratch, pairing each ModuleData with a template
                // chosen by its module type; clearing first keeps a reload from duplicating rows.
                List<ModuleData> moduleList = mModularModel.getModules();
                mModules.clear();
                for (ModuleData moduleData : moduleList) {
                    mModules.add(new Module(moduleData, ModuleTemplateFactory.createModuleTemplate(
                            moduleData.getModuleType())));
                }

                mAdapter.notifyDataSetChanged();
                // The spinner and pull indicator are cleared whether or not e is null, and a
                // non-null Throwable is then also queued as an error alert.
                mSpinner.setVisibility(View.GONE);

                mPullToRefreshLayout.setRefreshComplete();
                if (e != null) {
                    new ErrorAlert.Builder(e)
                            .queue();
                }

            }
        });

        // mSpinner and mPullToRefreshLayout are assigned only after the listener above is created.
        // The callback reads both, which is why the first getData call waits until the end of this
        // method.
        mPullToRefreshLayout = (PullToRefreshLayout) root.findViewById(
                R.id.featured_fragment_refresh);

        ActionBarPullToRefresh.SetupWizard pullToRefreshWizard = ActionBarPullToRefresh.from(
                getActivity());

        // We need to replace the default RecyclerView handling with our own.
        if (mRecyclerView != null) {
            // If we're using a RecyclerView, we need to use a custom delegate
            pullToRefreshWizard.useViewDelegate(RecyclerView.class, new RecyclerScrollDelegate(
                    (AppBarLayout)(this.getActivity().findViewById(R.id.app_bar_layout)), mRecyclerView));
        }

        // This fragment receives onRefreshStarted when the user pulls down.
        pullToRefreshWizard.mOnRefreshListener = this;
        pullToRefreshWizard.mOptions = Options.create().scrollDistance$34827132()
                .mOptions;
        pullToRefreshWizard.setup(mPullToRefreshLayout);

        mSpinner = (ProgressBar) root.findViewById(R.id.featured_fragment_spinner);

        if (mModules.isEmpty()) {
            mSpinner.setVisibility(View.VISIBLE);
            getData();
        }

        return root;
    }

    /** Start loading the model unless a load is already pending */
    private void getData() {
        // While a load is in flight no second request is made, and that load's callback still ends
        // the pull indicator.
        if (!mModularModel.isPending()) {
            mModularModel.loadData();
        }
    }

    /**
     * Restores the RecyclerView's scroll state when the Activity is recreated.
     */
    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null && mRecyclerView != null) {
            Parcelable savedRecyclerLayoutState = savedInstanceState.getParcelable(BUNDLE_RECYCLER_LAYOUT);
            mRecyclerView.getLayoutManager().onRestoreInstanceState(savedRecyclerLayoutState);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mRecyclerView != null) {
            outState.putParcelable(BUNDLE_RECYCLER_LAYOUT, mRecyclerView.getLayoutManager().onSaveInstanceState());
        }
    }

    @Override
    public String getScreenName() {
        return "Home/Featured";
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // The null checks matter because this can be called before onCreateView has created the
        // model and layout. Hiding the tab cancels loads and stops a running pull indicator.
        if (!isVisibleToUser) {
            if (mModularModel != null) {
                mModularModel.cancelRequests();
            }
            if(mPullToRefreshLayout != null){
                if (mPullToRefreshLayout.isRefreshing()) mPullToRefreshLayout.setRefreshComplete();
            }
        }
        super.setUserVisibleHint(isVisibleToUser);
    }

    @Override
    public void onRefreshStarted(View view) {
        // Marks the load as started by the user; refreshUI clears the same flag for broadcast
        // reloads.
        mIsManualRefresh = true;
        getData();
    }

    @Override
    public void refreshUI(String action) {
        // A REFRESH_UI action reloads with the spinner shown, while a subscription change only
        // redraws the existing modules without reloading.
        if ("com.symerex.mobiconnect.REFRESH_UI".equals(action)) {
            mIsManualRefresh = false;
            mSpinner.setVisibility(View.VISIBLE);
            getData();
        } else if ("com.symerex.vending.SUBSCRIPTION_CHANGED".equals(action) && mAdapter != null){
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cancels outstanding model requests once the fragment leaves its activity.
        if (mModularModel != null) {
            mModularModel.cancelRequests();
        }
    }


}
