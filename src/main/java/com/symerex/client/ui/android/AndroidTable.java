/*
 * Binds an array of Row objects to an Android AdapterView (list, spinner or gallery) and sends row
 * events to Lua callbacks. setProperty stores the row templates, the rows, the selection and the
 * callbacks. Templates must be set before rows, because setTemplates drops any current data and
 * the adapter looks up each row's template by name and its view type by that template's style. The
 * adapter builds or reuses each item view through AndroidTableTemplate.createViewFromRow, which
 * keeps an AndroidUiBundle in the view's tag and fills its elements from the row's columns. Each
 * item's TableEventDelegate holds its current row and passes the row key and the source element's
 * name to the registered Lua function.
 */
package com.symerex.client.ui.android;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsSpinner;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;

import com.symerex.client.ui.UiElement;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import unnamed.AppSystem;
import unnamed.BaseTemplate;
import unnamed.Callback;
import org.luaj.vm2.LuaString;
import org.luaj.vm2.LuaFunction;
import org.luaj.vm2.LuaValue;
import unnamed.Row;
import unnamed.RowTemplate;
import unnamed.UiTableElement;

public class AndroidTable extends AndroidUiElement implements UiTableElement {	
	/**
	 * Set by restore so that the next onItemSelected call is consumed without reaching any
	 * delegate; the adapter clears it on that call.
	 */
	boolean suppressDefaultItemSelect = false;
	
	/**
	 * Invoked by TableEventDelegate for value changes (text, check, date, rating, slider); clicks
	 * and radio presses go to onRowClickListener, and gallery selection goes to
	 * onRowSelectListener.
	 */
	protected Callback onRowChangeListener;
	protected Callback onRowClickListener;
	protected Callback onRowSelectListener;

	/**
	 * Replaced on construction and on restore; its data being null tells setData that the adapter
	 * is not yet attached to the view.
	 */
	AndroidTableAdapter adapter;

	public AndroidTable(Context context, AppSystem sys, View v, String name, UiDelegate delegate) {
		super(context, sys, v, name, delegate);
		adapter = getAdapter();
		setListeners(v);
	}

	/**
	 * index is 1-based. Removes min(length, src.length - (index - 1)) rows starting at index - 1,
	 * then inserts all of a at that position. Example: 5 rows, a of 2 rows, index 2, length 1
	 * removes src[1] and inserts a[0] and a[1] at positions 1 and 2, giving 6 rows.
	 */
	public static Row[] splice(Row[] src, Row[] a, int index, int length) {

		ArrayList arrays = new ArrayList(Arrays.asList(src));
		for (int i = index - 1; i < index - 1 + length && i < src.length; i++) {
			arrays.remove(index - 1);
		}

		for (int i = 0; i < a.length; i++) {
			arrays.add(index - 1 + i, a[i]);
		}

		return (Row[]) arrays.toArray(new Row[arrays.size()]);
	}

	/**
	 * Each call returns a fresh adapter with no data, templates or item background.
	 */
	AndroidTableAdapter getAdapter() {
		return new AndroidTableAdapter(this, context, sys);
	}
	
	@Override
	public void restore(View v) {
		// The new adapter has null data, so the next setData attaches it to v.
		adapter = getAdapter();
		setListeners(v);
		suppressDefaultItemSelect = true;
		super.restore(v);
	}

	/**
	 * The first non-null data (adapter.data still null) attaches the adapter to the view. Later
	 * calls swap the array, notify observers and reset the selection to 0. Passing null
	 * invalidates the view and leaves adapter.data null, so the next setData reattaches the
	 * adapter.
	 */
	public void setData(Row[] data) {
		View v = getView();
		if (adapter.data == null) {
			adapter.data = data;
			((AdapterView) v).setAdapter(adapter);
		} else {
			adapter.data = data;
			if (data != null) {
				adapter.notifyDataSetChanged();
			} else {
				adapter.notifyDataSetInvalidated();
			}

			((AdapterView) v).setSelection(0);
		}
	}

