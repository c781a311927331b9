/*
 * Loads the filter categories, the category lists of each tab and the genre display names when
 * init runs. It keeps each tab's chosen subcategory per category both in memory and in one JSON
 * preference. Those choices become filter-bar text, filters on search requests and selection
 * dialogs. init prefers the client configuration, falls back to the bundled asset, then reloads
 * the saved choices and sends a local broadcast. Every access to the shared maps holds the
 * instance lock, while dialogs and the broadcast run outside it.
 */
package com.symerex.client.connect.core.util;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;

import com.symerex.client.connect.core.AppManager;
import com.symerex.client.connect.core.BaseActivity;
import com.symerex.client.connect.core.Constants;
import com.symerex.client.connect.core.R;
import com.symerex.client.connect.core.filters.FilterCategory;
import com.symerex.client.connect.core.filters.FilterSubcategory;
import com.symerex.client.connect.core.filters.FilterType;
import com.symerex.client.connect.core.log.MobiLog;
import com.symerex.client.ondemand.SearchRequest;
import com.symerex.client.util.MobiUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Content filters of the browse tabs. The filter metadata comes from the client configuration's
 * filter_metadata object, or else from the app asset filtermetadata.json:
 * <pre>
 * {"categories": [{"id": "genre", "name": "Genre", "type": "genre", "filter_key": "genre_list",
 *                  "subcategories": [{"id": "all", "name": "All"},
 *                                    {"id": "comedy", "name": "Comedy", "value": "Comedy"}]}],
 *  "tabs": {"MoviesFragment": ["genre"]},
 *  "genre_display_names": {"comedy": "Comedy"}}
 * </pre>
 * "tabs" limits the categories a tab offers (all categories when the tab is not listed);
 * "genre_display_names" maps server genre names to the names shown.
 * <p/>
 * The choices made on each tab (keyed by the tab's tag) are kept in preferences.
 */
public class FilterManager {

    public static final String TAG = FilterManager.class.getSimpleName();
    /**
     * The local broadcast action is sent at the end of every init, even when no metadata was
     * found.
     */
    public static final String UNIVERSAL_FILTERS_RECEIVED = "com.symerex.mobiconnect.UNIVERSAL_FILTERS_RECEIVED";

    private static FilterManager sInstance;

    private final List<FilterCategory> mCategories = new ArrayList<>();
    private final Map<String, List<String>> mTabCategories = new LinkedHashMap<>();
    private final Map<String, String> mGenreDisplayNames = new LinkedHashMap<>();
    /** tab tag -> (category id -> subcategory id) */
    private final Map<String, Map<String, String>> mSettings = new LinkedHashMap<>();
    /**
     * Set by init even when metadata is missing, and never cleared afterwards.
     */
    private boolean mInited;

    public static synchronized FilterManager getInstance() {
        if (sInstance == null) {
            sInstance = new FilterManager();
        }
        return sInstance;
    }

    private FilterManager() {
    }

    public synchronized boolean isInited() {
        return mInited;
    }

    /**
     * Loads the filter metadata and the saved choices, then tells the screens
     * (UNIVERSAL_FILTERS_RECEIVED).
     */
    public void init() {
        Context context = AppManager.getContext();
        // The configuration and the asset are read before the lock is taken, so other callers are
        // not kept waiting on I/O.
        JSONObject metadata = ClientConfigManager.getInstance().getJSONObject(Constants.CONFIG_FILTER_KEY);
        if (metadata == null) {
            metadata = readAsset(context, Constants.DEFAULT_FILTER_FILE);
        }
        synchronized (this) {
            mCategories.clear();
            mTabCategories.clear();
            mGenreDisplayNames.clear();
            // Without metadata the lists stay empty, so getCategories returns nothing and
            // showFilterDialog does not open.
            if (metadata != null) {
                parseMetadata(metadata);
            }
            loadSettings(context);
            mInited = true;
        }
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(UNIVERSAL_FILTERS_RECEIVED));
    }

    private void parseMetadata(JSONObject metadata) {
        JSONArray categories = metadata.optJSONArray("categories");
        if (categories != null) {
            for (int i = 0; i < categories.length(); i++) {
                JSONObject category = categories.optJSONObject(i);
                if (category != null) {
                    mCategories.add(new FilterCategory(category));
                }
            }
        }
        JSONObject tabs = metadata.optJSONObject("tabs");
        if (tabs != null) {
            Iterator<String> keys = tabs.keys();
            while (keys.hasNext()) {
                String tab = keys.next();
                JSONArray ids = tabs.optJSONArray(tab);
                List<String> list = new ArrayList<>();
                // A tab whose value is not an array gets an empty list, which offers no categories
                // at all; a tab that is not listed offers every category.
                for (int i = 0; ids != null && i < ids.length(); i++) {
                    list.add(ids.optString(i));
                }
                mTabCategories.put(tab, list);
            }
        }
        JSONObject genres = metadata.optJSONObject("genre_display_names");
        if (genres != null) {
            Iterator<String> keys = genres.keys();
            while (keys.hasNext()) {
                String genre = keys.next();
                // Keys are lowercased in the US locale to match the lookup in getDisplayGenres;
                // the key itself is used only when there is no value for it.
                mGenreDisplayNames.put(genre.toLowerCase(Locale.US), genres.optString(genre, genre));
            }
        }
    }

    private static JSONObject readAsset(Context context, String name) {
        try {
            // Any I/O or JSON error, a missing asset among them, yields null, which init treats as
            // no metadata.
            InputStream in = context.getAssets().open(name);
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
                // All bytes are read before decoding as UTF-8, so multi-byte characters split
                // across reads of the buffer stay intact.
                return new JSONObject(out.toString("UTF-8"));
            } finally {
                in.close();
            }
        } catch (IOException | JSONException e) {
            MobiLog.getLog().i(TAG, "No filter metadata asset {}", name);
            return null;
        }
    }

    private SharedPreferences getPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    private void loadSettings(Context context) {
        // Cleared first so that choices from an earlier init never survive a reload.
        mSettings.clear();
        String stored = getPreferences(context).getString(Constants.UNIVERSAL_FILTER_SETTINGS, null);
        if (stored == null) {
            return;
        }
        try {
            JSONObject json = new JSONObject(stored);
            Iterator<String> tabs = json.keys();
            while (tabs.hasNext()) {
                String tab = tabs.next();
                // A tab entry that is not an object is kept as an empty choice map.
                JSONObject choices = json.optJSONObject(tab);
                Map<String, String> map = new LinkedHashMap<>();
                Iterator<String> categories = choices != null ? choices.keys() : null;
                while (categories != null && categories.hasNext()) {
                    String category = categories.next();
                    map.put(category, choices.optString(category));
                }
                mSettings.put(tab, map);
            }
        } catch (JSONException e) {
            // Only parsing the stored text can throw here, so text that is not valid JSON leaves
            // every tab without choices.
            MobiLog.getLog().w(TAG, "Saved filter choices unreadable");
        }
    }

    /**
     * Writes every tab on each change; callers hold the lock, and apply() writes the preference in
     * the background.
     */
    private void saveSettings() {
        JSONObject json = new JSONObject();
        try {
            for (Map.Entry<String, Map<String, String>> tab : mSettings.entrySet()) {
                // Each tab becomes an object mapping category id to subcategory id, the shape
                // loadSettings reads back.
                json.put(tab.getKey(), new JSONObject(tab.getValue()));
            }
        } catch (JSONException e) {
            return;
        }
        getPreferences(AppManager.getContext()).edit()
                .putString(Constants.UNIVERSAL_FILTER_SETTINGS, json.toString()).apply();
    }

    /** @return the categories offered on a tab */
    public synchronized List<FilterCategory> getCategories(String tag) {
        List<String> ids = mTabCategories.get(tag);
        if (ids == null) {
            // A tab not named in the metadata offers every category; a new list is returned, so
            // callers cannot change mCategories.
            return new ArrayList<>(mCategories);
        }
        List<FilterCategory> result = new ArrayList<>();
        for (FilterCategory category : mCategories) {
            // The result follows the order of mCategories, not the order of the tab's id list.
            if (ids.contains(category.getId())) {
                result.add(category);
            }
        }
        return result;
    }

    /** @return the chosen (not "all") subcategories of a tab, in category order */
    public synchronized List<FilterSubcategory> getSelectedFilters(String tag) {
        List<FilterSubcategory> result = new ArrayList<>();
        Map<String, String> choices = mSettings.get(tag);
        if (choices == null) {
            return result;
        }
        for (FilterCategory category : getCategories(tag)) {
            // Only categories the tab offers count, so a saved choice for a category the tab no
            // longer lists is ignored. Null results and the all choice are skipped, so a category
            // left at all adds nothing.
            FilterSubcategory subcategory = category.getSubcategory(choices.get(category.getId()));
            if (subcategory != null && !FilterType.ALL.getValue().equals(subcategory.getId())) {
                result.add(subcategory);
            }
        }
        return result;
    }

    public boolean hasFilterSettings(String tag) {
        return !getSelectedFilters(tag).isEmpty();
    }

    /** @return the filter bar text: the chosen filters, or "All" */
    public String getTabText(String tag) {
        // Example: choices Comedy and Kids give "Comedy, Kids"; with no choices the text is the
        // filter_all string.
        List<FilterSubcategory> selected = getSelectedFilters(tag);
        if (selected.isEmpty()) {
            return AppManager.getContext().getString(R.string.filter_all);
        }
        List<String> names = new ArrayList<>();
        for (FilterSubcategory subcategory : selected) {
            names.add(subcategory.getName());
        }
        return MobiUtil.listToString(names, ", ");
    }

    public synchronized void setFilter(String tag, FilterSubcategory subcategory) {
        Map<String, String> choices = mSettings.get(tag);
        if (choices == null) {
            choices = new LinkedHashMap<>();
            mSettings.put(tag, choices);
        }
        // One choice per category: a new choice replaces the old one. Choosing all is stored too,
        // but it is skipped when the choices are read.
        choices.put(subcategory.getCategory().getId(), subcategory.getId());
        saveSettings();
    }

    public synchronized void clearFilterSettings(String tag) {
        // Preferences are written only when the tab had choices.
        if (mSettings.remove(tag) != null) {
            saveSettings();
        }
    }

    /** Adds the tab's chosen filters to a content search. */
    public void applyFilterSettings(String tag, SearchRequest.Builder builder) {
        for (FilterSubcategory subcategory : getSelectedFilters(tag)) {
            // Choices without a value, such as "All" in the asset example, add no filter.
            if (subcategory.getValue() != null) {
                builder.applyingFilter(subcategory.getCategory().getFilterKey(), subcategory.getValue());
            }
        }
    }

    /**
     * @return the genres as they are shown (display names, without empty entries and duplicates);
     * an empty list for null
     */
    public synchronized List<String> getDisplayGenres(List<String> genres) {
        // The set keeps the order of first occurrence and drops duplicates after mapping. For
        // example, with "comedy" mapped to "Comedy", the inputs "comedy" and "Comedy " give a
        // single "Comedy".
        Set<String> result = new LinkedHashSet<>();
        if (genres != null) {
            for (String genre : genres) {
                if (MobiUtil.isValid(genre)) {
                    String display = mGenreDisplayNames.get(genre.trim().toLowerCase(Locale.US));
                    result.add(display != null ? display : genre.trim());
                }
            }
        }
        return new ArrayList<>(result);
    }

    /**
     * Lets the user pick the tab's filters: first the category (when there are several), then one of
     * its choices. onApplied runs after a choice was made.
     */
    public void showFilterDialog(final String tag, final Runnable onApplied) {
        // Nothing opens without a current activity, or when the tab has no categories.
        final Activity activity = BaseActivity.getCurrentActivity();
        final List<FilterCategory> categories = getCategories(tag);
        if (activity == null || categories.isEmpty()) {
            return;
        }
        if (categories.size() == 1) {
            // With only one category the category list is skipped and its choices open at once.
            showSubcategoryDialog(activity, tag, categories.get(0), onApplied);
            return;
        }
        String[] names = new String[categories.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = categories.get(i).getName();
        }
        new AlertDialog.Builder(activity)
                .setTitle(R.string.filter_dialog_title)
                .setItems(names, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which indexes the list captured when the dialog opened, so it stays
                        // matched to the names shown even if init reloads the categories
                        // meanwhile.
                        showSubcategoryDialog(activity, tag, categories.get(which), onApplied);
                    }
                })
                .setNegativeButton(R.string.filter_dialog_cancel, null)
                .show();
    }

    private void showSubcategoryDialog(Activity activity, final String tag, FilterCategory category,
                                       final Runnable onApplied) {
        final List<FilterSubcategory> subcategories = category.getSubcategories();
        String[] names = new String[subcategories.size()];
        int checked = -1;
        Map<String, String> choices;
        synchronized (this) {
            choices = mSettings.get(tag);
        }
        // With no saved choices for the tab, the all entry is preselected. When the tab has
        // choices but none for this category, chosen is null and no item is checked (-1).
        String chosen = choices != null ? choices.get(category.getId()) : FilterType.ALL.getValue();
        for (int i = 0; i < names.length; i++) {
            names[i] = subcategories.get(i).getName();
            if (subcategories.get(i).getId().equals(chosen)) {
                checked = i;
            }
        }
        new AlertDialog.Builder(activity)
                .setTitle(category.getName())
                .setSingleChoiceItems(names, checked, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The choice is saved and the dialog closed before onApplied runs, so the
                        // callback sees the new filters; single-choice items do not close the
                        // dialog by themselves.
                        setFilter(tag, subcategories.get(which));
                        dialog.dismiss();
                        if (onApplied != null) {
                            onApplied.run();
                        }
                    }
                })
                .setNegativeButton(R.string.filter_dialog_cancel, null)
                .show();
    }
}
