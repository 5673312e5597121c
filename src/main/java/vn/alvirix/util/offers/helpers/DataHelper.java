/*
 * Holds small static helpers for the offer code: a thousands-grouping number format, a
 * fixed-buffer stream copy, and download paths built by joining the external storage root,
 * Constants.DOWNLOAD_PATH and a file name.
 */
package vn.alvirix.util.offers.helpers;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.text.NumberFormat;

import vn.alvirix.util.offers.data.apkloader.Constants;

public class DataHelper {

	public static final NumberFormat NUMBER_FORMAT = new DecimalFormat("###,###,###");

	/**
	 * Copies in 1024-byte chunks until read returns -1; neither stream is closed here, so the
	 * caller keeps that duty.
	 */
	public static void CopyStream(InputStream is, OutputStream os) {
		final int buffer_size = 1024;
		try {
			byte[] bytes = new byte[buffer_size];
			while (true) {
				int count = is.read(bytes, 0, buffer_size);
				if (count == -1)
					break;
				os.write(bytes, 0, count);
			}
		} catch (Exception ex) {
			// a copy cut short must not pass for a whole one
			throw new RuntimeException(ex);
		}
	}
	
	public static String getFileRootDownload(Context mContext) {
		File dataDir = Environment.getExternalStorageDirectory();
		return dataDir.toString() + Constants.DOWNLOAD_PATH;
	}

	public static String getFileDownload(Context mContext, String filename) {
		return getFileRootDownload(mContext) + filename;
	}
}
