/*
 * Hosts the guide fragment in a single container and relays to it: the fragment asks this activity
 * whether automatic time is off, and refreshUI calls are forwarded to whatever fragment the
 * container holds.
 */
package com.symerex.client.connect.mobile.epg;

import android.os.Bundle;

import com.symerex.client.connect.core.ui.alert.ErrorAlert;
import com.symerex.client.connect.mobile.BaseMobileActivity;
import com.symerex.client.connect.mobile.R;

/**
 * The full guide screen (PathHelper.getFullGuide): hosts {@link FullGuideFragment} and answers its
 * automatic-time question with the app's check, which tells the user when it is off.
 */
public class FullGuideActivity extends BaseMobileActivity implements FullGuideFragment.Callbacks {

    public static final String TAG = FullGuideActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_full_guide);
        initActionBar();
        // After recreation the fragment manager restores the fragment itself, so adding it again
        // would put a second guide in the container.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.full_guide_container, new FullGuideFragment())
                    .commit();
        }
    }

    @Override
    public boolean isAutomaticTimeDisabled() {
        return checkIsAutomaticTimeDisabled();
    }

    @Override
    protected void refreshUI(String action) {
        FullGuideFragment fragment = (FullGuideFragment) getSupportFragmentManager()
                .findFragmentById(R.id.full_guide_container);
        // The container may still be empty, for example before the add transaction commits, so a
        // missing fragment is skipped.
        if (fragment != null) {
            fragment.refreshUI(action);
        }
    }

    @Override
    public String getScreenName() {
        return "Home/LiveEPG";
    }

    @Override
    protected ErrorAlert.DefaultErrorListener getOnErrorListener() {
        // Returns the stock listener with no override, unlike screens that finish when nothing was
        // loaded.
        return new ErrorAlert.DefaultErrorListener();
    }
}
