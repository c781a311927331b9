/*
 * Handles widget updates one intent at a time on the IntentService worker thread, so it may block
 * while data loads and images download. Each intent picks a tile from SymeRexAppWidget's shared
 * tile list and index, and loadTiles replaces that list from WidgetDataModelImpl. showTile then
 * builds the RemoteViews with the tile's texts, a cached or downloaded thumbnail, a click that
 * opens the details page, and the PREV, NEXT and REFRESH buttons. The tile list, the thumbnail
 * cache and lastUpdateTime are static fields of SymeRexAppWidget.
 */
package com.symerex.client.tmobiletvhd;

import android.app.IntentService;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;
import android.widget.RemoteViews;

import com.symerex.client.connect.WidgetModels;
import com.symerex.client.connect.core.datasources.ContentData;
import com.symerex.client.connect.core.flow.PathHelper;
import com.symerex.client.connect.core.util.UIUtils;
import com.symerex.client.connect.datamodel.WidgetDataModel;
import com.symerex.client.connect.datamodel.WidgetDataModelImpl;
import com.symerex.client.connect.datasource.WidgetDataSource;
import com.symerex.client.connect.dto.WidgetData;
import com.symerex.client.rest.MobiRestURL;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Handles NEXT (from the rotation alarm and the button), PREV and REFRESH for one widget, whose
 * id is the intent's data. The tiles come from the widget data module: REFRESH, an empty tile
 * list and a finished round of the rotation load the next window of cached items (fetching the
 * tile types the cache lacks) and start the rotation again at the first tile.
 */
public class UpdateService extends IntentService {

	private static final String TAG = "UpdateService";

	/**
	 * The data types requested from the widget data module on every load.
	 */
	private static final List<WidgetDataSource.DataType> TILES_TO_LOAD = Arrays.asList(
			WidgetDataSource.DataType.LIVE, WidgetDataSource.DataType.NEWS, WidgetDataSource.DataType.MARKETING);
	/**
	 * Upper bound on the wait for the model's callback. After it passes, the model is read with
	 * whatever it holds.
	 */
	private static final long LOAD_TIMEOUT_SECONDS = 30;
	private static final int IMAGE_WIDTH = 320;
	private static final int IMAGE_HEIGHT = 180;
	/**
	 * When the cache reaches this many bitmaps, it is emptied before the next one is added.
	 */
	private static final int IMAGE_CACHE_SIZE = 40;

	public UpdateService() {
		super(TAG);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		String action = intent.getAction();
		// An intent with no data is treated as widget 0. Data that is not a number stops the
		// update without touching the widget.
		String id = intent.getDataString() != null ? intent.getDataString() : "0";
		int appWidgetId;
		try {
			appWidgetId = Integer.parseInt(id);
		} catch (NumberFormatException e) {
			Log.w(TAG, "no widget id in " + intent);
			return;
		}

		Tile tile;
		if ("REFRESH".equals(action) || SymeRexAppWidget.tiles == null || SymeRexAppWidget.tiles.isEmpty()) {
			loadTiles(appWidgetId);
			// currentTile is read rather than nextTile, so the first tile of the new window is
			// shown, not the second.
			tile = SymeRexAppWidget.currentTile(appWidgetId, getFilesDir());
		} else if ("PREV".equals(action)) {
			tile = SymeRexAppWidget.previousTile(appWidgetId, getFilesDir());
		} else {
			tile = SymeRexAppWidget.nextTile(appWidgetId, getFilesDir());
			// Only a list of more than one tile counts as a finished round. With a single tile,
			// that tile is always the first element, so without the size check every NEXT would
			// reload. The == test matches the exact Tile object at position 0.
			Vector tiles = SymeRexAppWidget.tiles;
			// back at the first tile: every tile of this window has been shown
			if (tile != null && tiles != null && tiles.size() > 1 && tile == tiles.firstElement()) {
				loadTiles(appWidgetId);
				tile = SymeRexAppWidget.currentTile(appWidgetId, getFilesDir());
			}
		}

		showTile(appWidgetId, tile);
		// Stamped only after the widget is updated, which includes the case where a null tile
		// showed the placeholder.
		SymeRexAppWidget.lastUpdateTime = System.currentTimeMillis();
	}

