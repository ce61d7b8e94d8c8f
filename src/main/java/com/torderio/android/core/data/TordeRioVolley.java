/*
 * A static holder: init fills both fields once, and the getters return null until it has run. The
 * image loader shares the request queue and keeps bitmaps in an LruCache, keyed by the string the
 * loader passes.
 */
package com.torderio.android.core.data;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

/**
 * The SDK's one Volley request queue and image loader. init may be called any number of times; the
 * first call sets them up on the application context.
 */
public class TordeRioVolley {

	private static RequestQueue requestQueue;
	private static ImageLoader imageLoader;

	public static synchronized void init(Context context) {
		if (requestQueue != null)
			return;

		// The application context keeps the queue from holding on to the caller's activity.
		requestQueue = Volley.newRequestQueue(context.getApplicationContext());

		// In-memory cache for the loaded images, an eighth of the heap, counted in bytes
		final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				// Sizes match the unit of the maximum, so on a 256 MB heap the cache keeps up to
				// 32 MB of bitmaps and evicts the least recently used first.
				return bitmap.getByteCount();
			}
		};

		imageLoader = new ImageLoader(requestQueue, new ImageLoader.ImageCache() {
			@Override
			public Bitmap getBitmap(String url) {
				return cache.get(url);
			}

			@Override
			public void putBitmap(String url, Bitmap bitmap) {
				cache.put(url, bitmap);
			}
		});
	}

	public static RequestQueue getRequestQueue() {
		return requestQueue;
	}

	public static ImageLoader getImageLoader() {
		return imageLoader;
	}
}