	/**
	 * Gallery is tested before AbsSpinner because Gallery is an AbsSpinner subclass. Galleries get
	 * both select and click handling, other spinners only select, and other list views only click.
	 */
	void setListeners(View v) {
		String rStyle = context.getPackageName() + ".R$styleable";

		if (v instanceof Gallery) {
			try {
				Gallery g = (Gallery) v;
				g.setOnItemSelectedListener(adapter);
				g.setOnItemClickListener(adapter);
				// Selection callbacks then fire only once a fling has settled, not for each item
				// passed.
				g.setCallbackDuringFling(false);
												
				// optional item background from the app's gallery styleable
				Class c = Class.forName(rStyle);
				int[] ints = (int[]) c.getField("gallery").get(null);
		
				TypedArray a = context.obtainStyledAttributes(ints);
				int galleryItemBackground = c.getField("gallery_android_galleryItemBackground").getInt(null);
				adapter.itemBackground = a.getResourceId(galleryItemBackground ,0 );
				// Returns the TypedArray for reuse; it must not be read after this.
				a.recycle();
			} catch (Exception e) {
			}	
		} else if (v instanceof AbsSpinner) {
			((AbsSpinner) v).setOnItemSelectedListener(adapter);
		} else if (v instanceof AbsListView) {
			((AbsListView) v).setOnItemClickListener(adapter);
		}
	}

	@Override
	public boolean setProperty(int property, Object value) {
		View v = getView();
		// The raw value is stored before it is applied, whichever case below handles it.
		storeValue(property, value);
		boolean handled = true;
		switch (property) {
		case 24: // selected row
			if (v instanceof AdapterView) {
				((AdapterView) v).setSelection(((Integer) value).intValue());
				break;
			}
		case 10: // row templates
			if (v instanceof AdapterView) {
				setTemplates((Hashtable) value);
				break;
			}
		case 11: // table rows
			if (v instanceof AdapterView) {
				setData((Row[]) value);
				break;
			}
		// Callback properties: 15 is row select, 16 is row click, 17 is row change.
		case 15:
			onRowSelectListener = registerCallback((LuaFunction) value);
			break;
		case 16:
			onRowClickListener = registerCallback((LuaFunction) value);
			break;
		case 17:
			onRowChangeListener = registerCallback((LuaFunction) value);
			break;
		default:
			// Unknown properties go to the base element, and its result becomes the return value.
			handled = super.setProperty(property, value);
		}
		return handled;
	}
	
	public void setTemplates(Hashtable templates) {
		View v = getView();
		
		// An empty map gets a "default" template for the view kind: two text columns for lists,
		// one for spinners (which includes Gallery). The caller's Hashtable is changed in place.
		if (templates.size() == 0) {
			if (v instanceof AbsListView)
				templates.put("default", AndroidTableTemplate.createDefaultListTemplate());
			else if (v instanceof AbsSpinner)
				templates.put("default", AndroidTableTemplate.createDefaultSpinnerTemplate());
		}
		
		
		// Rows rendered with the old template map are dropped, so rows must be set again after
		// templates change.
		if (adapter.data != null) {
			adapter.data = null;
			adapter.notifyDataSetInvalidated();
		}
		
		adapter.name2Template = templates;		
		
		// compute template view styles
		Enumeration tenum = templates.keys();
		Vector styles = new Vector();
		while (tenum.hasMoreElements()) {
			RowTemplate t = (RowTemplate) templates.get(tenum.nextElement());			
			
			if (!styles.contains(t.style()))
				styles.add(t.style());
		}
		
		adapter.styles = styles;
	}

