/*
 * Hosts the search screens in one container. A suggestion fragment is shown first, and picking a
 * suggestion replaces it with a result fragment for that keyword. That step is added to the back
 * stack, so back returns to the suggestions. Back presses pop this stack first; once it is empty
 * the activity finishes, first going to the featured path when it was opened by deep link. The
 * screen name reported for logging comes from whichever of the two fragments is currently added.
 */
package com.symerex.client.connect.mobile.search;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;

import com.symerex.client.connect.core.flow.Flow;
import com.symerex.client.connect.core.flow.PathHelper;
import com.symerex.client.connect.core.ui.alert.ErrorAlert;
import com.symerex.client.connect.mobile.BaseMobileActivity;
import com.symerex.client.connect.mobile.R;
import com.symerex.client.connect.mobile.search.result.SearchResultFragment;
import com.symerex.client.connect.mobile.search.suggestion.SuggestionFragment;

public class SearchActivity extends BaseMobileActivity implements SuggestionFragment.Callbacks{

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);

        mHasBottomContainer = true;

        initActionBar();

        // On recreation the fragment manager restores the current fragment, so loading the
        // suggestions again would replace it and lose the restored screen.
        if(savedInstanceState == null){
            loadSuggestionFragment();
        }
    }

    @Override
    protected void initActionBar() {
        super.initActionBar();

        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null){
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayShowHomeEnabled(false);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // A new intent always shows the suggestions again. This replace is not added to the back
        // stack, and entries already on it stay.
        loadSuggestionFragment();
    }

    @Override
    public void onSuggestionSelected(String keyword) {
        Bundle args = new Bundle();
        // The result fragment reads the keyword back under this exact key.
        args.putString("com.symerex.client.connect.core.SELECTED_KEYWORD", keyword);
        Fragment fragment = SearchResultFragment.newInstance(args);
        // The tags used here are the ones getScreenName looks up, and the back stack entry lets a
        // back press return to the suggestions.
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.search_container, fragment, "search_result_fragment")
                .addToBackStack("suggestion_fragment")
                .commit();
    }

    @Override
    protected ErrorAlert.DefaultErrorListener getOnErrorListener() {
        return null;
    }

    @Override
    protected void refreshUI(String sessionToken) {
        // stub implementation
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            // The action bar home button behaves like a back press.
            case android.R.id.home:
                onBackPressed();
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    public void loadSuggestionFragment(){
        Fragment fragment = SuggestionFragment.newInstance();
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.search_container, fragment, "suggestion_fragment")
                .commit();
    }

    public void logScreenEvent(){
        logScreenView();
    }

    @Override
    public String getScreenName(){
        SuggestionFragment suggestionFragment = (SuggestionFragment) getSupportFragmentManager().findFragmentByTag("suggestion_fragment");
        SearchResultFragment searchResultFragment = (SearchResultFragment) getSupportFragmentManager().findFragmentByTag("search_result_fragment");
        // isAdded is checked because a fragment replaced but kept on the back stack is still found
        // by its tag.
        if(suggestionFragment != null && suggestionFragment.isAdded()){
            return suggestionFragment.getScreenName();
        }
        else if(searchResultFragment != null && searchResultFragment.isAdded()){
            return searchResultFragment.getScreenName();
        }
        // Returns an empty name when neither fragment is added.
        return "";
    }

    @Override
    public void onBackPressed() {

        if (getSupportFragmentManager().getBackStackEntryCount() != 0){
            getSupportFragmentManager().popBackStack();
        }
        else {
            // A deep-linked search has no earlier screen of the app, so the featured path is
            // opened before this activity finishes.
            if (mIsDeepLink) {
                Flow.goTo(this, PathHelper.getFeatured());
            }
            super.onBackPressed();
        }
    }
}
