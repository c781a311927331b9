/*
 * Android backend for the shared UI attribute layer. It turns resource names into ids by
 * reflection on the app's generated R classes and caches loaded bundles by name. Calls that change
 * views are posted to the main thread. The constructor fills the static activity, package name and
 * instance; the id, layout and drawable lookups use that package name, so one instance must be
 * created before they are used.
 */
package com.symerex.client.ui.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.symerex.client.ui.Style;
import com.symerex.client.ui.UiBundle;
import com.symerex.client.ui.UiBundleLoader;
import com.symerex.client.ui.UiDelegate;
import com.symerex.client.ui.UiElement;
import com.symerex.client.ui.UiElementFactory;

import java.lang.reflect.Field;
import java.util.Enumeration;
import java.util.Hashtable;

import unnamed.AppSystem;
import unnamed.ByteArrayData;
import org.luaj.vm2.LuaString;
import unnamed.ResultCallback;
import unnamed.RowTemplate;
import unnamed.SmsOperation;
import unnamed.UiAttributes;

public class AndroidUiLib extends UiAttributes
{
	private static final String TAG = "MobiLog";
	private static final boolean DEBUG = false;

	/**
	 * Class names for the R lookups are built on first use and then reused. pkgName is taken only
	 * from the first activity ever passed in.
	 */
	static String pkgName, clsLayout, clsDrawable, clsId, androidRClsId;
	static Activity activity;

	public Hashtable bundles = new Hashtable();
	
	final AppSystem sys;
	
	AlertDialog dialog;
	
	public String lastBundleLoaded;

	/**
	 * Set by each constructor, so getInstance returns the most recently created instance.
	 */
	static AndroidUiLib instance;

	public AndroidUiLib(Activity activity, AppSystem sys)
	{
		super(sys, new AndroidUiElementFactory());
		instance = this;
		AndroidUiLib.activity = activity;
		this.sys = sys;

		if (pkgName == null)
			pkgName = activity.getPackageName();
		// Runs after pkgName is set, because it resolves the app's R$id class from it.
		createIdNameMap();

	}

