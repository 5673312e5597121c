package vn.alvirix.util.offers.data.imageloader;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * A folder of downloaded images under external storage, or under the app's cache folder when
 * external storage is not mounted.
 */
public class FileCache {

	private File cacheDir;

	public FileCache(Context context, String dir) {
		// The choice is made once, here; a later mount or unmount does not move the folder.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			cacheDir = new File(Environment.getExternalStorageDirectory(), dir);
		} else {
			cacheDir = new File(context.getCacheDir(), dir);
		}
		cacheDir.mkdirs();
	}

	/**
	 * The file of the url, named by the url's hash.
	 */
	public File getFile(String url) {
		// The name can be negative, e.g. "-12345".
		return new File(cacheDir, String.valueOf(url.hashCode()));
	}

	public void clear() {
		// Only files directly in the folder are deleted; the list is null when the folder cannot
		// be read.
		File[] files = cacheDir.listFiles();
		if (files != null) {
			for (File file : files) {
				file.delete();
			}
		}
	}
}