	@Override
	public void updateData(Row[] newItems, int start, int length) {
		// Replaces the whole list when there is no data yet, or when start is 0 and length equals
		// the current row count; otherwise start is passed to splice as a 1-based index.
		if (adapter.data == null || start == 0
				&& length == adapter.data.length) {
			// Keeps the stored rows property in step with what is displayed.
			storeValue(11, newItems);
			setData(newItems);
		} else {
			// Example: 4 rows with updateData(one row, 3, 1) replaces the third row and keeps 4
			// rows; unlike setData, this path leaves the selection as it is.
			Row[] modifiedList = splice(adapter.data, newItems, start, length);
			storeValue(11, modifiedList);
			adapter.data = modifiedList;
			adapter.notifyDataSetChanged();
		}
	}

	public static class AndroidTableAdapter extends BaseAdapter implements
			AdapterView.OnItemClickListener, AdapterView.OnItemSelectedListener {

		AndroidTable table;
		Row[] data;
		ArrayList observers = new ArrayList();

		Context context;	
		AppSystem sys;
		Hashtable name2Template;
		Vector styles;
		/**
		 * Resource id applied to every item view; 0 means none.
		 */
		int itemBackground;

		AndroidTableAdapter(AndroidTable table, Context context, AppSystem sys) {
			this.table = table;
			this.context = context;
			this.sys = sys;
		}

		@Override
		public boolean areAllItemsEnabled() {
			return true;
		}

		@Override
		public int getCount() {
			return data != null ? data.length : 0;
		}

		@Override
		public View getDropDownView(int position, View convertView, ViewGroup parent) {
			return getView(position, convertView, parent, true);
		}

		@Override
		public Object getItem(int position) {
			return data != null ? data[position] : null;
		}

		@Override
		public long getItemId(int position) {
			// Ids are just positions, which is why hasStableIds returns false.
			return data != null ? position : -1;
		}

		@Override
		public int getItemViewType(int position) {
			// Needs setTemplates to have run; the style's index gives a type in 0 to
			// getViewTypeCount() - 1.
			AndroidTableTemplate tt = (AndroidTableTemplate) name2Template.get(data[position].templateName());
			return styles.indexOf(tt.style());
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			return getView(position, convertView, parent, false);
		}

		/**
		 * dropDown picks the template's dropdown layout when it has one. The gallery background is
		 * set after the template builds the view, so it overrides the layout's background.
		 */
		public View getView(int position, View convertView, ViewGroup parent,
				boolean dropDown) {
			Row row = data[position];
			AndroidTableTemplate tt = (AndroidTableTemplate) name2Template.get(row.templateName());
			View ret = tt.createViewFromRow(table, context, sys, row, convertView, dropDown);
			if (itemBackground != 0) 
				ret.setBackgroundResource(itemBackground);
			
			return ret;
		}

		@Override
		public int getViewTypeCount() {
			// Equals the number of distinct template styles, so it also depends on setTemplates.
			return styles.size();
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public boolean isEmpty() {
			return data == null || data.length == 0;
		}

		@Override
		public boolean isEnabled(int position) {
			return true;
		}
		
		@Override
		public void onItemClick(AdapterView parent, View view, int position, long id) {
			Object tag = view.getTag();		
			if (tag != null) {
				AndroidUiBundle bundle = (AndroidUiBundle) tag;
				AndroidUiElement.UiDelegate delegate = bundle.getDelegate();
				AndroidUiElement source =  bundle.mainElement;
							
				if (view instanceof ViewGroup) {
					View v = ((ViewGroup) view).getFocusedChild();
					if (v != null) {					
						// attribute the click to the focused child's element
						source = ((AndroidUiElement) bundle.elements.get(v.getId()));
					}					
				} 
				
				if (delegate != null) {					
					delegate.onButtonClick(source);					
				}			
			}
		}

		@Override
		public void onItemSelected(AdapterView parent, View view, int position,
				long id) {
			// Consumes the first selection after restore and reports nothing.
			if(this.table.suppressDefaultItemSelect) {
				this.table.suppressDefaultItemSelect = false;						
			} else if (view != null && view.getTag() != null) {
				AndroidUiBundle bundle = (AndroidUiBundle) view.getTag();

				AndroidUiElement.UiDelegate delegate = bundle.getDelegate();
				
				if (delegate != null) {
					// A gallery selection is reported as a row select; for other views (spinners)
					// it is reported as a click on the item's main element.
					if (parent instanceof Gallery) {
						delegate.onRowSelect();
					} else {
						AndroidUiElement source = bundle.mainElement;		
						delegate.onButtonClick(source);
					}									
				}
			}
		}

		@Override
		public void onNothingSelected(AdapterView parent) {

		}

	}

	public static class AndroidTableTemplate extends BaseTemplate {
		
		int layoutResId;
		int dropDownLayoutResId;
		int[] itemResIds;

		/**
		 * With a layout name, this resolves the layout, a "<name>_dropdown" layout and one view id
		 * per column name. With a null name these stay 0 or null, and the default factories fill
		 * them with platform layouts and ids.
		 */
		public AndroidTableTemplate(LuaString[] cols,int[] cts, String laf) {
			super(cols, cts, laf);
			if (laf != null) {
				layoutResId = AndroidUiLib.layout(laf);
				dropDownLayoutResId = AndroidUiLib.layout(laf + "_dropdown");
				itemResIds = new int[cols.length];
				for (int i = 0; i < cols.length; i++) {
					itemResIds[i] = AndroidUiLib.id(cols[i].tojstring());
				}
			}
		}
		
		public static AndroidTableTemplate createDefaultListTemplate() {			
			LuaString[] cols = {LuaValue.valueOf("text1"), LuaValue.valueOf("text2")};
			int[] cts = {3, 3};
			AndroidTableTemplate defaultTemplate = new AndroidTableTemplate(cols, cts, null);
			// Platform two-line list item; columns text1 and text2 map to its two text views.
			defaultTemplate.layoutResId = android.R.layout.simple_list_item_2 ;			
			defaultTemplate.itemResIds = new int[] {android.R.id.text1, android.R.id.text2};		
		
			return defaultTemplate;			
		}
		
		public static AndroidTableTemplate createDefaultSpinnerTemplate(){
			LuaString[] cols = {LuaValue.valueOf("text1")};
			int[] cts = {3};
			AndroidTableTemplate defaultTemplate = new AndroidTableTemplate(cols, cts, null);
			defaultTemplate.layoutResId = android.R.layout.simple_spinner_item;
			defaultTemplate.dropDownLayoutResId = android.R.layout.simple_spinner_dropdown_item;
			defaultTemplate.itemResIds = new int[] {android.R.id.text1};
			return defaultTemplate;
		}
		
		/**
		 * Clears the tags of all descendants but not of the root view passed in, whose tag still
		 * holds the bundle.
		 */
		private void recycleView(ViewGroup g) {				
					for (int i = g.getChildCount() - 1; i >= 0; i--) {
						View v = g.getChildAt(i);
						v.setTag(null);
						if (v instanceof ViewGroup)
							recycleView((ViewGroup) v);
					}
		}

		/**
		 * A new view gets its own delegate bound to row, is inflated from the chosen layout, and
		 * keeps the bundle in its tag. A reused view takes the bundle from its tag and rebinds its
		 * delegate with setRow, so events report the new row's key. Each column i then sets
		 * property columnAttribute(i) on the element with view id itemResIds[i]; columns with no
		 * element are skipped.
		 */
		public View createViewFromRow(AndroidTable table, Context context, AppSystem sys, Row row, View convertView, boolean dropDown) {
			AndroidUiBundle bundle;
			if (convertView == null) {
				TableEventDelegate d = new TableEventDelegate(table, row);
				// The dropdown layout is used only when requested and resolved (non-zero).
				int rId = dropDown && dropDownLayoutResId !=0 ? dropDownLayoutResId : layoutResId;
				bundle = new AndroidUiBundle(context, sys, rId, d);
				View vw = bundle.mainElement.getView(); 
								
				//store the bundle in the view's tag for reuse
				if (vw != null)
					vw.setTag(bundle);
			} else {
				bundle = (AndroidUiBundle) convertView.getTag();
				if (convertView instanceof ViewGroup) {
					recycleView((ViewGroup) convertView);
				}
				bundle.getDelegate().setRow(row);
			}
			
			int nCol = numColumns();
			
			for (int i = 0; i < nCol; i++) {
				columnName(i);
				int ca = columnAttribute(i);
				UiElement element = (UiElement) bundle.elements.get(itemResIds[i]);						
				if (element != null) {
					
					element.setProperty(ca, row.columnValue(i));
				}
			}

			return bundle.mainElement.getView();
		}

	}

	/**
	 * Forwards row events to the table's registered listeners.
	 *
	 */
	public static class TableEventDelegate implements  AndroidUiElement.UiDelegate {
		/**
		 * Row is replaceable through setRow because item views and their delegates are reused for
		 * other rows.
		 */
		private AndroidTable table;
		private Row row;
		
		public TableEventDelegate(AndroidTable t, Row r) {
			table = t;
			row = r;
		}

		/**
		 * Each handler calls the matching Lua function only when one is registered, passing the
		 * row key, the source element's name and any event value.
		 */
		@Override
		public void onButtonClick(AndroidUiElement source) {			
			if(table.onRowClickListener != null)
			    table.sys.runtime.invoke(table.onRowClickListener, new LuaValue[]{row.key(), source.getName()}, 3L);
		}

		@Override
		public void onChange(AndroidUiElement source) {
			if(table.onRowChangeListener != null)
			    table.sys.runtime.invoke(table.onRowChangeListener, new LuaValue[]{row.key(), source.getName()}, 3L);
		}

		@Override
		public void onCheckChange(AndroidUiElement source, boolean checked) {
			if(table.onRowChangeListener != null)
			    table.sys.runtime.invoke(table.onRowChangeListener, new LuaValue[]{row.key(), source.getName(), LuaValue.valueOf(checked)}, 3L);		
		}

		@Override
		public void onDateChange(AndroidUiElement source, long value) {
			if(table.onRowChangeListener != null)
			    table.sys.runtime.invoke(table.onRowChangeListener, new LuaValue[]{row.key(), source.getName(), LuaValue.valueOf(value)}, 3L);		
		}

		@Override
		public void onRadioButtonClick(AndroidUiElement source, int index) {
			// Radio presses go to the click callback with the chosen index as a third argument.
			if(table.onRowClickListener != null)
			    table.sys.runtime.invoke(table.onRowClickListener, new LuaValue[]{row.key(), source.getName(), LuaValue.valueOf(index)}, 3L);		
		}

		@Override
		public void onRatingChange(AndroidUiElement source, float rating) {
			if(table.onRowChangeListener != null)
			    table.sys.runtime.invoke(table.onRowChangeListener, new LuaValue[]{row.key(), source.getName(), LuaValue.valueOf(rating)}, 3L);		
		}

		@Override
		public void onRowSelect() {
			if(table.onRowSelectListener != null)
			    table.sys.runtime.invoke(table.onRowSelectListener, new LuaValue[]{row.key()}, 3L);		
		}

		@Override
		public void onSliderChange(AndroidUiElement source, int min,
				int max, int progress) {
			// Arguments are ordered key, name, progress, min, max.
			if(table.onRowChangeListener != null)
			    table.sys.runtime.invoke(table.onRowChangeListener, new LuaValue[]{row.key(), source.getName(), LuaValue.valueOf(progress), LuaValue.valueOf(min), LuaValue.valueOf(max)}, 3L);		
		}				

		@Override
		public void onTextChange(AndroidUiElement source, String currentText) {
			if(table.onRowChangeListener != null)
			    table.sys.runtime.invoke(table.onRowChangeListener, new LuaValue[]{row.key(), source.getName(), LuaValue.valueOf(currentText)}, 3L);		
		}

		@Override
		public void setRow(Row row) {
			this.row = row;		
		}	
	}
}
