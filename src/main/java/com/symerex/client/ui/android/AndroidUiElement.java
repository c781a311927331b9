/*
 * Wraps one Android View, held weakly, and connects it to a Lua-driven UI layer in two directions.
 * Integer property codes passed to setProperty and getProperty become widget operations, picked by
 * the view's runtime type. Widget events (clicks, checks, dates, editor actions, slider drags,
 * ratings, tab changes, flings, web page loads) go either to Lua callbacks through sys.dispatcher
 * or, when no callback is set, to a UiDelegate. Every non-null value given to setProperty is kept
 * in a table, so restore can reattach listeners and replay those values onto a new view. Views
 * implementing UiCustomView get the first chance at most properties, and their events come back
 * through CustomViewDelegate.
 */
package com.symerex.client.ui.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Checkable;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RatingBar;
import android.widget.SeekBar;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.TwoLineListItem;
import android.widget.ViewFlipper;

import com.symerex.client.ui.UiCustomView;
import com.symerex.client.ui.UiElement;

import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

import unnamed.AppSystem;
import unnamed.Callback;
import org.json.JSONObject;
import org.luaj.vm2.LuaFunction;
import org.luaj.vm2.LuaValue;
import com.symerex.client.sys.Media.Playback;
import unnamed.Row;
import unnamed.TabEntry;
import unnamed.TabSet;
import unnamed.UiAttributes;

/**
 * One instance implements many widget listener interfaces so that it can register itself on
 * whatever widget it wraps. Which interface is actually installed depends on the view's runtime
 * type in setOnClickListener and setOnChangeListener.
 */
