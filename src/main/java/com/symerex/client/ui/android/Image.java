/*
 * Carries one request's URL, weakly held target view, decoded bitmap and cached file path between
 * threads.
 */
package com.symerex.client.ui.android;

import android.graphics.Bitmap;

import java.lang.ref.WeakReference;

class Image {
	String url;
	WeakReference view;
	Bitmap bitmap;
	String localUrl;
}
