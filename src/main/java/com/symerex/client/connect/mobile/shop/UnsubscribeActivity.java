/*
 * Shows an unsubscribe confirmation screen and reports the user's choice to the calling activity
 * as a result. onCreate inflates the layout and fills the terms text and the checkbox label from
 * HTML string resources, with tappable links. It then wires the checkbox so that ticking it
 * enables the unsubscribe button. onOptionChosen takes the clicked view, sets RESULT_OK for the
 * unsubscribe button or RESULT_CANCELED for the cancel button, and closes the screen.
 */
package com.symerex.client.connect.mobile.shop;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.symerex.client.connect.core.flow.PathHelper;
import com.symerex.client.connect.core.ui.alert.ErrorAlert;
import com.symerex.client.connect.mobile.BaseMobileActivity;
import com.symerex.client.connect.mobile.R;

public class UnsubscribeActivity extends BaseMobileActivity {
	private Button mUnsubscribeButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_unsubscribe);
		initActionBar();
		
		mUnsubscribeButton = (Button)findViewById(R.id.unsubscribe_button);

		TextView termsText = (TextView)findViewById(R.id.unsubscribe_conditions);
		// The terms string resource gets PathHelper.getScheme() as its format argument before the
		// HTML is parsed. The LinkMovementMethod on the next line is what makes links in the
		// parsed text respond to taps.
		termsText.setText(Html.fromHtml(getString(R.string.unsubscribe_termsofservice, PathHelper.getScheme())));
		termsText.setMovementMethod(LinkMovementMethod.getInstance());

		CheckBox acceptTermsCheckBox = (CheckBox)findViewById(R.id.termsCheckBox);
		acceptTermsCheckBox.setText(Html.fromHtml(getString(R.string.unsubscribe_accept_terms)));
		// Without its own movement method, links inside the checkbox label would not be clickable.
		acceptTermsCheckBox.setMovementMethod(LinkMovementMethod.getInstance());

		acceptTermsCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				toggleUnsubscribeState(isChecked);
			}
		});
	}

	/**
	 * The button's enabled state follows the checkbox on every change. Before the first change,
	 * the button keeps whatever state the layout gives it.
	 */
	private void toggleUnsubscribeState(boolean isChecked) {
		mUnsubscribeButton.setEnabled(isChecked);
	}

	/**
	 * Both results carry an empty Intent. Any view id other than the two buttons is ignored, and
	 * the activity stays open.
	 */
	public void onOptionChosen(View view) {
		Intent returnIntent = new Intent();
		switch (view.getId()) {
			case R.id.unsubscribe_button:
				setResult(RESULT_OK, returnIntent);
				finish();
				break;
			case R.id.cancel_button:
				setResult(RESULT_CANCELED, returnIntent);
				finish();
				break;
            default:
                break;
		}
	}

	@Override
	protected void initActionBar() {
		super.initActionBar();
		ActionBar actionBar = getSupportActionBar();
		// getSupportActionBar can return null when the theme has no action bar, so the title and
		// icon are set only when one exists.
		if (actionBar != null) {
			actionBar.setTitle(getText(R.string.unsubscribe));
			actionBar.setIcon(R.drawable.ic_actionbar_home);
		}
	}

	@Override
	protected void refreshUI(String action) {
	}

	@Override
	protected ErrorAlert.DefaultErrorListener getOnErrorListener() {
		return null;
	}

    @Override
    public String getScreenName() {
        return "Shop/Unsubscribe Confirmation Page";
    }
}
