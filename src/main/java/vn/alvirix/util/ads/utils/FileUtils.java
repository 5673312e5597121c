package vn.alvirix.util.ads.utils;

import android.os.Environment;

import java.io.File;
import java.io.IOException;

public class FileUtils {

	/**
	 * The file at external storage + folder + name.
	 */
	public static File getFile(String folder, String name) {
		// The folder is joined as a string, so it must start with a separator, e.g. "/data".
		return new File(Environment.getExternalStorageDirectory() + folder, name);
	}

	/**
	 * The same file, its folders made and the file emptied, for the caller to append to.
	 */
	public static File getNewFile(String folder, String name) throws IOException {
		File file = getFile(folder, name);
		file.getParentFile().mkdirs();
		// Deleting and then creating leaves an empty file whether or not one existed.
		file.delete();
		file.createNewFile();
		return file;
	}
}
