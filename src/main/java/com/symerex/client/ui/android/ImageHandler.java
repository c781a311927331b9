/*
 * Runs image loading on the looper it is given and hands results back to views. A QUEUE_URL
 * message posts a job to this same looper; the job skips URLs that failed under a minute ago,
 * otherwise downloads through ImageManager.fetchDrawable and records failures in badUrls, then
 * sends URL_LOADED. DECODE_LOCAL decodes a cached file, caches it weakly and also sends
 * URL_LOADED. URL_LOADED posts to the target view's own queue, which applies the bitmap only while
 * the view's tag still equals the image URL.
 */
package com.symerex.client.ui.android;

import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

class ImageHandler extends Handler {

	/**
	 * Constructor.
	 * 
	 * @param looper
	 *            the looper. Typically this will be a HandlerThread.
	 */
	ImageHandler(Looper looper) {
		super(looper);
	}

	private static final long ONE_MIN_MILLISECS = 60 * 1000;

	static final int QUEUE_URL = 0x1;

	static final int URL_LOADED = 0x2;

	static final int DECODE_LOCAL = 0x3;

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case QUEUE_URL:
			final Image image = (Image) msg.obj;
			Runnable backgroundLoader = new Runnable() {
				public void run() {
					boolean determineAsset = true;
					// badUrls maps a URL to the time its last fetch gave no bitmap; a failure at
					// t=0 blocks retries until more than 60000 ms have passed.
					if (ImageManager.badUrls.containsKey(image.url)) {
						long time = System.currentTimeMillis();
						Long b = (Long) ImageManager.badUrls.get(image.url);
						long badUrlTime = b.longValue();
						if ((time - badUrlTime) > ONE_MIN_MILLISECS) {
							// try again every 60 seconds to retrieve the image
							ImageManager.badUrls.remove(image.url);
						} else {
							determineAsset = false;
						}
					}
					if (determineAsset) {
						image.bitmap = ImageManager.imageManager
								.fetchDrawable(image.url);
						if (image.bitmap == null) {
							ImageManager.badUrls.put(image.url, new Long(System
									.currentTimeMillis()));
						}
					}
					// Sent even when no bitmap was obtained; URL_LOADED then does nothing.
					ImageHandler.this.sendMessage(Message.obtain(
							ImageHandler.this, URL_LOADED, image));
				}
			};
			this.post(backgroundLoader);
			break;
		case DECODE_LOCAL:
			Image localImage = (Image) msg.obj;
			localImage.bitmap = BitmapFactory.decodeFile(localImage.localUrl);
			if (localImage.bitmap != null) {
				ImageManager.bitmapMap.put(localImage.url, new WeakReference(
						localImage.bitmap));
			}
			this.sendMessage(Message.obtain(ImageHandler.this, URL_LOADED,
					localImage));
			break;
		case URL_LOADED:
			final Image loadedImage = (Image) msg.obj;
			if (loadedImage.bitmap != null) {
				WeakReference ref = loadedImage.view;
				final View v = (View) ref.get();
				if (v != null) {
					Runnable queueImage = new Runnable() {
						public void run() {
							final View view = (View) loadedImage.view.get();
							// A view reused for another URL carries a new tag, so a late result
							// for the old URL is dropped instead of overwriting it.
							if ((view.getTag() != null)
									&& view.getTag().toString().equals(loadedImage.url)) {
								if (view instanceof ImageView) {
									((ImageView) view)
											.setImageBitmap(loadedImage.bitmap);
								} else {
									view.setBackgroundDrawable(new BitmapDrawable(
											loadedImage.bitmap));
								}
							}
						}
					};
					v.post(queueImage);
				}
			}
			break;
		}
	}
}