	/**
	 * On the main thread the callback runs directly. Otherwise it is posted, and the caller blocks
	 * until it finishes. Slot 0 holds the result, slot 1 a thrown error and slot 2 a done flag.
	 */
	public static Object callOnUiThread(final ResultCallback c, final Object[] args)
	{
		if (Looper.getMainLooper() == Looper.myLooper())
			return c.callForResult(args);
		else {
			final Object[] results = new Object[3];
			// The lock is taken before posting. The runnable cannot enter its own synchronized
			// block until wait() releases the lock, so notify cannot be missed.
			synchronized (results) {
				activity.runOnUiThread(new Runnable() {
					public final void run() {
						synchronized (results) {
							try {
								results[0] = c.callForResult(args);
							} catch (Throwable t) {
								results[1] = t;
							}
							results[2] = Boolean.TRUE;
							results.notify();
						}
					}
				});
				try {
					// The loop re-waits on spurious wakeups until the done flag is set. If the
					// thread is interrupted, waiting stops and slot 0 may still be null.
					do {
						results.wait();
					} while (results[2] == null);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// The callback's exception is rethrown unwrapped on the calling thread, even if it
				// is a checked type.
				if (results[1] != null)
					throw AndroidUiLib.<RuntimeException>rethrow((Throwable) results[1]);
				return results[0];
			}
		}
	}

	// Rethrows the given throwable unchanged, without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

	/**
	 * A View may have only one parent, so the view is detached before it is passed to
	 * setContentView or to a dialog. If the element is a bundle's main element, that bundle's name
	 * is recorded for reloadBundle.
	 */
	final AndroidUiElement checkUiElement(UiElement ue) {
		AndroidUiElement ae = (AndroidUiElement) ue;
		String bundle = findBundle(ae);

		View view = ae.getView();
		ViewParent p = view.getParent();
		if (p != null) {
			((ViewGroup) p).removeView(view);
		}
		if (bundle == null) {
			sys.logger.log("SysUi: not a root element, " + ae.name);
		} else {
			lastBundleLoaded = bundle;
		}
		return ae;
	}

	static Hashtable idNameMap;

	/**
	 * Maps numeric ids to field names: three platform ids first, then every app R$id field. A
	 * reflection failure stops the filling silently and keeps the entries added so far.
	 */
	static void createIdNameMap() {
		idNameMap = new Hashtable();
		try {
			idNameMap.put(android.R.id.tabhost, "tabhost");
			idNameMap.put(android.R.id.tabcontent, "tabcontent");
			idNameMap.put(android.R.id.tabs, "tabs");
			Class c = Class.forName(pkgName.concat(".R$id"));
			Field[] fds = c.getFields();
			for (final Field fd : fds) {
				int id = fd.getInt(null);
				String name = fd.getName();
				idNameMap.put(id, name);
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * Returns 0 when the app has no such drawable.
	 */
	public static int drawable(String s) {
		try {
			if (clsDrawable == null)
				clsDrawable = pkgName.concat(".R$drawable");
			return Class.forName(clsDrawable).getField(s).getInt(null);
		} catch (Exception ex) {
		}
		return 0;
	}

	private String findBundle(AndroidUiElement ae)
	{
		for (Enumeration en = bundles.elements(); en.hasMoreElements();) {
			AndroidUiBundle b = (AndroidUiBundle) en.nextElement();
			if (ae == b.mainElement)
				return b.name;
		}
		return null;
	}

	public static AndroidUiLib getInstance()
	{
		return instance;
	}

	/**
	 * The app's R$id is tried first, then android.R.id, so a name like "tabhost" that is missing
	 * from the app's R still resolves. Returns 0 if neither class has the name.
	 */
	public static int id(String s)
	{
		try {
			if (clsId == null)
				clsId = pkgName.concat(".R$id");
			return Class.forName(clsId).getField(s).getInt(null);
		} catch (Exception ex) {
		}
		try {
			if (androidRClsId == null)
				androidRClsId = "android" + ".R$id";
			return Class.forName(androidRClsId).getField(s).getInt(null);
		} catch (Exception ex) {
		}
		return 0;
	}

	/**
	 * Returns 0 when the app has no such layout.
	 */
	public static int layout(String s)
	{
		try {
			if (clsLayout == null)
				clsLayout = pkgName.concat(".R$layout");
			return Class.forName(clsLayout).getField(s).getInt(null);
		} catch (Exception ex) {
		}
		return 0;
	}

	@Override
	protected Object createBitmap(ByteArrayData ba) {
		return BitmapFactory.decodeByteArray(ba.bytes, ba.offset, ba.length);
	}

	@Override
	protected RowTemplate createTableTemplate(LuaString[] columns, int[] columnTypes, String colors) {
		return new AndroidTable.AndroidTableTemplate(columns, columnTypes, colors);
	}

	/**
	 * Reads the debuggable flag from the installed package info, and returns false if the package
	 * is not found.
	 */
	@Override
	protected boolean isDebug() {
		try {
			return (activity.getPackageManager().getPackageInfo(pkgName, 0).applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
		} catch (PackageManager.NameNotFoundException nnfe) {
		}
		return false;
	}

	/**
	 * A cached bundle is returned as it is. Otherwise a new one is built and cached. If
	 * construction throws, null is returned and nothing is cached.
	 */
	@Override
	protected UiBundle loadBundle(String bundleName) {
		UiBundle b = (UiBundle)bundles.get(bundleName);
		if (b == null) {
			try {
				b = new AndroidUiBundle(activity, sys, new String[]{ bundleName });
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}
		if (b != null) {
			bundles.put(bundleName, b);
		}
		return b;
	}
	
	/**
	 * Only the views are released; the bundles stay cached for the next activity.
	 */
	public void releaseActivity()
	{
		// Release the views held by all loaded bundles.
		for (Enumeration en = bundles.keys(); en.hasMoreElements(); ) {
			String bundleName = (String)en.nextElement();
			UiBundle b = (UiBundle)bundles.get(bundleName);
			if (b instanceof AndroidUiBundle)
				((AndroidUiBundle)b).releaseViews();
		}
	}

	/**
	 * Affects only the bundle whose main element was last shown through checkUiElement. Does
	 * nothing if no bundle has been recorded yet.
	 */
	public void reloadBundle(int res) {
		if (lastBundleLoaded != null) {
			AndroidUiBundle b = (AndroidUiBundle) bundles.get(lastBundleLoaded);
			if (b != null) {
				b.reload(res);
				showElement(b.mainElement);
			}
		}
	}

	static class AndroidUiElementFactory implements UiElementFactory {
		@Override
		public UiElement createButton(String text, UiElement[] children, Style style, UiDelegate delegate) {
			return null;
		}
		@Override
		public UiElement createCheckbox(String text, boolean checked, Style style, UiDelegate delegate) {
			return null;
		}
		@Override
		public UiElement createContainer(UiElement[] children, Style style) {
			return null;
		}
		@Override
		public UiElement createEntry(String text, Style style, UiDelegate delegate) {
			return null;
		}
		@Override
		public UiElement createImage(String source, Style style) {
			return null;
		}
		@Override
		public UiElement createLabel(String text, Style style) {
			return null;
		}
		@Override
		public UiElement createNoop() {
			return null;
		}
		@Override
		public UiElement createSlider(int min, int max, int value, Style style, UiDelegate delegate) {
			return null;
		}
		@Override
		public UiElement createTable(UiBundleLoader loader, Style style, UiDelegate delegate) {
			return null;
		}
		@Override
		public UiElement createTabpanel(UiElement[] children, String[] titles, Style style) {
			return null;
		}
		@Override
		public UiElement createText(String text, Style style) {
			return null;
		}
	}

	@Override
	protected void runQueuedSysPropertyChangesOnUiThread(SmsOperation r) {
		activity.runOnUiThread(r);
	}

	/**
	 * Only one dialog may exist at a time. A show request while one is open is logged and ignored.
	 * Dismissing clears the field so the next show works. Both paths run on the UI thread, so the
	 * dialog field is touched only there.
	 */
	@Override
	protected void showDialog(final UiElement p, boolean b) {
		if (b) {
			activity.runOnUiThread(new Runnable() {
				public void run() {
					if (dialog != null) {
						sys.logger.log("New alert requested before dismissing previous one");
					} else {
						AndroidUiElement view = checkUiElement(p);
						AlertDialog.Builder builder = new AlertDialog.Builder(activity);
						dialog = builder.setCancelable(false).setView(view.getView()).create();
						dialog.show();
					}
				}
			});
		} else {
			activity.runOnUiThread(new Runnable() {
				public void run() {
					if (dialog != null) {
						dialog.dismiss();
						dialog = null;
					}
				}
			});
		}
	}

	/**
	 * Posted to the UI thread, so this returns before the view is actually shown.
	 */
	@Override
	protected void showElement(final UiElement p) {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				AndroidUiElement view = checkUiElement(p);
				activity.setContentView(view.getView());
			}
		});
	}
	
	/**
	 * Finds the cached bundle whose main element is ue, then shows that bundle's main element.
	 */
	public void showMainElement(AndroidUiElement ue) {
		AndroidUiBundle b = (AndroidUiBundle) loadBundle(findBundle(ue));
		showElement(b.mainElement);
	}

}
