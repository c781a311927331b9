/*
 * Caches remote images for views in memory and on disk, revalidating them with conditional HTTP
 * GETs. getImageManager builds one shared instance with a worker HandlerThread, loads persisted
 * metadata from urls.cache, drops expired entries and registers a callback that stops the worker,
 * writes metadata back and recycles bitmaps. fetchDrawableOnThread renders res: and file: URLs
 * directly and otherwise applies a fresh memory bitmap or queues work; the worker calls
 * fetchDrawable. The static maps are used from both threads.
 */
package com.symerex.client.ui.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

import unnamed.ByteArrayData;
import unnamed.Callback;
import unnamed.ResourceHelper;
import unnamed.TaskRunner;

public class ImageManager {

	private static final boolean DEBUG = false;

	private static final String TAG = "imagemanager";

	private static final String RES_SCHEME = "res:";

	private static final String FILE_SCHEME = "file:";

	private static final String URLMAP ="urls.cache";

	private static final int THIRTYONE_DAY_SECS = 31 * 24 * 60 * 60;

	/**
	 * URL to a WeakReference of its decoded Bitmap, so this map alone does not keep a bitmap
	 * alive.
	 */
	final static Map bitmapMap = new ConcurrentHashMap();

	/**
	 * URL to the serialized ImageMetadata text; loaded from urls.cache, pruned by cleanUpExpired
	 * and rebuilt from storedUrlsMeta at shutdown.
	 */
	final static Properties storedUrls = new Properties();

	final static Map storedUrlsMeta = new ConcurrentHashMap();

	final static Map badUrls = new HashMap();

	private String cacheDir;

	static String cacheFile;

	static ImageManager imageManager;

	private ImageHandler handler;

	private ImageManager(Context context) {
		HandlerThread thread = new HandlerThread("ImageManagerWorker");
		thread.start();

		handler = new ImageHandler(thread.getLooper());
		cacheDir = context.getCacheDir().getAbsolutePath();
	}

	/**
	 * Expired entries lose their cache file and memory bitmap and leave storedUrls; the rest
	 * become live entries in storedUrlsMeta. Removal waits until the key iteration ends because
	 * the Hashtable-backed key set's iterator is fail-fast.
	 */
	public static void cleanUpExpired() {
		Date now = new Date();
		Set<Object> keys = storedUrls.keySet();
		String urlHash;
		ImageMetadata metadata;
		List expiredKeys = new ArrayList();

		Iterator keyIterator = keys.iterator();
		while (keyIterator.hasNext()) {
			urlHash = (String) keyIterator.next();
			metadata = new ImageMetadata(imageManager, (String) storedUrls
					.getProperty(urlHash));
			// Only the Expires date counts here; entries past their max-age but not expired are
			// kept and revalidated later.
			if (metadata.isExpired(now)) {
				// clean up file on disk
				if (metadata.getLocalUrl() != null) {
					File file = new File(metadata.getLocalUrl());
					if (!file.delete())
						Log.d(TAG, "Unable to delete expired image " + metadata.getLocalUrl());
				}
				bitmapMap.remove(urlHash);
				expiredKeys.add(urlHash);
			} else {
				storedUrlsMeta.put(urlHash, metadata);
			}
		}
		keyIterator = expiredKeys.iterator();
		while (keyIterator.hasNext()) {
			storedUrls.remove(keyIterator.next());
		}
	}

	private ImageMetadata createImageMeta(HttpResponse res, long now, String srcUrl) {
		return updateImageMeta(res, null, now, srcUrl);
	}

	private HttpResponse fetch(String srcUrl, String lastModified)
	throws MalformedURLException, IOException {
		DefaultHttpClient hc = new DefaultHttpClient();
		HttpGet get = new HttpGet(srcUrl);
		// With a known Last-Modified the request is conditional, letting the server answer 304
		// instead of resending the image.
		if (lastModified != null) {
			get.addHeader("If-Modified-Since", lastModified);
		}
		HttpResponse res = hc.execute(get);
		return res;
	}