	/**
	 * Replaces the tiles with the next window of the widget data module and sends every widget
	 * back to the first tile. The old tiles stay when nothing could be loaded.
	 */
	private void loadTiles(int appWidgetId) {
		WidgetDataModel model = new WidgetDataModelImpl(this, appWidgetId, TILES_TO_LOAD);
		final CountDownLatch loaded = new CountDownLatch(1);
		// The latch lets this worker block until the callback fires or the timeout passes. A
		// timeout or an interrupt is only logged, and the model is then read as it stands.
		model.getData(new Runnable() {
			@Override
			public void run() {
				loaded.countDown();
			}
		});
		try {
			if (!loaded.await(LOAD_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
				Log.w(TAG, "widget data did not load in " + LOAD_TIMEOUT_SECONDS + " s");
			}
		} catch (InterruptedException e) {
			Log.w(TAG, "interrupted while loading widget data");
		}

		Vector tiles = new Vector();
		// Null items are skipped, so the tile count can be lower than getCount.
		for (int i = 0; i < model.getCount(); ++i) {
			WidgetData data = model.getDataAtPosition(i);
			if (data != null) {
				tiles.add(new Tile(data));
			}
		}
		// An empty result replaces the tiles only when there were none. After this step
		// SymeRexAppWidget.tiles is therefore never null, and a failed load keeps the old window
		// and its position.
		if (!tiles.isEmpty() || SymeRexAppWidget.tiles == null) {
			SymeRexAppWidget.tiles = tiles;
			SymeRexAppWidget.resetTileIndex(getFilesDir());
		}
		Log.d(TAG, "widget has " + SymeRexAppWidget.tiles.size() + " tiles");
	}

	private void showTile(int appWidgetId, Tile tile) {
		AppWidgetManager manager = AppWidgetManager.getInstance(this);
		Resources res;
		RemoteViews views;
		// A null tile, which comes from an empty list, gets the placeholder with the app name and
		// a no-content text, and no open action.
		if (tile != null) {
			res = tile.getResources(this);
			views = new RemoteViews(getPackageName(), res.getLayoutId());
			views.setTextViewText(res.getTitleViewId(), res.getThirdText());
			views.setTextViewText(res.getFirstTextId(), res.getFirstText());
			views.setTextViewText(res.getSecondTextId(), res.getSecondText());
			Bitmap image = getImage(tile.getData());
			if (image != null) {
				views.setImageViewBitmap(res.getImageId(), image);
			} else {
				views.setImageViewResource(res.getImageId(), res.getIconId());
			}
			PendingIntent open = getOpenIntent(appWidgetId, tile.getData());
			// The image and both text lines open the same item. The buttons below are wired in
			// both branches, so even the placeholder can be refreshed or stepped.
			views.setOnClickPendingIntent(res.getImageId(), open);
			views.setOnClickPendingIntent(res.getFirstTextId(), open);
			views.setOnClickPendingIntent(res.getSecondTextId(), open);
		} else {
			res = Tile.getLayoutResources();
			views = new RemoteViews(getPackageName(), res.getLayoutId());
			views.setTextViewText(res.getTitleViewId(), getString(R.string.app_name));
			views.setTextViewText(res.getFirstTextId(), "");
			views.setTextViewText(res.getSecondTextId(), getString(R.string.widget_no_content));
			views.setImageViewResource(res.getImageId(), res.getIconId());
		}

		ComponentName provider = getProvider(manager, appWidgetId);
		views.setOnClickPendingIntent(res.getPrevButtonId(), getButtonIntent(provider, "PREV", appWidgetId));
		views.setOnClickPendingIntent(res.getNextButtonId(), getButtonIntent(provider, "NEXT", appWidgetId));
		views.setOnClickPendingIntent(res.getRefreshButtonId(), getButtonIntent(provider, "REFRESH", appWidgetId));
		manager.updateAppWidget(appWidgetId, views);
	}

	/**
	 * The provider that owns the widget, so a subclass of SymeRexAppWidget gets its own buttons.
	 */
	private ComponentName getProvider(AppWidgetManager manager, int appWidgetId) {
		AppWidgetProviderInfo info = manager.getAppWidgetInfo(appWidgetId);
		// When the manager has no info for the id, the buttons go to SymeRexAppWidget itself.
		return info != null && info.provider != null ? info.provider : new ComponentName(this, SymeRexAppWidget.class);
	}

	private PendingIntent getButtonIntent(ComponentName provider, String action, int appWidgetId) {
		Intent intent = new Intent(action);
		intent.setComponent(provider);
		// SymeRexAppWidget.onReceive reads the widget id back from the data
		intent.setData(Uri.parse(String.valueOf(appWidgetId)));
		// Request code 0 is shared, but the intents differ in action, data and component. Each
		// widget and button therefore keeps its own PendingIntent, and FLAG_UPDATE_CURRENT only
		// refreshes the extras of a matching one.
		return PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	/**
	 * Opens the item's details page; the extras let the app log a launch from the widget
	 * (BaseMobileActivity.logAppLaunchEvent). An item with no details page opens the home page.
	 */
	private PendingIntent getOpenIntent(int appWidgetId, WidgetData data) {
		String path = UIUtils.getDetailsPath(new ContentData(data.toTile()));
		if (path == null || path.length() == 0) {
			path = PathHelper.getHome();
		}
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(path));
		intent.setPackage(getPackageName());
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("com.symerex.client.connect.core.APP_LAUNCH_TYPE", "widget");
		intent.putExtra("widget_selected_json_string", data.toJsonString());
		// Using the widget id as the request code gives each widget its own PendingIntent.
		// FLAG_UPDATE_CURRENT puts the shown tile's extras into it each time.
		return PendingIntent.getActivity(this, appWidgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	/**
	 * The item's thumbnail, kept in SymeRexAppWidget.cache by URL; null when it has none or it
	 * cannot be fetched.
	 */
	private Bitmap getImage(WidgetData data) {
		String thumbnailId = data.getThumbnailId();
		if (thumbnailId == null || thumbnailId.length() == 0) {
			return null;
		}
		URL url = new MobiRestURL(WidgetModels.getInstance().getRestConnector(this).getSettings())
				.getThumbnailURL(thumbnailId, IMAGE_WIDTH, IMAGE_HEIGHT, true, data.getThumbnailFormat());
		if (url == null) {
			return null;
		}
		// The key is the full URL, so the same thumbnail at another size or format is cached
		// separately.
		String key = url.toString();
		// The lock is held only for the lookup and the store, never during the download, so a slow
		// fetch does not block other users of the cache.
		synchronized (SymeRexAppWidget.cache) {
			Bitmap cached = (Bitmap) SymeRexAppWidget.cache.get(key);
			if (cached != null) {
				return cached;
			}
		}

		Bitmap bitmap = null;
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) url.openConnection();
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			// Any status other than 200 gives no bitmap, and so does a body the decoder cannot
			// read; nothing is cached then.
			if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
				InputStream in = connection.getInputStream();
				try {
					bitmap = BitmapFactory.decodeStream(in);
				} finally {
					in.close();
				}
			}
		} catch (IOException e) {
			Log.w(TAG, "getImage: " + key + ": " + e.getMessage());
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}

		if (bitmap != null) {
			synchronized (SymeRexAppWidget.cache) {
				// Reaching 40 entries empties the whole cache rather than dropping one entry, so
				// the 41st image starts a new cache of one.
				if (SymeRexAppWidget.cache.size() >= IMAGE_CACHE_SIZE) {
					SymeRexAppWidget.cache.clear();
				}
				SymeRexAppWidget.cache.put(key, bitmap);
			}
		}
		return bitmap;
	}
}
