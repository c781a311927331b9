/*
 * Inflates or wraps a layout, walks its view tree and keeps an AndroidUiElement per view id in
 * elements, so that scripts can find elements by id name. It also keeps four static elements for
 * the back, home, menu and search device keys. These are created by the first bundle, added to
 * every bundle and driven by the static onKeyDown and onKeyUp. A bundle built with a delegate
 * passes it to each non-table element, which is how table row items report events. reload rebuilds
 * the element tree when a configuration change affects the root layout resource.
 */
package com.symerex.client.ui.android;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.RadioGroup;

import com.symerex.client.ui.UiBundle;
import com.symerex.client.ui.UiElement;

import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

import unnamed.AppSystem;
import unnamed.ResultCallback;

public class AndroidUiBundle implements UiBundle {
	/**
	 * The order matters: findUiElement maps each index to its static field, and createBundle names
	 * each element by the same index.
	 */
	public static final List device_btn_ids = Arrays.asList(
			new String[]{"device_btn_back", "device_btn_home", "device_btn_menu", "device_btn_srch"} 
		);
	public static AndroidUiElement device_btn_back;
	public static AndroidUiElement device_btn_home;
	public static AndroidUiElement device_btn_menu;
	public static AndroidUiElement device_btn_srch;
	
	/**
	 * Keys are view ids; keys 1 to 4 hold the device key elements added by addDeviceButtons.
	 */
	final Hashtable elements = new Hashtable();
	Context context;
	public AndroidUiElement mainElement;
	protected AndroidUiElement.UiDelegate delegate;
	public String id;
	/**
	 * LAF name 
	 */
	public String name;
	/**
	 * Read from the root layout resource in createBundle and compared by reload.
	 */
	public int changingConfiguration;
	View mainView;
	AppSystem sys;
	Resources resources;


	AndroidUiBundle(Context context, AppSystem sys, View target, String laf) {
		this.context = context;
		this.sys = sys;
		resources = context.getResources();
		mainElement = createBundle(context, target, laf);
	}
	
	AndroidUiBundle(Context context, AppSystem sys, String laf) {
		this(context, sys, null, laf);
	}
	
	AndroidUiBundle(Context context, AppSystem sys, String[] lafs) {
		this.context = context;
		this.sys = sys;
		resources = context.getResources();
		mainElement = createBundles(context, lafs);
	}
	
	AndroidUiBundle(Context context, AppSystem sys, int laf, AndroidUiElement.UiDelegate delegate) {
		this.context = context;
		this.sys = sys;
		this.delegate = delegate;
		resources = context.getResources();
		mainElement = createBundle(context, null, laf);		
	}
	
	/**
	 * Claims a device key press only when its element has a click listener, so keys with no script
	 * handler pass through to the system.
	 */
	public static boolean onKeyDown(int keyCode, KeyEvent event) {    
	    boolean handled = true;
	    switch (keyCode) {	    
	    case KeyEvent.KEYCODE_HOME:
			handled = (device_btn_home != null && device_btn_home.onClickListener != null);
		    break;
	    case KeyEvent.KEYCODE_MENU:	    	
				handled = (device_btn_menu != null && device_btn_menu.onClickListener != null);
			    break;
	    case KeyEvent.KEYCODE_SEARCH:
				handled = (device_btn_srch != null && device_btn_srch.onClickListener != null);
			    break;
	    case KeyEvent.KEYCODE_BACK:
				handled = (device_btn_back != null && device_btn_back.onClickListener != null);	   
		    	break;
		    default:	    	
		    	handled = false;
		}
	    return handled;
	  }   
	  