	/**
	 * Runs on the worker thread. A fresh, live memory entry is returned directly; otherwise the
	 * URL is requested, a 304 reuses the memory or disk copy after refreshing metadata, and a full
	 * response is decoded and cached if isCacheable allows. Returns null when nothing decodes,
	 * which makes ImageHandler mark the URL as bad.
	 */
	final Bitmap fetchDrawable(String url) {
		Bitmap bitmap = null;
		ImageMetadata metadata = (ImageMetadata) storedUrlsMeta.get(url);
		boolean stale = false;
		if (metadata == null || metadata.isStale(new Date())) {
			stale = true;
		}
		if (!stale && bitmapMap.containsKey(url)
				&& bitmapMap.get(url) != null) {
			bitmap = (Bitmap) ((WeakReference) bitmapMap.get(url)).get();
			if (bitmap != null && !bitmap.isRecycled()) {
				return bitmap;
			}
			bitmapMap.remove(url);
			bitmap = null;
		}

		try {
			long now = System.currentTimeMillis();
			HttpResponse res = fetch(url, (metadata != null ? metadata
					.getLastModified() : null));

			// non-cached or stale entry (requires server revalidation)
			boolean returns304 = false;
			StatusLine line = res.getStatusLine();
			if (line != null && line.getStatusCode() == 304) {
				returns304 = true;
			}

			if (returns304) {
				updateImageMeta(res, metadata, now, url);

				if (bitmapMap.containsKey(url)) {
					bitmap = (Bitmap) ((WeakReference) bitmapMap.get(url)).get();
					if (bitmap == null || bitmap.isRecycled()) {
						// When the refreshed metadata is fresh, the recursive call drops the dead
						// memory entry, so its own 304 then decodes the local file instead.
						return fetchDrawable(url);
					}
				} else if (metadata != null) {
					bitmap = BitmapFactory.decodeFile(metadata.getLocalUrl());
					if (bitmap != null) {
						bitmapMap.put(url, new WeakReference(bitmap));
					} else {
						// the local file is gone, so metadata is dropped and the image downloaded again
						storedUrlsMeta.remove(url);
						return fetchDrawable(url);
					}
				}
			}

			if (bitmap == null) {
				// Reached for any non-304 response, or a 304 with neither a memory entry nor
				// metadata; an error body that does not decode returns null.
				bitmap = BitmapFactory.decodeStream(res.getEntity()
						.getContent());
				if (bitmap == null) {
					return null;
				}

				// check whether need to cache this image
				ImageMetadata newMetadata = createImageMeta(res, now, url);
				boolean cacheable = isCacheable(newMetadata, res);
				if (cacheable) {
					bitmapMap.put(url, new WeakReference(bitmap));

					String localUrl = storeImageToFile(url, bitmap);
					newMetadata.setLocalUrl(localUrl);

					storedUrlsMeta.put(url, newMetadata);
				}
			}
			return bitmap;
		} catch (MalformedURLException e) {
		} catch (IOException e) {
			// On a network failure the last known copy is used: a live memory bitmap, otherwise
			// the cached file named by the metadata.
			if (bitmapMap.containsKey(url)) {
				bitmap = (Bitmap) ((WeakReference) bitmapMap.get(url)).get();
				if (bitmap != null && !bitmap.isRecycled()) {
					return bitmap;
				}
			} else if (metadata != null) {
				return BitmapFactory.decodeFile(metadata.getLocalUrl());
			}
		} catch (Exception e) {
		}
		return null;
	}

