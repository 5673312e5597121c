/*
 * Holds the fallback size assumed for downloads that report none, and the relative download
 * folder.
 */
package vn.alvirix.util.offers.data.apkloader;

import java.io.File;

public class Constants {
	
	
	protected static final int FILE_DOWNLOAD_CAPACITY_CONSTANT = 21344284;//default file size
	public static final String DOWNLOAD_PATH = File.separator + "alvirix_setup" + File.separator;
}