	  /**
	   * Unlike onKeyDown, this clicks the element whenever it exists, with or without a listener,
	   * and returns true.
	   */
	  public static boolean onKeyUp(int keyCode, KeyEvent event) {
		    boolean handled = true;
		    switch (keyCode) {
		    case KeyEvent.KEYCODE_HOME:
				handled = (device_btn_home != null);
				if (handled)
					device_btn_home.onClick(null);
			    break;
		    case KeyEvent.KEYCODE_MENU:	    	
					handled = (device_btn_menu != null);
					if (handled)
						device_btn_menu.onClick(null);
					break;
		    case KeyEvent.KEYCODE_SEARCH:
					handled = (device_btn_srch != null);
					if (handled)
						device_btn_srch.onClick(null);
					break;
		    case KeyEvent.KEYCODE_BACK:
		  			handled = (device_btn_back != null);	   
		  			if (handled)
		  				device_btn_back.onClick(null);
		    		break;
		    default:	    	
		    	handled = false;
		    	break;
			}
		    return handled;
	}
	
	/**
	 * 
	 * @return The first AndroidUiElement element the AndroidUiBundle contains.
	 */
	@Override
	public UiElement getRootElement() {
		return mainElement;
	}	

	protected void addDeviceButtons(){
		this.elements.put(1, device_btn_back);
		this.elements.put(2, device_btn_home);
		this.elements.put(3, device_btn_menu);
		this.elements.put(4, device_btn_srch);
	}
	
	protected AndroidUiElement createBundle(final Context context, final View target, final int rootViewId) {
		// The numeric id is kept so that reload can inflate the layout again when the bundle has
		// no name.
		id = Integer.toString(rootViewId);
		// The device key elements are created only once and then shared by all bundles.
		if (device_btn_back == null) {
			device_btn_back = new AndroidUiElement(context, sys, null);
			device_btn_back.name = (String) device_btn_ids.get(0);
		}
		 
		if (device_btn_home == null) {
			device_btn_home = new AndroidUiElement(context, sys, null);
			device_btn_home.name = (String) device_btn_ids.get(1);
		}
		if (device_btn_menu == null){
			device_btn_menu = new AndroidUiElement(context, sys, null);
			device_btn_menu.name = (String) device_btn_ids.get(2);
		}
		if (device_btn_srch == null){
			device_btn_srch = new AndroidUiElement( context, sys,null);
			device_btn_srch.name = (String) device_btn_ids.get(3);
		}
		try {		
						
			// Inflation and the tree walk run through AndroidUiLib.callOnUiThread; target and the
			// layout id are passed in as parameters.
			AndroidUiElement ret = (AndroidUiElement) AndroidUiLib.callOnUiThread(new ResultCallback() {
				@Override
				public Object callForResult(Object[] param) {
					View target = (View) param[0];
					int rootViewId = ((Integer) param[1]).intValue();					
					// A given target view is wrapped as is; otherwise the layout is inflated with
					// no parent.
					View v = target != null ? target : ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(rootViewId, null);
					mainView = v;
					AndroidUiElement bundle = v instanceof ViewGroup ? listViews((ViewGroup) v) : storeUiElement(v);
					addDeviceButtons();
					return bundle;
				}			
			}, new Object[] {target, new Integer(rootViewId)});
			TypedValue value = new TypedValue();
			// rootViewId is read here even when a target view was wrapped.
			resources.getValue(rootViewId, value, true);
			changingConfiguration = value.changingConfigurations;
			return ret;
		} catch (Throwable t) {
			// Any failure, including one on the UI thread call, is rethrown unchecked.
			throw new RuntimeException(t);
		}
	}

	protected AndroidUiElement createBundle(final Context context, final View target, final String laf) {
		// Setting name makes id() and reload refer to the layout by name.
		name = laf;
		return createBundle(context, target, AndroidUiLib.layout(laf));		
	}
	
	/**
	 * Creates the bundles of the given LAF names, from the last to the first.
	 * 
	 * @return the element of the first LAF in the list, or null if the list is empty.
	 */
	protected AndroidUiElement createBundles(Context context, String[] laf) {
		AndroidUiElement ret = null;
		// Each call overwrites id, name and mainView, so after the loop they belong to the first
		// layout, while elements gathers views from all of them.
		for (int i = laf.length - 1; i >= 0; i--) {
			ret = createBundle(context, null, laf[i]);
		}
		return ret;
	}	
	
