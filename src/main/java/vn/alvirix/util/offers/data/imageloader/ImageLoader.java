/*
 * Resolves an image URL to a bitmap through three levels: an in-memory map, then a FileCache file
 * named by the URL's hash, then an HTTP download written into that file and decoded from it.
 * displayImage records which URL each view last asked for. When a background load finishes, it
 * sets the bitmap only if the view still maps to that URL, so a reused view never shows an older
 * image. Downloads run on three pool threads, and the bitmap is set on the main thread.
 */
package vn.alvirix.util.offers.data.imageloader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import vn.alvirix.util.offers.helpers.DataHelper;

/**
 * Loads images into views: from memory, else from the file cache, else downloaded in the
 * background.
 */
public class ImageLoader {

	/**
	 * Has no eviction, so each bitmap that decodes stays here for the life of the loader.
	 */
	private Map<String, Bitmap> memoryCache = new ConcurrentHashMap<String, Bitmap>();
	/**
	 * Weak keys let a view that nothing else holds drop out of the map.
	 */
	private Map<ImageView, String> imageViews = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
	private FileCache fileCache;
	private ExecutorService executorService = Executors.newFixedThreadPool(3);
	private Handler handler = new Handler(Looper.getMainLooper());

	public ImageLoader(Context context) {
		fileCache = new FileCache(context, "data/alvirix/images");
	}

	/**
	 * Sets a cached bitmap at once; otherwise downloads it in the background and sets it if the
	 * view still wants that url.
	 */
	public void displayImage(final String url, final ImageView imageView) {
		imageViews.put(imageView, url);
		Bitmap bitmap = memoryCache.get(url);
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
			return;
		}
		executorService.submit(new Runnable() {
			@Override
			public void run() {
				final Bitmap b = getBitmap(url);
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (b != null && url.equals(imageViews.get(imageView))) {
							imageView.setImageBitmap(b);
						}
					}
				});
			}
		});
	}

	/**
	 * The bitmap from the cache, else downloaded; null on failure.
	 */
	public Bitmap getBitmap(String url) {
		if (url == null) {
			return null;
		}
		Bitmap bitmap = memoryCache.get(url);
		if (bitmap != null) {
			return bitmap;
		}
		File file = fileCache.getFile(url);
		// A missing or undecodable file gives null and falls through to a download.
		bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
		if (bitmap == null) {
			try {
				HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
				conn.setConnectTimeout(30000);
				conn.setReadTimeout(30000);
				conn.setInstanceFollowRedirects(true);
				InputStream is = conn.getInputStream();
				OutputStream os = new FileOutputStream(file);
				DataHelper.CopyStream(is, os);
				os.close();
				is.close();
				bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
			} catch (Exception e) {
				return null;
			}
		}
		if (bitmap != null) {
			memoryCache.put(url, bitmap);
		}
		return bitmap;
	}
}
