/*
 * Shows a search box in the action bar and, below it, a list that holds either the user's recent
 * keywords (when the query is empty) or server suggestions as the user types. init runs from
 * onActivityCreated, once the view exists, and builds the list, its adapter over mData, and the
 * reusable search request builder that the query callbacks depend on. getData sends empty text to
 * the preferences model and non-empty text to an Rx suggestion request on the io scheduler,
 * cancelling the previous request first. Both paths end on the main thread in loadSuggestionData,
 * which refills mData and shows or hides the clear-history button. Picking a row or submitting the
 * query hands the keyword to the host activity through Callbacks.
 */
package com.symerex.client.connect.mobile.search.suggestion;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.symerex.client.connect.core.AppManager;
import com.symerex.client.connect.core.util.AppUtils;
import com.symerex.client.connect.mobile.BaseMobileActivity;
import com.symerex.client.connect.mobile.MainFragment;
import com.symerex.client.connect.mobile.R;
import com.symerex.client.connect.mobile.search.SearchActivity;
import com.symerex.client.ondemand.SearchRequest;
import com.symerex.client.personalization.PrefsDataModel;
import com.symerex.client.personalization.PrefsListenerAdapter;
import com.symerex.client.util.MobiUtil;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

/**
 * Suggestion Screen to implement Predictive search
 */