	@Override
	public UiElement findUiElement(String id) {
		// Device key names are matched first; any other name is turned into a resource id, and
		// null is returned if no element has it.
		switch (device_btn_ids.indexOf(id)) {
		case 0:
			return device_btn_back;
		case 1:
			return device_btn_home;
		case 2:
			return device_btn_menu;
		case 3:
			return device_btn_srch;			
		}

		int rId = AndroidUiLib.id(id);
		UiElement res = (UiElement) elements.get(rId);
		
		return res;
	}	
	
	public AndroidUiElement.UiDelegate getDelegate() {
		return this.delegate;
	}
	
	protected AndroidUiElement getUiElement(final View view) {		
	
			// AdapterViews become AndroidTable instances with no delegate; any other view gets
			// this bundle's delegate, which may be null. The name comes from the id name map.
			return view instanceof AdapterView ? 
					new AndroidTable(context, sys, view, (String) AndroidUiLib.idNameMap.get(view.getId()), null) :
							this.delegate == null ?		
										new AndroidUiElement(context, sys, view, (String) AndroidUiLib.idNameMap.get(view.getId()), null) :
											new AndroidUiElement(context, sys, view, (String) AndroidUiLib.idNameMap.get(view.getId()), this.delegate);						  
	}

	@Override
	public String id() {
		return name;
	}

	/**
	 * Traverse the elements under the root Android View and store the elements to the element map
	 * using getUiElement method. The map stores view id as key. 
	 * @param root The root view to start
	 */
	protected AndroidUiElement listViews(ViewGroup root) {
		AndroidUiElement ret = storeUiElement(root);
		// Children are visited last to first. A RadioGroup is stored as a single element and its
		// buttons are not walked.
		for (int i = root.getChildCount() - 1; i >= 0; i--) {
			View v = root.getChildAt(i);
			if (v instanceof ViewGroup && !(v instanceof RadioGroup)) {
				listViews((ViewGroup) v);
			} else {
				storeUiElement(v);
			}
		}
		return ret;
	}

	public void releaseViews() {				
		Enumeration en = elements.keys();
		
		while (en.hasMoreElements()) {
			int key = ((Integer) en.nextElement()).intValue();
			// This also recycles the shared device key elements stored under keys 1 to 4.
			UiElement ele = (UiElement) elements.get(key);			
			if (ele != null) {
				((AndroidUiElement) ele).recycle();
			}				
		}				
	}
	
	public void reload(int c) {
		// Rebuilds only when the changes in c include ones the root resource depends on. Existing
		// elements are restored onto the new views by storeUiElement.
		if (Configuration.needNewResources(c, changingConfiguration)) {
			//content changed			
			mainView = null;
			// Falls back to the stored numeric id when the bundle was built without a name.
			mainElement = createBundle(context, null, name != null ? AndroidUiLib.layout(name) : Integer.parseInt(id));
		}
	}
	
	public void setDelegate(AndroidUiElement.UiDelegate delegate) {
		this.delegate = delegate;
	}

	/**
	 * Store UiElement to a hashtable. If an UiElement already exists for the view id, 
	 * it is restored with the view. 
	 * @param v a view object to be stored in a Hashtable as an UiElement 
	 */
	AndroidUiElement storeUiElement(final View v) {		
		int id = v.getId();
		AndroidUiElement element = (AndroidUiElement) elements.get(id);
		// A child view whose id has no known name gets no element and null is returned; a view
		// with no parent is always stored.
		if (v.getParent() != null && !AndroidUiLib.idNameMap.containsKey(id)) {
			//child view without a known id name
			element = null;
		} else {			
			if (element == null) {
				element = getUiElement(v);
				elements.put(id, element);
			} else {
				// Keeps the same element instance and points it at the new view, instead of
				// replacing it.
				element.restore(v);
			}
		}

		return element;
	}	

	@Override
	public String toString() {
		return name + "<"+id+">";
	}

}