	public static ImageManager getImageManager(Context context,
			TaskRunner taskRunner) {
		if (imageManager != null) {
			return imageManager;
		}
		imageManager = new ImageManager(context);

		cacheFile = context.getCacheDir() + "/" + URLMAP;
		try {
			File file = new File(cacheFile);
			if (file.exists()) {
				InputStream in = new FileInputStream(cacheFile);
				storedUrls.load(in);
				in.close();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// insurance to clean up expired images
		cleanUpExpired();

		final HandlerThread thread = (HandlerThread) imageManager.handler
		.getLooper().getThread();
		// release the reference to the bitmaps on exit

		taskRunner.execute(new Callback() {
			public final void call(Object[] args) {
				// the bitmaps should be released when the HandlerThread
				// finishes
				try {
					// Spins until quit succeeds; quitting the worker's looper discards queued
					// loads before the metadata is written.
					while (!thread.quit())
						;

					File file = new File(cacheFile);
					if (!file.exists()) {
						file.createNewFile();
					}

					// Cleared first so entries dropped from storedUrlsMeta during the session,
					// such as expired ones, are not written back.
					storedUrls.clear();

					String url;
					ImageMetadata metadata;
					Set keys = storedUrlsMeta.keySet();
					Iterator iter = keys.iterator();
					while (iter.hasNext()) {
						url = (String) iter.next();
						metadata = (ImageMetadata) storedUrlsMeta.get(url);
						storedUrls.put(url, metadata.toString());
					}

					OutputStream out = new FileOutputStream(cacheFile);
					storedUrls.store(out, "Urls cached locally");
					out.close();

					// Bitmaps are recycled only after the metadata is saved, and the singleton is
					// reset so the next getImageManager builds a new instance.
					releaseBitmaps();

					imageManager = null;
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

		}, thread, null);
		return imageManager;
	}

	/**
	 * Caches only responses with a Cache-control header lacking no-cache, a Last-Modified value
	 * and a max-age under 2678400 s. E.g. 'public' plus Last-Modified takes the 2592000 s default
	 * and passes; 'max-age=31536000' fails.
	 */
	private boolean isCacheable(ImageMetadata er, HttpResponse res) {

		boolean cacheable = false;
		Header cacheHeader = res.getLastHeader("Cache-control");
		String cacheControl = (null == cacheHeader ? null : cacheHeader
				.getValue());

		if ((cacheControl != null) && !cacheControl.contains("no-cache")) {
			cacheable = er.getLastModified() != null
			&& er.getMaxAge() < THIRTYONE_DAY_SECS;
		}
		return cacheable;
	}

	/**
	 * Recycles every still-reachable cached bitmap and empties the map; lookups treat recycled
	 * bitmaps as missing.
	 */
	public static void releaseBitmaps() {
		Collection entries = bitmapMap.values();
		Iterator entryItr = entries.iterator();

		while (entryItr.hasNext()) {
			Bitmap bitmap = (Bitmap) ((WeakReference) entryItr.next()).get();
			if (bitmap != null) {
				bitmap.recycle();
			}
		}
		bitmapMap.clear();
	}

	/**
	 * Cuts from the first dot, so 'icon.png' becomes 'icon' and 'a.b.png' becomes 'a'; a leading
	 * dot is kept because the index must exceed 0.
	 */
	private void renderImageFromDrawable(String imageName, View view) {
		String name = imageName;
		int extIndex = name.indexOf('.');
		if (extIndex > 0) {
			name = name.substring(0, extIndex);
		}
		int resId = AndroidUiLib.drawable(name);
		if (view instanceof ImageView) {
			((ImageView) view).setImageResource(resId);
		} else {
			view.setBackgroundResource(resId);
		}
	}

	private void renderImageFromFile(String imageName, View view) {
		if (view instanceof ImageView) {
			((ImageView) view).setImageURI(Uri.parse(imageName));
		} else {
			view.setBackgroundDrawable(new BitmapDrawable(Uri.parse(imageName).getPath()));
		}
	}

	/**
	 * Writes the bitmap as PNG under the cache directory, named by the encoded hash of the URL
	 * bytes, and returns that path for the metadata's local file.
	 */
	private String storeImageToFile(String remoteUrl, Bitmap bitmap) {
		ResourceHelper helper = new ResourceHelper();
		ByteArrayData data = new ByteArrayData(remoteUrl.getBytes());
		byte[] url = helper.hash(data);
		String base64Url = helper.encode(url).toString();
		String localUrl = new StringBuilder().append(cacheDir).append("/").append(base64Url).toString();

		Log.d(TAG, "remote = " + remoteUrl + ", local = " + localUrl);

		try {
			File file = new File(localUrl);
			file.createNewFile();
			FileOutputStream fos = new FileOutputStream(localUrl);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
			fos.getFD().sync();
			fos.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return localUrl;
	}

	/**
	 * Builds metadata from response headers, or updates the given one. Last-Modified and Expires
	 * replace old values only when present, since a 304 may omit them, while max-age and the TTL
	 * are always reset from now.
	 */
	private ImageMetadata updateImageMeta(HttpResponse res, ImageMetadata er, long now, String url) {
		// default max age of 30 days, in seconds
		final int defMaxAge = 2592000;

		// default behavior is to cache images that satisfy cache-control
		String lastModified = null;
		String expires = null;
		int maxAge = defMaxAge;

		Header cacheHeader = res.getLastHeader("Cache-control");
		String cacheControl = (null == cacheHeader ? null : cacheHeader
				.getValue());
		// E.g. 'max-age=600, public': stripping through 'max-age=' leaves '600, public', stripping
		// from the first comma leaves '600'. A non-numeric value throws, which ends fetchDrawable
		// with null.
		if (null != cacheControl && cacheControl.contains("max-age=")) {
			// "Cache-control: private, max-age=31536000"
			String temp = cacheControl.replaceAll(".*max-age=", "");
			temp = temp.replaceAll(",.*", "");
			maxAge = Integer.parseInt(temp);
		}

		Header lastModifiedHeader = res.getLastHeader("Last-Modified");
		lastModified = (null == lastModifiedHeader ? null
				: lastModifiedHeader.getValue());

		Header expiresHeader = res.getLastHeader("Expires");
		expires = (null == expiresHeader ? null : expiresHeader.getValue());

		if (er != null) {
			if (lastModified != null) {
				er.setLastModified(lastModified);
			}
			if (expires != null) {
				er.setExpires(expires);
			}
			er.setMaxAge(maxAge);
			er.updateTTL(now, maxAge);
		} else {
			er = new ImageMetadata(this, lastModified, maxAge, expires, null, now, url);
		}
		return er;
	}

	/**
	 * URLs without ':' are ignored. Memory hits are applied at once on the calling thread;
	 * otherwise the view's tag is set to the final URL and work is queued to the worker, whose
	 * result is applied only while the tag still matches.
	 */
	public void fetchDrawableOnThread(String url, View vw) {
		final View view = vw;

		if (url.contains(":")) {
			if (url.startsWith(RES_SCHEME)) {
				renderImageFromDrawable(url.substring(RES_SCHEME.length()), view);
			} else if (url.startsWith(FILE_SCHEME)) {
				renderImageFromFile(url, view);
			} else {
				// Placeholders take the view's layout size, e.g. width 120 turns
				// '.../img?w=<width>' into '.../img?w=120'.
				if (url.contains("<width>")) {
					url = url.replace("<width>", String.valueOf(
							view.getLayoutParams().width));
				}
				if (url.contains("<height>")) {
					url = url.replace("<height>", String.valueOf(
							view.getLayoutParams().height));
				}

				final Image image = new Image();
				image.url = url;

				boolean doRequest = true;
				ImageMetadata metadata = (ImageMetadata) storedUrlsMeta.get(url);
				if (metadata != null) {
					Date now = new Date();
					// Expired entries fall through to a fresh download; fresh ones skip the
					// network; stale but unexpired ones are revalidated by a conditional request.
					if (metadata.isExpired(now)) {
						// Other views may still draw the old bitmap, so it is dropped, not recycled.
						bitmapMap.remove(url);
						storedUrlsMeta.remove(url);
					} else if (!metadata.isStale(now)) {
						doRequest = false;

						if (bitmapMap.containsKey(url)) {
							Bitmap cachedBitmap = (Bitmap)((WeakReference) bitmapMap.get(url)).get();
							if (cachedBitmap != null && !cachedBitmap.isRecycled()) {
								if (view instanceof ImageView) {
									((ImageView) view).setImageBitmap(cachedBitmap);
								} else {
									view.setBackgroundDrawable(new BitmapDrawable(cachedBitmap));
								}
							} else {
								// doRequest stays false here, so only the nested call, which now
								// takes the local-file branch, decides what is loaded.
								bitmapMap.remove(url);
								// retry without the stale in-memory entry
								fetchDrawableOnThread(url, view);
							}
						} else {
							String localUrl = metadata.getLocalUrl();
							File fd = new File(localUrl);
							if (fd.exists()) {
								image.localUrl = localUrl;
								view.setTag(url);
								image.view = new WeakReference(view);
								Message m = Message.obtain(handler, ImageHandler.DECODE_LOCAL, image);
								handler.sendMessage(m);
							} else {
								if (view instanceof ImageView) {
									((ImageView) view).setImageDrawable(view.getBackground());
								} else {
									view.setBackgroundDrawable(null);
								}
								doRequest = true;
							}
						}
					}
				}
				if (doRequest) {
					image.view = new WeakReference(view);
					// The tag is set before queuing so the result's tag check matches this
					// request; a later call for another URL replaces it.
					view.setTag(url);
					Message m = Message.obtain(handler, ImageHandler.QUEUE_URL, image);
					handler.sendMessage(m);
				}
			}
		}
	}
}
