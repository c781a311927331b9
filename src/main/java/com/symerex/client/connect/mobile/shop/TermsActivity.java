/*
 * Activity that shows the terms of service as styled text from an HTML string resource, with the
 * action bar titled from the terms action sheet option. It has no data to refresh and uses the
 * default error listener.
 */
package com.symerex.client.connect.mobile.shop;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.Html;
import android.widget.TextView;

import com.symerex.client.connect.core.ui.alert.ErrorAlert;
import com.symerex.client.connect.mobile.BaseMobileActivity;
import com.symerex.client.connect.mobile.R;

/**
 * The Terms of Service (PathHelper.getTerms): opened from a pack's manage sheet and from the terms link
 * of the unsubscribe screen. Shows the terms text; back returns to the screen that opened it.
 */
public class TermsActivity extends BaseMobileActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_terms);
        initActionBar();

        TextView termsText = (TextView) findViewById(R.id.terms_text);
        // Html.fromHtml turns the markup in the string resource into styled text for the TextView.
        termsText.setText(Html.fromHtml(getString(R.string.terms_of_service_text)));
    }

    @Override
    protected void initActionBar() {
        // The base setup runs first so that the title set below is the one shown.
        super.initActionBar();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(getString(R.string.actionsheet_option_terms));
        }
    }

    @Override
    protected void refreshUI(String action) {
    }

    @Override
    protected ErrorAlert.DefaultErrorListener getOnErrorListener() {
        return new ErrorAlert.DefaultErrorListener();
    }

    @Override
    public String getScreenName() {
        return "Shop/Terms of Service";
    }
}