public class AndroidUiElement implements View.OnClickListener, CompoundButton.OnCheckedChangeListener,
        DatePicker.OnDateChangedListener, RatingBar.OnRatingBarChangeListener, SeekBar.OnSeekBarChangeListener,
        TextView.OnEditorActionListener, TimePicker.OnTimeChangedListener,
        RadioGroup.OnCheckedChangeListener, TabHost.OnTabChangeListener, UiElement {

    /**
     * Id given to the delegate constructor; getName hands it to Lua and toString prints it.
     */
    public String name;
    /**
     * Weak, so this element does not keep the view alive; getView returns null once the view is
     * collected or recycle clears it, until restore installs a new reference.
     */
    protected WeakReference view;
    /**
     * The four Callback fields hold Lua functions wrapped by registerCallback; when one is set,
     * the matching event goes to Lua instead of to the delegate.
     */
    protected Callback onClickListener;
    protected Callback onChangeListener;
    protected Callback onSwipeListener;
    protected Callback onLoadedListener;
    /**
     * Fallback receiver for events that have no Lua callback; the delegate constructor installs
     * listeners only when this is non-null.
     */
    protected UiDelegate delegate;
    protected Context context;
    protected AppSystem sys;
    /**
     * Created on first use by setCustomViewDelegate and reused afterwards, so callbacks set for
     * different codes collect in one object.
     */
    protected CustomViewDelegate customViewDelegate;
    /**
     * Maps an Integer property code to the last non-null value stored for it; restore replays
     * these entries, and Hashtable gives no fixed order for that replay.
     */
    protected Hashtable values = new Hashtable();
    /**
     * RadioButton ids in child order, so slot i is reported to Lua as position i + 1; it is null
     * for views that were never a RadioGroup.
     */
    protected int[] idMap;
    /**
     * Set while the app changes a checkable or radio state, so the listener does not report that
     * change back as a user change.
     */
    private boolean changedFromApp = false;

    static final boolean DEBUG = false;
    final static String TAG = "MobiLog";

    private boolean isPlaying = true;
    /**
     * Shift between app values and ProgressBar values: reads add it and writes subtract it, e.g.
     * offset 10 and an app maximum of 110 give a bar maximum of 100.
     */
    int offset = 0;
    /**
     * True only between onStartTrackingTouch and onStopTrackingTouch, so only changes made while
     * dragging are reported.
     */
    boolean notifyProgress = false;
    /**
     * Drawable the ImageView had at construction; setUrl shows it again before a new image is
     * fetched.
     */
    Drawable sourceDrawable;

    /**
     * Last animation built by setTransition; it stays null when the transition code matches no
     * case.
     */
    Animation animation;

    /**
     * Reads the radio ids and the initial drawable right away, so both exist before any property
     * is set; it installs no listeners itself.
     */
    public AndroidUiElement(Context context, AppSystem sys, View view) {
        this.context = context;
        this.sys = sys;
        this.view = new WeakReference(view);
        listChildren(view);
        saveSourceDrawable(view);
    }

    /**
     * With a delegate, click and change listeners go in at once so widget events reach the
     * delegate even if Lua never sets a callback.
     */
    public AndroidUiElement(Context context, AppSystem sys, View view, String id, UiDelegate aDelegate) {
        this(context, sys, view);
        delegate = aDelegate;
        name = id;
        if (delegate != null) {
            setOnClickListener();
            setOnChangeListener();
        }
    }

    /**
     * Linear search of idMap that gives -1 for an unknown id or an empty map; callers add 1, so
     * idMap {100, 200, 300} with id 200 gives 2, and an unknown id gives 0.
     */
    private int findChild(int id) {
        if (idMap == null || idMap.length == 0)
            return -1;

        for (int i = 0; i < idMap.length; i++) {
            if (id == idMap[i]) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Only RadioGroups build a map; for other views idMap keeps whatever it held before, which
     * matters when restore binds a different view.
     */
    private void listChildren(View view) {
        int j = 0;
        if (view instanceof RadioGroup) {
            RadioGroup radioGroup = (RadioGroup) view;
            int n = radioGroup.getChildCount();
            // Sized by all children, but j advances only for RadioButtons, so non-radio children
            // leave the trailing slots at 0 rather than gaps at the front.
            idMap = new int[n];

            for (int i = 0; i < n; i++) {

                View child = radioGroup.getChildAt(i);

                if (child instanceof RadioButton) {
                    RadioButton radioButton = (RadioButton) child;
                    idMap[j++] = radioButton.getId();
                }
            }
        }
    }

    /**
     * Only an ImageView has a drawable to keep; for other views sourceDrawable is left as it was.
     */
    private void saveSourceDrawable(View view) {
        if (view instanceof ImageView) {
            ImageView image = (ImageView) view;
            sourceDrawable = image.getDrawable();
        }
    }

    /**
     * Lua gets NIL, not an empty string, when the element was built without an id.
     */
    public LuaValue getName() {
        if (this.name != null) {
            return LuaValue.valueOf(this.name);
        } else {
            return LuaValue.NIL;
        }
    }

    /**
     * Returns a boxed value for handled codes and null when the code is unknown or the view is of
     * the wrong type.
     */
    @Override
    public Object getProperty(int property) {
        View v = getView();

        // A non-null answer from the custom view wins; null means the custom view did not handle
        // the code, and the generic cases below are tried.
        if(v instanceof UiCustomView) {
            Object customViewResult = ((UiCustomView)v).getProperty(property);
            if(customViewResult != null) {
                return customViewResult;
            }
        }


        switch (property) {
            // Code 2 is true only for VISIBLE; INVISIBLE and GONE both read as false.
            case 2: {
                return Boolean.valueOf(v.getVisibility() == View.VISIBLE);
            }
            // Code 20 reports a DatePicker's date as whole seconds since the epoch, the same form
            // onDateChanged sends to Lua.
            case 20: {
                if (v instanceof DatePicker) {
                    DatePicker datePick = (DatePicker) v;
                    int day = datePick.getDayOfMonth();
                    int month = datePick.getMonth();
                    int year = datePick.getYear();
                    // The Date constructor takes the year minus 1900 and a 0-based month, matching
                    // DatePicker's 0-based getMonth, and yields local midnight of that day.
                    Date date = new Date(year - 1900, month, day);
                    long lDate = date.getTime() / 1000L;
                    return lDate;
                }
                break;
            }

            // Code 24 gives the checked radio button's 1-based position, 0 when none is checked or
            // the id is not in idMap, and null when there is no map.
            case 24: {
                if (v instanceof RadioGroup) {
                    RadioGroup group = (RadioGroup) v;
                    int id = group.getCheckedRadioButtonId();

                    if (idMap != null) {
                        // With no button checked the group reports -1, findChild returns -1 for
                        // it, and idx + 1 gives 0.
                        int idx = findChild(id);
                        return (idx + 1);
                    }
                }

                break;
            }

            // Example for code 7: with offset 10 and a bar maximum of 100, Lua reads 110.
            case 7: {
                if (v instanceof ProgressBar) {
                    // Should take offset in consideration
                    return ((ProgressBar) v).getMax() + this.offset;
                }
                break;
            }

            // Code 6 returns the stored offset itself, not a value read from the bar.
            case 6: {
                if (v instanceof ProgressBar) {
                    return offset;
                }
                break;
            }

            case 8: {
                if (v instanceof ProgressBar) {
                    // Should take offset in consideration
                    return ((ProgressBar) v).getProgress() + this.offset;
                }
                break;
            }

            case 5: {
                if (v instanceof Checkable) {
                    return Boolean.valueOf(((Checkable) v).isChecked());
                }
                break;
            }

            // Codes 1 and 3 both read the text, which comes back as the TextView's CharSequence,
            // not a copied String.
            case 1:
            case 3: {
                if (v instanceof TextView)
                    return ((TextView) v).getText();
                break;
            }
        }

        return null;
    }


    /**
     * May return null after the view is collected or after recycle; restore binds a view again.
     */
    public View getView() {
        return (View) this.view.get();
    }

    //----- Callbacks -------------------------------------------------------


    @Override
    public void onCheckedChanged(CompoundButton button, boolean checked) {

        // Storing the new state keeps the value table in step with user changes, so restore brings
        // back what the user last chose.
        if (!changedFromApp) {
            storeValue(5, checked);
            if (this.onChangeListener != null) {
                // A Lua callback takes precedence; the delegate is asked only when no callback is
                // set.
                sys.dispatcher.dispatch(this.onChangeListener, new LuaValue[]{LuaValue.valueOf(checked),}, 3L);

            } else if (delegate != null) {
                delegate.onCheckChange(this, checked);
            }

        } else {
            // An app-made change is swallowed here and the flag is cleared, so the next user
            // change is reported again.
            changedFromApp = false;
        }

    }

    /**
     * A radio change is reported through the click callback, not the change callback, as the
     * 1-based position of the checked button.
     */
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {

        if (!changedFromApp) {
            // Example: idMap {100, 200, 300} and checkedId 300 give 3; clearCheck gives -1, which
            // becomes 0.
            int idx = findChild(checkedId) + 1;
            storeValue(24, idx);
            if (this.onClickListener != null) {
                sys.dispatcher.dispatch(this.onClickListener, new LuaValue[]{LuaValue.valueOf(idx),}, 3L);
            } else if (delegate != null) {
                delegate.onRadioButtonClick(this, idx);
            }
        }

    }


    /**
     * The clicked view is not passed on; Lua gets no arguments and the delegate gets this element.
     */
    @Override
    public void onClick(View v) {
        if (this.onClickListener != null) {
            sys.dispatcher.dispatch(this.onClickListener, null, 3L);
        } else if (delegate != null) {
            delegate.onButtonClick(this);
        }
    }


    /**
     * Converts the picked date to seconds since the epoch at local midnight, the same form
     * getProperty(20) returns; it is not stored in the value table.
     */
    @Override
    public void onDateChanged(DatePicker picker, int year, int month, int day) {
        Date date = new Date(year - 1900, month, day);
        long lDate = date.getTime() / 1000L;

        if (this.onChangeListener != null) {
            sys.dispatcher.dispatch(this.onChangeListener, new LuaValue[]{LuaValue.valueOf(lDate)}, 3L);
        } else {
            if (delegate != null) {
                delegate.onDateChange(this, lDate);
            }
        }


    }


    /**
     * Any editor action reports the current text; the return value tells the framework whether the
     * action was consumed.
     */
    @Override
    public boolean onEditorAction(TextView view, int actionId, KeyEvent keyEvent) {
        String str = view.getText().toString();

        if (this.onChangeListener != null) {
            sys.dispatcher.dispatch(onChangeListener, new LuaValue[]{LuaValue.valueOf(str),}, 3L);
        } else if (delegate != null) {
            delegate.onTextChange(this, str);
        }

        //return true if the event has been handled
        boolean handled = false;
        // IME_NULL hides the soft keyboard and consumes the event; other actions return false, so
        // the framework's default handling still runs.
        if (actionId == EditorInfo.IME_NULL) {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getApplicationWindowToken(), 0);
            handled = true;
        }

        return handled;
    }

    /**
     * Turns bar positions into app values: with offset 10, bar maximum 100 and progress 25, Lua
     * gets value 35, min 10 and max 110.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        int min = offset;
        int max = offset + seekBar.getMax();
        int value = offset + progress;

        // Changes made by setProperty arrive with fromUser false and are not reported, and neither
        // are user changes outside a drag.
        if (fromUser && notifyProgress) {
            if (this.onChangeListener != null) {
                sys.dispatcher.dispatch(onChangeListener, new LuaValue[]{LuaValue.valueOf(value), LuaValue.valueOf(min), LuaValue.valueOf(max),}, 3L);
            } else if (delegate != null) {
                delegate.onSliderChange(this, min, max, value);
            }
        }
    }

    /**
     * Reports every rating change to Lua or the delegate, whether or not fromUser is set.
     */
    @Override
    public void onRatingChanged(RatingBar ratingBar, float rating,
                                boolean fromUser) {
        if (this.onChangeListener != null) {
            sys.dispatcher.dispatch(onChangeListener, new LuaValue[]{LuaValue.valueOf(rating)}, 3L);
        } else if (delegate != null) {
            delegate.onRatingChange(this, rating);
        }
    }

    /**
     * Called when the user starts dragging to indicate that the tracking of
     * touch has started.
     *
     * @param seekBar The SeekBar in which the touch gesture began
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        notifyProgress = true;
    }

    /**
     * Called when the user stops dragging to indicate that the tracking of
     * touch has finished.
     *
     * @param seekBar The SeekBar in which the touch gesture began
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        notifyProgress = false;
    }


    /**
     * Installed only on a TabHost by setOnChangeListener, which makes the cast safe; without a Lua
     * callback nothing is reported.
     */
    @Override
    public void onTabChanged(String tabId) {

        View view = getView();

        if (this.onChangeListener != null) {
            // Tabs are 0-based in TabHost, so the first tab reaches Lua as 1; the second argument
            // is whatever AndroidUiLib's bundles table holds for that tab id.
            sys.dispatcher.dispatch(onChangeListener, new LuaValue[]{LuaValue.valueOf(((TabHost) view).getCurrentTab() + 1), LuaValue.userdataOf(AndroidUiLib.instance.bundles.get(tabId)),}, 3L);
        }
    }

    @Override
    public void onTimeChanged(TimePicker picker, int hours, int minutes) {

    }


    /**
     * Called from page script through the HTML_CONTENT bridge that setUrl adds and
     * mobiWebViewClient calls when a page finishes loading.
     */
    @JavascriptInterface
    public void onloadedCallback(final String htmlContent, final String url) {
        sys.dispatcher.dispatch(this.onLoadedListener, new LuaValue[]{LuaValue.valueOf(htmlContent), LuaValue.valueOf(url),}, 3L);
    }

    //---------------------------------------------------------------

    public void recycle() {
        this.view.clear();
    }

    /**
     * Wraps a LuaFunction as a Callback; null in gives null out, which clears the field, so events
     * go back to the delegate.
     */
    protected Callback registerCallback(final LuaFunction listener) {
        if (listener == null)
            return null;

        return new Callback() {

            public void call(Object[] args) {
                // Events dispatched with null or no arguments call the function bare; otherwise
                // the args array is used as the LuaValue[] that every dispatch here builds.
                if (args == null || args.length == 0) {
                    listener.call();
                } else {
                    listener.invoke((LuaValue[]) args);
                }
            }

        };
    }


    /**
     * Binds this element to a new view and rebuilds its state: radio ids first, then listeners for
     * the Lua callbacks that are set, then every stored property.
     */
    public void restore(View view) {
        this.view = new WeakReference(view);
        listChildren(view);

        // Only listeners that have a Lua callback are installed again here; delegate-only
        // listening from the constructor is not repeated.
        if (onClickListener != null)
            setOnClickListener();

        if (onChangeListener != null)
            setOnChangeListener();

        if (onSwipeListener != null)
            setOnSwipeListener();

        // The replay goes through setProperty, which stores each value again and, for codes 5 and
        // 24, sets changedFromApp so the replay is not reported as user input.
        Enumeration keys = values.keys();
        while (keys.hasMoreElements()) {
            Integer aKey = (Integer) keys.nextElement();
            Object val = values.get(aKey);
            setProperty(aKey.intValue(), val);
        }
    }


    /**
     * Makes the delegate once and hands the same one to the view on each call; callers reach this
     * only after checking that the view is a UiCustomView.
     */
    protected void setCustomViewDelegate() {
        View view = getView();

        if (customViewDelegate == null) {
            customViewDelegate = new CustomViewDelegate(this);
        }
        ((UiCustomView) view).setDelegate(customViewDelegate);
    }


    /**
     * Label i goes to child i; children that are not TextViews keep their text but still use up an
     * index, and labels past the last child find no view and are skipped.
     */
    void setLabels(String[] labels, ViewGroup parent) {
        int i = 0;
        for (; i < labels.length; i++) {
            View v = parent.getChildAt(i);

            if (v instanceof TextView) {
                ((TextView) v).setText(labels[i]);
            }
        }
    }


    /**
     * Picks the listener by runtime type; CompoundButton extends TextView, so it is tested first
     * and gets a checked-change listener instead of an editor or click listener.
     */
    protected void setOnChangeListener() {
        View view = getView();

        // Editable TextViews report through editor actions; plain TextViews get a click listener
        // only if they are already clickable.
        if (view instanceof CompoundButton)
            ((CompoundButton) view).setOnCheckedChangeListener(this);

        else if (view instanceof TextView) {
            TextView textView = ((TextView) view);
            if (textView.onCheckIsTextEditor()) {
                textView.setOnEditorActionListener(this);
            } else if (textView.isClickable()) {
                ((TextView) view).setOnClickListener(this);
            }
        }

        // SeekBar and RatingBar are separate subclasses of AbsSeekBar, so a view matches at most
        // one of these two branches.
        if (view instanceof SeekBar)
            ((SeekBar) view).setOnSeekBarChangeListener(this);

        else if (view instanceof RatingBar)
            ((RatingBar) view).setOnRatingBarChangeListener(this);

        // DatePicker sets its listener through init, which also needs a starting date, so the
        // picker is set to today's date here; a failure is printed and not rethrown.
        if (view instanceof DatePicker) {
            Calendar cal = Calendar.getInstance();
            Date date = cal.getTime();
            try {
                ((DatePicker) view).init(date.getYear() + 1900, date.getMonth(), date.getDate(), this);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        if (view instanceof TimePicker) {
            ((TimePicker) view).setOnTimeChangedListener(this);
        }

        if (view instanceof TabHost) {
            ((TabHost) view).setOnTabChangedListener(this);
        }
    }

    /**
     * A RadioGroup reports through its checked-change listener instead of clicks; other views get
     * a click listener only when clickable or when they are a TwoLineListItem.
     */
    protected void setOnClickListener() {
        View view = getView();

        if (view != null) {
            // Each branch registers this element, so calling this again replaces the earlier
            // listener rather than adding a second one.
            if (view instanceof RadioGroup) {
                ((RadioGroup) view).setOnCheckedChangeListener(this);
            } else if (view.isClickable()) {

                view.setOnClickListener(this);
            } else if (view instanceof TwoLineListItem) {
                /* Since the TwoLineListItem children are clickable
                *  want the entire element to be clickable
				*/

                view.setOnClickListener(this);
            }
        }

    }

    /**
     * Builds a new detector each time, which replaces any earlier touch listener on the view.
     */
    public void setOnSwipeListener() {
        View view = getView();

        view.setOnTouchListener(new SwipeGestureDetector(this));
    }


    /**
     * Returns true when the code was applied to the view; otherwise it logs the code's attribute
     * name and returns false.
     */
    @Override
    public boolean setProperty(int property, Object value) {

        View view = getView();
        // The value is stored before anything is tried, so restore replays it even if this call
        // does not apply it.
        storeValue(property, value);

        // The listed codes skip the custom view; of them 13, 14, 25 and 26 are wired to
        // CustomViewDelegate in the switch below.
        if (view instanceof UiCustomView) {
            switch (property) {
                case 13:
                case 14:
                case 15:
                case 16:
                case 17:
                case 21:
                case 25:
                case 26:
                    break;
                default:
                    if (((UiCustomView) view).setProperty(property, value)) {
                        return true;
                    }
            }
        }

        switch (property) {
            // Code 2 handles a view with a parent by type: in a ViewFlipper only true has an
            // effect, and elsewhere it switches between VISIBLE and GONE.
            case 2: {
                ViewParent parent = view.getParent();

                if (view != null && parent != null) {
                    // Compared by identity with the shared Boolean constant for the current state,
                    // so the block runs only when the requested state differs.
                    if (value != Boolean.valueOf((view.getVisibility() == View.VISIBLE))) {
                        // inside a ViewFlipper, showing this child hides its siblings
                        if (parent instanceof ViewFlipper) {

                            //ignore value != true
                            if (value == Boolean.TRUE) {
                                // A flipper shows one child at a time, so showing this child hides
                                // its siblings without setting their visibility.
                                ViewFlipper flipper = (ViewFlipper) parent;
                                int idx = flipper.indexOfChild(view);
                                if (value == Boolean.TRUE) {
                                    flipper.setDisplayedChild(idx);
                                    return true;

                                }

                            }

                        } else {
                            // Showing also asks for focus; hiding uses GONE, which frees the
                            // layout space that INVISIBLE would keep.
                            if (value == Boolean.TRUE) {
                                view.setVisibility(View.VISIBLE);
                                view.requestFocus();
                            } else {
                                view.setVisibility(View.GONE);
                            }
                            return true;

                        }
                        break;
                    }

                } else {
                    // A view with no parent is taken to be a whole screen: showing it makes
                    // AndroidUiLib display this element as the main one.
                    if (value == Boolean.TRUE) {
                        Log.d("MobiLog", "setContentView: " + this);
                        view.setVisibility(View.VISIBLE);
                        AndroidUiLib.getInstance().showMainElement(this);
                        return true;

                    }


                }

                break;
            }

            // Non-null values are set through toString, so numbers show as text; null clears the
            // text.
            case 1:
            case 3: {
                if (view instanceof TextView) {
                    if (value != null)
                        ((TextView) view).setText(value.toString());
                    else
                        ((TextView) view).setText(null);

                    return true;
                }
                break;
            }

            // Code 14: for custom views the callback lives in CustomViewDelegate; otherwise the
            // listener is installed and the callback is kept in onChangeListener, which restore
            // checks.
            case 14: {
                if (view instanceof UiCustomView) {
                    setCustomViewDelegate();
                    customViewDelegate.onChangeListener = registerCallback((LuaFunction) value);
                } else {
                    setOnChangeListener();
                    this.onChangeListener = registerCallback((LuaFunction) value);
                }
                return true;
            }

            case 13: {
                if (view instanceof UiCustomView) {
                    setCustomViewDelegate();
                    customViewDelegate.onClickListener = registerCallback((LuaFunction) value);
                } else {
                    setOnClickListener();
                    this.onClickListener = registerCallback((LuaFunction) value);
                }
                return true;
            }

            case 25: {
                if (view instanceof UiCustomView) {
                    setCustomViewDelegate();
                    customViewDelegate.onSwipeListener = registerCallback((LuaFunction) value);
                } else {
                    setOnSwipeListener();
                    this.onSwipeListener = registerCallback((LuaFunction) value);
                }
                return true;
            }

            // Plain views need no listener for code 26; the web bridge calls onloadedCallback once
            // setUrl has loaded a page.
            case 26: {
                if (view instanceof UiCustomView) {
                    setCustomViewDelegate();
                    customViewDelegate.onLoadedListener = registerCallback((LuaFunction) value);
                } else {
                    this.onLoadedListener = registerCallback((LuaFunction) value);
                }
                return true;
            }

            // A null url is ignored but still counts as handled.
            case 4: {
                if (value != null)
                    setUrl(value.toString(), view);

                return true;
            }

            // The value must be a Boolean; setChecked is called only when the state would change.
            case 5: {
                if (view instanceof Checkable) {

                    if ((Boolean) (value) != ((Checkable) view).isChecked()) {
                        // The flag is set around setChecked so that onCheckedChanged treats the
                        // change as the app's own and does not report it.
                        changedFromApp = true;
                        ((Checkable) view).setChecked((value == Boolean.TRUE ? true : false));
                        changedFromApp = false;
                    }
                    return true;

                }


                break;
            }

            // The offset affects only later reads and writes and does not rescale the bar, so set
            // it before max and progress: offset 10 then max 110 gives bar max 100, while the
            // reverse order gives bar max 110 that reads back as 120.
            case 6: {
                if (view instanceof ProgressBar) {
                    offset = ((Number) value).intValue();
                    return true;
                }


                break;
            }

            case 7: {
                if (view instanceof ProgressBar) {
                    ProgressBar progressBar = (ProgressBar) view;
                    // Example: offset 10 and value 110 set the bar maximum to 100.
                    int max = ((Number) value).intValue() - this.offset;
                    progressBar.setMax(max);
                    return true;
                }
                break;
            }

            // Code 29 sets the secondary progress in the same shifted range, and only on a
            // SeekBar.
            case 29: {
                if (view instanceof SeekBar) {
                    SeekBar progressBar = (SeekBar) view;
                    int pos = ((Number) value).intValue() - this.offset;
                    progressBar.setSecondaryProgress(pos);
                    return true;
                }
                break;
            }

            // Example for code 8: offset 10 and value 35 set progress 25, which reads back as 35.
            case 8: {
                if (view instanceof ProgressBar) {
                    ProgressBar progressBar = (ProgressBar) view;
                    int pos = ((Number) value).intValue() - this.offset;
                    progressBar.setProgress(pos);
                    return true;
                }


                break;
            }

            // Code 12 hands the Playback object to the video view, which then plays it.
            case 12: {
                if (view instanceof AndroidMobiVideoView) {
                    AndroidMobiVideoView androidView = (AndroidMobiVideoView) view;
                    final Playback aPlayback = (Playback) value;

                    androidView.setPlayer(aPlayback);
                    return true;
                }
            }

            // Code 34 builds the tabs from a TabSet: each entry's name is its tag, and its row's
            // root element view is its content.
            case 34: {
                if (view instanceof TabHost) {
                    TabHost tabHost = (TabHost) view;
                    // TabHost needs setup before addTab when it is not hosted by a TabActivity.
                    tabHost.setup();
                    TabSet tabSet = (TabSet) value;
                    final TabEntry[] entries = tabSet.getEntries();
                    // The factory matches the tag against entry names ignoring case and returns
                    // null when no entry matches.
                    TabHost.TabContentFactory contentFactory = new TabHost.TabContentFactory() {
                        public View createTabContent(String tag) {
                            View view = null;
                            for (int i = 0; i < entries.length; i++) {
                                if (entries[i].getName().equalsIgnoreCase(tag)) {
                                    AndroidUiElement rootElement = (AndroidUiElement) entries[i].getRow().getRootElement();
                                    view = rootElement.getView();
                                    break;
                                }
                            }
                            return view;
                        }
                    };
                    for (int i = 0; i < entries.length; i++) {
                        TabEntry entry = entries[i];
                        tabHost.addTab(tabHost.newTabSpec(entry.getName()).setIndicator(entry.getIndicator()).setContent(contentFactory));
                    }
                    // TabSet counts tabs from 1 and TabHost from 0, so selected tab 1 is index 0.
                    tabHost.setCurrentTab(tabSet.getSelectedTab() - 1);
                }
                return true;
            }

            case 18: {
                if (view instanceof EditText) {
                    if (value != null)
                        ((EditText) view).setHint((String) value);
                    return true;
                }


                break;
            }

            case 22: {
                if (view instanceof RadioGroup) {
                    setLabels((String[]) value, (RadioGroup) view);
                    return true;
                }

                break;
            }

            case 23: {
                if (view instanceof RadioGroup) {
                    setUrls((String[]) value, (RadioGroup) view);
                    return true;
                }


                break;
            }


            // Code 24 takes a 1-based position: 0 clears the group, and with idMap {100, 200, 300}
            // the value 2 checks id 200; the value must be an Integer.
            case 24: {

                int id = ((Integer) value).intValue();

                if (view instanceof RadioGroup) {
                    changedFromApp = true;

                    if (idMap != null && idMap.length > 0) {
                        // The listener is fired by these calls while changedFromApp is true, so
                        // nothing is reported; the flag is reset right after.
                        if (id == 0) {
                            ((RadioGroup) view).clearCheck();
                        } else {
                            ((RadioGroup) view).check(idMap[id - 1]);
                        }
                    }

                    changedFromApp = false;
                    return true;
                }

                break;
            }

            // The setter takes a java.util.Date, while getProperty(20) returns seconds since the
            // epoch.
            case 20: {
                if (view instanceof DatePicker) {

                    Date date = (Date) value;

                    ((DatePicker) view).updateDate(date.getYear() + 1900, date.getMonth(), date.getDate());

                    return true;
                }

                break;
            }

            // Code 19 builds the transition animation; a null value is ignored but still counts as
            // handled.
            case 19: {
                if (value != null) {
                    setTransition(((Integer) value).intValue());
                }
                return true;
            }

            case 30: {
                boolean show = (value == Boolean.TRUE);

                if (view instanceof AndroidMobiVideoView) {
                    ((AndroidMobiVideoView) view).setFullScreen(show);
                }

                break;
            }

            // Code 31: an ImageView shows the bitmap as its image, and other views use it as their
            // background; a value that is not a Bitmap returns false without a log line.
            case 31: {
                if (value instanceof Bitmap) {
                    if (view instanceof ImageView) {
                        ((ImageView) view).setImageBitmap((Bitmap) value);
                    } else {
                        view.setBackgroundDrawable(new BitmapDrawable((Bitmap) value));
                    }
                } else {
                    return false;
                }
                return true;
            }

            default:
                break;
        }

        // Attribute names are looked up by property code, so the log names the attribute rather
        // than its number.
        sys.logger.log("Invalid attribute \"" + UiAttributes.ATTR_NAMES[property] + "\" for class + \"" + view.getClass().getSimpleName() + "\"");
        return false;
    }

    /**
     * Builds an animation from a transition code; the whole screen moves relative to itself, and a
     * single component moves relative to its parent.
     */
    void setTransition (int transition) {
        View view = getView();

        animation = null;
        //get whether we will animate the whole screen or a component
        int type = Animation.RELATIVE_TO_PARENT;
        // A view that is its own root view is a whole screen, so translation fractions refer to
        // its own size.
        if (view == view.getRootView()) {
            type = Animation.RELATIVE_TO_SELF;
        }
        //create the transition on the given type
        switch (transition) {
            case 0 : { // fade in
                animation = new AlphaAnimation(0f, 1f);
                break;
            }
            case 1 :
            case 2 : { // fade out
                animation = new AlphaAnimation(1f, 0f);
                break;
            }
            // Slides use fractions of the reference size: a visible view moves from 0 to -1, out
            // to the left, and a hidden one comes in from 1 to 0; the other slides mirror this on
            // their axis.
            case 3 : { // slide left
                int visibility = view.getVisibility();
                boolean setVisible = (visibility == View.VISIBLE ? true : false);
                float fromXValue = (setVisible ? 0f : 1f);
                float toXValue = (setVisible ? -1f : 0f);
                animation = new TranslateAnimation(type, fromXValue, type, toXValue, type, 0f, type, 0f);
                break;
            }
            case 4 : { // slide right
                int visibility = view.getVisibility();
                boolean setVisible = (visibility == View.VISIBLE ? true : false);
                float fromXValue = (setVisible ? 0f : -1f);
                float toXValue = (setVisible ? 1f : 0f);
                animation = new TranslateAnimation(type, fromXValue, type, toXValue, type, 0f, type, 0f);
                break;
            }
            case 5 : { // slide up
                int visibility = view.getVisibility();
                boolean setVisible = (visibility == View.VISIBLE ? true : false);
                float fromYValue = (setVisible ? 0f : 1f);
                float toYValue = (setVisible ? -1f : 0f);
                animation = new TranslateAnimation(type, 0f, type, 0f, type, fromYValue, type, toYValue);
                break;
            }
            case 6 : { // slide down
                int visibility = view.getVisibility();
                boolean setVisible = (visibility == View.VISIBLE ? true : false);
                float fromYValue = (setVisible ? 0f : -1f);
                float toYValue = (setVisible ? 1f : 0f);
                animation = new TranslateAnimation(type, 0f, type, 0f, type, fromYValue, type, toYValue);
                break;
            }
            default :
                break;
        }

        if (animation != null) {
            // Each built transition lasts 1000 ms.
            animation.setDuration(1000L);
        }
    }


    /**
     * A WebView gets this element's client, JavaScript and the page-load bridge before the url
     * loads; any other view has its image fetched from the url.
     */
    void setUrl(String url, View view) {
        if (view instanceof WebView) {
            WebView webView = (WebView) view;
            WebViewClient web = new mobiWebViewClient(this);
            webView.setWebViewClient(web);
            WebSettings settings = webView.getSettings();
            settings.setJavaScriptEnabled(true);
            // Only methods marked @JavascriptInterface are callable from the page, and only from
            // API 17. Older platforms would expose every public method, so they get no bridge.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                webView.addJavascriptInterface(this, "HTML_CONTENT");
            }
            webView.loadUrl(url);
        } else {
            if (view instanceof ImageView) {
                ImageView imageView = (ImageView) view;
                // An ImageView shows its original drawable again while the new image is fetched.
                imageView.setImageDrawable(sourceDrawable);
            }
            // The fetch runs on another thread and sets the result on the view when it arrives.
            ImageManager.getImageManager(context, sys.dispatcher).fetchDrawableOnThread(url, view);
        }
    }

    /**
     * Urls are matched to children by position, the same way setLabels matches labels.
     */
    void setUrls(String[] urls, ViewGroup parent) {
        for (int i = 0; i < urls.length; i++) {
            View v = parent.getChildAt(i);

            setUrl(urls[i], v);
        }
    }


    /**
     * A null value neither adds nor removes an entry, so restore replays the last non-null value
     * for that code.
     */
    void storeValue(int aIndex, Object aValue) {
        if (aValue != null)
            values.put(Integer.valueOf(aIndex), aValue);
    }

    /**
     * Example output: "TextView<+title>[1b6d3586]"; the element's own class name is used when the
     * view is gone, and a missing name prints as null.
     */
    @Override
    public String toString() {
        View view = getView();
        String className = (view != null ? view.getClass().getSimpleName() : this.getClass().getSimpleName());
        return className + "<+" + name + ">" + "[" + Integer.toHexString(this.hashCode()) + "]";
    }

    /**
     * Passes UiCustomView events to the Lua callbacks stored here and has no delegate fallback;
     * each method does nothing while its callback is null.
     */
    static class CustomViewDelegate implements UiCustomView.UiCustomViewDelegate {

        final AndroidUiElement owner;

        Callback onChangeListener;

        Callback onClickListener;

        Callback onLoadedListener;

        Callback onSwipeListener;

        CustomViewDelegate(AndroidUiElement owner) {
            this.owner = owner;
        }

        @Override
        public void onChange() {

            if (this.onChangeListener != null) {
                owner.sys.dispatcher.dispatch(this.onChangeListener, null,
                        3L);
            }
        }

        @Override
        public void onChange(boolean checked) {

            if (this.onChangeListener != null) {
                owner.sys.dispatcher.dispatch(this.onChangeListener,
                        (new LuaValue[] { LuaValue.valueOf(checked) }),
                        3L);
            }
        }

        @Override
        public void onChange(float position) {

            if (this.onChangeListener != null) {
                owner.sys.dispatcher.dispatch(this.onChangeListener,
                        (new LuaValue[] { LuaValue.valueOf(position) }), 3L);
            }
        }

        @Override
        public void onChange(int min, int max, int pos) {

            if (this.onChangeListener != null) {
                owner.sys.dispatcher.dispatch(this.onChangeListener,
                        (new LuaValue[] { LuaValue.valueOf(min), LuaValue.valueOf(max), LuaValue.valueOf(pos), }),
                        3L);
            }
        }

        @Override
        public void onChange(long value) {

            if (this.onChangeListener != null) {
                owner.sys.dispatcher.dispatch(this.onChangeListener,
                        (new LuaValue[] { LuaValue.valueOf(value) }), 3L);
            }
        }

        /**
         * Besides reporting, the text is stored under code 3 so restore brings it back, but only
         * when a change callback is set.
         */
        @Override
        public void onChange(String value) {

            if (this.onChangeListener != null) {
                owner.storeValue(3, value);
                owner.sys.dispatcher.dispatch(onChangeListener,
                        new LuaValue[] { LuaValue.valueOf(value), }, 3L);
            }
        }

        @Override
        public void onClick() {

            if (this.onClickListener != null) {
                owner.sys.dispatcher.dispatch(this.onClickListener, null,
                        3L);
            }
        }

        @Override
        public void onClick(int value) {

            if (this.onClickListener != null) {
                owner.sys.dispatcher.dispatch(this.onClickListener,
                        (new LuaValue[] { LuaValue.valueOf(value) }), 3L);
            }
        }

        @Override
        public void onLoaded(String htmlContent, String url) {

            if (this.onLoadedListener != null) {
                owner.sys.dispatcher.dispatch(this.onLoadedListener, new LuaValue[] {
                        LuaValue.valueOf(htmlContent), LuaValue.valueOf(url), }, 3L);
            }
        }

        @Override
        public void onSwipe(String direction) {

            if (this.onSwipeListener != null) {
                owner.sys.dispatcher.dispatch(onSwipeListener,
                        new LuaValue[] { LuaValue.valueOf(direction), }, 3L);
            }
        }
    }

    /**
     * Sends the owner view's touch events to a GestureDetector and turns long-enough flings into a
     * direction sent to the swipe callback.
     */
    static class SwipeGestureDetector extends GestureDetector.SimpleOnGestureListener implements
            View.OnTouchListener {

        final AndroidUiElement owner;

        final GestureDetector gestureDetector;

        /**
         * Minimum fling length, as a percentage of the view's larger side.
         */
        final int THRESHOLD = 10;

        public SwipeGestureDetector(AndroidUiElement owner) {
            this.owner = owner;
            gestureDetector = new GestureDetector(owner.context, this);
        }

        @Override
        public boolean onDown(MotionEvent e) {
            return super.onDown(e);
        }

        /**
         * A fling counts as horizontal or vertical only when its velocity and its displacement
         * both lean the same way; otherwise no direction is sent.
         */
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                float velocityY) {
            View view = owner.getView();
            String direction = null;
            if (view != null) {
                // Calculates percentual distance swiped over the width or height
                // depending on whether it's a horizontal or vertical swipe
                double magnitude = Math.pow(e2.getX() - e1.getX(), 2)
                        + Math.pow(e2.getY() - e1.getY(), 2);
                // Straight-line distance between the two touch points, cut to whole pixels.
                int distance = (int) Math.sqrt(magnitude);
                // Example: a 1000x500 view with a move of 150 px right and 20 px down gives
                // distance 151 and 151*100/1000 = 15 percent, enough to report "right".
                int percDistance = (view.getWidth() > view.getHeight() ? (distance * 100 / view
                        .getWidth()) : (distance * 100 / view.getHeight()));

                if (percDistance >= THRESHOLD) {
                    // For that example, a larger horizontal velocity and a 150 px horizontal move
                    // against 20 px vertical select the horizontal branch.
                    if (Math.abs(velocityX) > Math.abs(velocityY)
                            && Math.abs(e2.getX() - e1.getX()) > Math.abs(e2.getY()
                                    - e1.getY())) {
                        if (e2.getX() > e1.getX()) {
                            direction = "right";
                        } else {
                            direction = "left";
                        }
                    } else if (Math.abs(velocityX) < Math.abs(velocityY)
                            && Math.abs(e2.getX() - e1.getX()) < Math.abs(e2.getY()
                                    - e1.getY())) {
                        if (e2.getY() > e1.getY()) {
                            direction = "down";

                        } else {
                            direction = "up";
                        }
                    }
                }

                if (direction != null) {
                    owner.sys.dispatcher.dispatch(owner.onSwipeListener,
                            new LuaValue[] { LuaValue.valueOf(direction), },
                            3L);
                }
            }
            // The fling is reported as consumed whether or not a direction was sent.
            return true;
        }

        /**
         * Events are handled only for the owner's current view; touches on any other view return
         * false and go on to the view itself.
         */
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            if (view == owner.getView()) {
                return gestureDetector.onTouchEvent(event);
            }

            return false;
        }
    }

    /**
     * Receives widget events for elements that have no Lua callback for them; each method gets the
     * element so the receiver can tell elements apart.
     */
    public interface UiDelegate
    {

        public abstract void setRow(Row row);

        public abstract void onButtonClick(AndroidUiElement aElement);

        public abstract void onCheckChange(AndroidUiElement aElement, boolean isChecked);

        public abstract void onRadioButtonClick(AndroidUiElement aElement, int anIndex);

        public abstract void onTextChange(AndroidUiElement aElement, String aText);

        public abstract void onSliderChange(AndroidUiElement aElement, int aMin, int aMax, int aPos);

        public abstract void onDateChange(AndroidUiElement aElement, long aDate);

        public abstract void onRatingChange(AndroidUiElement aElement, float aRating);

        public abstract void onRowSelect();

        public abstract void onChange(AndroidUiElement element);
    }

    /**
     * When a page finishes, runs script that wraps the page's html innerHTML in head tags and
     * passes it with the url to onloadedCallback through the HTML_CONTENT bridge.
     */
    static class mobiWebViewClient extends WebViewClient {

        final AndroidUiElement owner;

        mobiWebViewClient(AndroidUiElement owner) {
            this.owner = owner;
        }

        /**
         * The super call comes first so the default end-of-load handling runs before the script is
         * loaded.
         */
        @Override
        public void onPageFinished(WebView view, final String url) {
            super.onPageFinished(view, url);
            // The url goes in as a quoted script string. Its % signs are escaped as well, because
            // a javascript: url is percent-decoded before it runs.
            view.loadUrl("javascript:"
                    + "HTML_CONTENT.onloadedCallback"
                    + "('<head>'+document.getElementsByTagName('html')[0].innerHTML+'</head>',"
                    + JSONObject.quote(url).replace("%", "\\u0025") + ");");
        }
    }
}