public class SuggestionFragment extends MainFragment implements View.OnClickListener, AdapterView.OnItemClickListener,
        SearchView.OnQueryTextListener {

    /**
     * mArrayAdapter shows mData directly, so the list is changed in place and then
     * notifyDataSetChanged is called.
     */
    private ArrayAdapter<String> mArrayAdapter = null;
    private List<String> mData;
    private Button mClearHistoryBtn;
    /**
     * Main-looper handler used to move recent-keyword results onto the UI thread.
     */
    private Handler mHandler;
    private PrefsDataModel mPrefsModel;
    private SearchView mSearchView;
    /**
     * Built once with fixed media types; each non-empty query only overwrites its search string
     * before build is called.
     */
    private SearchRequest.Builder mSearchRequest;
    /**
     * The single suggestion request in flight; it is replaced on each keystroke and cancelled on
     * detach.
     */
    private Subscription mSuggestionsSubscription;
    private SuggestionFragment.Callbacks mActivityCallbacks;

    /**
     * The host activity must implement this, because onAttach casts the activity to it and would
     * throw ClassCastException otherwise.
     */
    public interface Callbacks {
        void onSuggestionSelected(String searchText);
    }

    /**
     * To know the current state of search (recently search or predictive search)
     */
    public static enum Type {
        /**
         * RECENT makes the clear-history button visible and SUGGESTION hides it.
         */
        RECENT, SUGGESTION;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivityCallbacks = (Callbacks) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Required so that onCreateOptionsMenu is called and the search view gets built.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.cell_search_suggestion, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        init();

        // The host must also be a SearchActivity, or this cast fails.
        SearchActivity searchActivity = (SearchActivity) getActivity();
        searchActivity.logScreenEvent();
    }

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public SuggestionFragment() {
    }

    private void init() {
        BaseMobileActivity activity = (BaseMobileActivity) getActivity();
        View view = getView();
        // Returning early leaves the list, adapter and builder null, and later getData calls
        // depend on them.
        if (view == null || activity == null) {
            return;
        }

        ActionBar supportActionBar = activity.getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setTitle("");
        }

        ListView suggestionList = (ListView) view.findViewById(R.id.suggestion_list);
        mClearHistoryBtn = (Button) view.findViewById(R.id.search_clear_history);
        mData = new ArrayList<String>();
        mHandler = new Handler(Looper.getMainLooper());
        mArrayAdapter = new ArrayAdapter<String>(getActivity(), R.layout.search_suggestions_list, android.R.id.text1,
                mData);
        suggestionList.setAdapter(mArrayAdapter);

        mClearHistoryBtn.setOnClickListener(this);
        suggestionList.setOnItemClickListener(this);

        mPrefsModel = AppManager.getModels().getPrefDataModel();
        // Suggestions are limited to the program, series and VOD media types, with range arguments
        // 0 and 10.
        mSearchRequest = new SearchRequest.Builder().ofType(SearchRequest.MediaType.PROGRAM)
                .ofType(SearchRequest.MediaType.SERIES).ofType(SearchRequest.MediaType.VOD).inRange(0, 10);

        // An empty string makes the list start with recent keywords.
        getData("");
    }

    public static SuggestionFragment newInstance() {
        return new SuggestionFragment();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The menu is cleared first so that only the search menu shows while this fragment is
        // active.
        menu.clear();
        inflater.inflate(R.menu.menu_search, menu);
        MenuItem item = menu.findItem(R.id.action_search);
        mSearchView = (SearchView) item.getActionView();
        mSearchView.setIconifiedByDefault(false);
        mSearchView.setOnQueryTextListener(this);
        mSearchView.setQueryHint(getString(R.string.search_title));
        // The maximum width is set to the usable screen width so the expanded search view can span
        // the bar.
        mSearchView.setMaxWidth(AppUtils.getAppUsableScreenSize().x);

        // Customize search icon to h/d grey from h/d white
        int searchImgId = getResources().getIdentifier("android:id/search_mag_icon", null, null);
        if (searchImgId != 0) {
            ImageView icon = (ImageView) mSearchView.findViewById(searchImgId);
            icon.setImageResource(R.drawable.ic_menu_search);
        }

        // Customize search view background to h/d grey from h/d white
        int searchPlateId = getResources().getIdentifier("android:id/search_plate", null, null);
        if (searchPlateId != 0) {
            View searchplate = (View) mSearchView.findViewById(searchPlateId);
            searchplate.setBackgroundResource(R.drawable.searchview_light_grey);
        }

        // Customize search text cursor
        int textViewID = getResources().getIdentifier("android:id/search_src_text", null, null);
        if (textViewID != 0) {
            AutoCompleteTextView searchTextView = (AutoCompleteTextView) mSearchView.findViewById(textViewID);
            try {
                Field mCursorDrawableRes;
                // Reflection writes 0 into TextView's private cursor drawable field. Any failure,
                // such as the field being absent on a platform version, is swallowed and the
                // default cursor stays.
                mCursorDrawableRes = TextView.class.getDeclaredField("mCursorDrawableRes");
                mCursorDrawableRes.setAccessible(true);
                mCursorDrawableRes.set(searchTextView, 0);
            } catch (Exception e) {

            }
        }
        mSearchView.requestFocus();
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        showKeywordDetails(query);
        // Returning false lets SearchView carry out its default submit action after the keyword
        // has been passed on.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Each keystroke triggers getData; clearing the text brings back the recent list.
        getData(newText);
        return false;
    }

    @Override
    public String getScreenName() {
        return "Search/Keyword";
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Reads the same list the adapter displays, so the position matches the tapped row.
        String selectedText = mData.get(position);
        showKeywordDetails(selectedText);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.search_clear_history:
            // The recent list is reloaded only when the model reports that the keywords were
            // actually cleared.
            mPrefsModel.clearRecentlySearchedKeyword(new PrefsListenerAdapter() {
                @Override
                public void onSearchKeywordCleared(boolean isCleared) {
                    if (isCleared) {
                        getData("");
                    }
                }
            });
            break;

        default:
            break;
        }
    }

    /**
     * Update the host activity with the selected keyword value to search.
     *
     * @param title The search keyword selected by the user.
     */
    private void showKeywordDetails(String title) {
        // Focus is taken off the search field before the keyword is handed to the activity.
        mSearchView.clearFocus();
        mActivityCallbacks.onSuggestionSelected(title);
    }

    /**
     * @param searchText can be null
     * 
     *                   Displays the recently searched list from the preferences model when the search text is
     *                   empty, otherwise requests predictive search suggestions and updates the list in UI.
     */
    private void getData(final String searchText) {
        // Null or invalid text takes the recent-keywords path below.
        if (MobiUtil.isValid(searchText)) {
            mSearchRequest.withSearchString(searchText);
            // Cancelling the previous request stops an older keystroke's response from overwriting
            // newer results.
            if (mSuggestionsSubscription != null) {
                mSuggestionsSubscription.unsubscribe();
            }
            mSuggestionsSubscription = AppManager.getModels().getOnDemand()
                    .getSearchSuggestions(mSearchRequest.build()).subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<List<String>>() {
                        @Override
                        public void call(List<String> searchSuggestions) {
                            // The result is ignored if the query was emptied in the meantime. For
                            // example, after typing "ab" and deleting it, the recent list stays
                            // and the late reply for "ab" is dropped.
                            if (MobiUtil.isValid(mSearchView.getQuery())) {
                                loadSuggestionData(searchSuggestions, Type.SUGGESTION);
                            }
                        }
                    }, new Action1<Throwable>() {
                        @Override
                        public void call(Throwable t) {
                            if (MobiUtil.isValid(mSearchView.getQuery())) {
                                // On error, null is passed, which empties the list and hides the
                                // button.
                                loadSuggestionData(null, Type.SUGGESTION);
                            }
                        }
                    });

        } else {
            mPrefsModel.getRecentlySearchedKeywords(new PrefsListenerAdapter() {
                @Override
                public void onSearchKeywordQuerySuccess(final List<String> keywordList) {
                    // Posted through the main-looper handler so that mData and the adapter are
                    // changed on the UI thread, whatever thread the model calls back on.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            loadSuggestionData(keywordList, Type.RECENT);
                        }
                    });
                }
            });
        }
    }

    @Override
    public void onDetach() {
        // Unsubscribing keeps a late suggestion reply from touching views after the fragment has
        // left its activity.
        if(mSuggestionsSubscription != null) {
            mSuggestionsSubscription.unsubscribe();
        }
        super.onDetach();
    }

    /**
     * @param searchList
     * @param type
     *
     *               Method to update the data on the UI according to the type
     */
    private void loadSuggestionData(List<String> searchList, Type type) {

        // A null or empty list clears the rows and hides the button, whatever the type.
        if (MobiUtil.isEmpty(searchList)) {
            mData.clear();
            mArrayAdapter.notifyDataSetChanged();
            mClearHistoryBtn.setVisibility(View.GONE);
        } else {
            mData.clear();
            mData.addAll(searchList);
            mArrayAdapter.notifyDataSetChanged();

            // Only recent keywords can be cleared, so the button shows just for RECENT.
            switch (type) {
            case RECENT:
                mClearHistoryBtn.setVisibility(View.VISIBLE);
                break;

            case SUGGESTION:
                mClearHistoryBtn.setVisibility(View.GONE);
                break;

            default:
                break;
            }
        }
    }

    @Override
    public void refreshUI(String refreshTag) {
    }
}
