package com.symerex.client.connect.mobile.epg;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.symerex.client.connect.core.epg.EpgData;
import com.symerex.client.connect.core.epg.EpgEvents;
import com.symerex.client.connect.core.epg.view.EpgView;
import com.symerex.client.connect.core.log.MobiLog;
import com.symerex.client.connect.core.ui.alert.ErrorAlert;
import com.symerex.client.connect.core.ui.alert.ErrorType;
import com.symerex.client.connect.core.util.BusProvider;
import com.symerex.client.connect.core.util.NetworkManager;
import com.symerex.client.connect.mobile.MainFragment;
import com.symerex.client.connect.mobile.R;
import com.squareup.otto.Subscribe;

/**
 * Full Guide fragment for mobile version. Hosts the full guide component in this case.
 */
public class FullGuideFragment extends MainFragment {

    public static final String TAG = FullGuideFragment.class.getSimpleName();

    /**
     * EPG View that this Fragment hosts
     */
    private EpgView mEpgView;

    private View mView;

    private Callbacks mActivityCallbacks;

    /**
     * Flag indicating whether an error occured during fetching epg channels or programs data
     */
    private boolean mIsErrorOccured;

    public interface Callbacks {
        boolean isAutomaticTimeDisabled();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The host activity must implement Callbacks, or this cast throws ClassCastException.
        mActivityCallbacks = (Callbacks) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // inflate the view only if we haven't done so
        if (mView == null) {
            // Inflated once and reused on later onCreateView calls, so the EPG view keeps its
            // state across view recreation.
            mView = inflater.inflate(R.layout.fragment_full_guide, container, false);

            // Find the EPG view.
            mEpgView = (EpgView) mView.findViewById(R.id.epg_view);

            /* Enabling guide view depending on user is visible or not */
            mEpgView.setEnabled(getUserVisibleHint());

            MobiLog.getLog().i(TAG, "Inflated fragment");
        }

        return mView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // The inflated view is kept and returned again by onCreateView, so it must be detached
        // from its old parent here. Otherwise adding it to a new container would fail, since a
        // view can have only one parent.
        if (mView != null) {
            ViewGroup parentViewGroup = (ViewGroup) mView.getParent();
            if (parentViewGroup != null) {
                parentViewGroup.removeView(mView);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        MobiLog.getLog().i(TAG, "onStart()");


        // Register the fragment with the event bus
        BusProvider.getInstance().register(this);

        // Register the EPG data with the event bus
        EpgData.getInstance().registerWithBus();

        mEpgView.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (mActivityCallbacks.isAutomaticTimeDisabled()) {
            // refresh layout before calling onResume() on the EPG View
            mEpgView.refreshLayout();
        }

        mEpgView.onResume();
    }

    @Override
    public void onStop() {
        MobiLog.getLog().i(TAG, "onStop()");

        // Stopped in the reverse order of onStart: the view first, then the bus registrations.
        mEpgView.onStop();

        // Unregister fragment from receiving events
        BusProvider.getInstance().unregister(this);
        EpgData.getInstance().unRegisterWithBus();

        super.onStop();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // This can be called before onCreateView, when the EPG view does not exist yet.
        // onCreateView then applies the stored hint.
        if (mEpgView != null) {
            mEpgView.setEnabled(isVisibleToUser);
        }

        // Missing data takes precedence. A pending error flag stays set and is retried on a later
        // visible call once data exists.
        if (isVisibleToUser && mEpgView != null && !mEpgView.hasData()) {
            mEpgView.setInitialLoad(true);
            mEpgView.refreshLayout();
        } else if (isVisibleToUser && mEpgView != null && mIsErrorOccured) {
            // Cleared before the refresh so that only a new failure event sets it again.
            mIsErrorOccured = false;
            refreshData();
        }
    }

    @Override
    public String getScreenName() {
        return "Home/LiveEPG";
    }

    /***
     * @param event - Receives the event after the channel data is parsed and indexed
     */
    @Subscribe
    public void onChannelDataParsedAndIndexed(final EpgEvents.ChannelDataParsedAndIndexedEvent event) {

        if (mEpgView != null) {
            mEpgView.onChannelDataParsedAndIndexed(event);
        }
    }

    /**
     * @param event receives the event when Channel Data request fails
     */
    @Subscribe
    public void onChannelDataRequestFailed(final EpgEvents.ChannelDataRequestFailedEvent event) {
        if (isVisible() && mEpgView != null) {
            mEpgView.onChannelDataRequestFailed(event);
        }

        /* Error occurred. Make a note of the error */
        mIsErrorOccured = true;
    }

    /**
     * @param event receives the event when EPG Data request fails
     */
    @Subscribe
    public void onProgramDataRequestFailed(final EpgEvents.ProgramDataRequestFailedEvent event) {
        MobiLog.getLog().d(TAG, "onProgramDataRequestFailed received.");

        if (isVisible()) {
            // No connection means a network error; otherwise the failure is reported as a server
            // error.
            if (!NetworkManager.isConnected()) {
                new ErrorAlert.Builder(ErrorType.NETWORK_ERROR).queue();
            } else {
                new ErrorAlert.Builder(ErrorType.SERVER_ERROR).queue();
            }
        }

        /* Error occurred. Make a note of the error */
        mIsErrorOccured = true;
    }


    public void refreshData() {
        if (mEpgView != null) {
            mEpgView.resetData();
        }
    }

    @Override
    public void refreshUI(String data) {
        if (mEpgView != null){
        	mEpgView.refreshData();
        }
    }
}
