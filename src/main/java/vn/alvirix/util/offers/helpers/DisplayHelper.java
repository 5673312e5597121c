/*
 * Keeps one shared set of display values and typefaces for drawing offer views. The static
 * initializer fills pixel density and a bitmap scale once; initTypeface then loads the regular,
 * bold and italic faces. The getters only read what those steps stored and return null for any
 * face not yet loaded. Each face is first looked up as a classpath resource, which is copied to a
 * file on external storage and built from there, and otherwise taken from the app's assets.
 */
package vn.alvirix.util.offers.helpers;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Environment;
import android.util.DisplayMetrics;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import vn.alvirix.util.ads.AlvirixAdsHelper;

/**
 * Util đơn vị hiển thị
 * 
 */
public class DisplayHelper {
	private float pixelPerDp;
	private float bitmapScale;
	protected Typeface tf;
	protected Typeface tfBold;
	protected Typeface tfItalic;
	private static DisplayHelper displayUtils;
	static {
		init();
	}

	public static void init() {
		if (displayUtils == null) {
			displayUtils = new DisplayHelper();
			DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();
			displayUtils.pixelPerDp = dm.density;
			// The float cast avoids integer division: a lower dimension of 1080 gives 1.5, and 480
			// gives about 0.667.
			displayUtils.bitmapScale = (float) AlvirixAdsHelper.getLowerDimensionSize() / 720;
		}
	}
	
	/**
	 * Rounds to nearest for non-negative input by adding 0.5 before truncating: 3 dp at density
	 * 1.5 gives 4.5 + 0.5 = 5 px.
	 */
	public static int pixelFromDp(int dp) {
		return (int) (dp * displayUtils.pixelPerDp + 0.5f);
	}
	
	/**
	 * Faces already loaded are kept, so repeated calls only retry the missing ones; the asset
	 * fallback calls context.getAssets(), so context must be non-null whenever a classpath copy
	 * fails.
	 */
	public static void initTypeface(Class attributeClazz, Context context) {
		if(displayUtils.tf == null) {
			displayUtils.tf = fileStreamTypeface(attributeClazz, "/vn/alvirix/util/offers/data/resources/text.ttf");
		}
		if(displayUtils.tf == null) {
			displayUtils.tf = createTypefaceFromAsset(context.getAssets(), "text.ttf");
		}
		if(displayUtils.tfBold == null) {
			displayUtils.tfBold = fileStreamTypeface(attributeClazz, "/vn/alvirix/util/offers/data/resources/text_bold.ttf");
		}
		if(displayUtils.tfBold == null) {
			displayUtils.tfBold = createTypefaceFromAsset(context.getAssets(), "text_bold.ttf");
		}
		if(displayUtils.tfItalic == null) {
			displayUtils.tfItalic = fileStreamTypeface(attributeClazz, "/vn/alvirix/util/offers/data/resources/text_italic.ttf");
		}
		if(displayUtils.tfItalic == null) {
			displayUtils.tfItalic = createTypefaceFromAsset(context.getAssets(), "text_italic.ttf");
		}
	}

	/**
	 * Returns null instead of throwing when the asset is missing or unreadable.
	 */
	public static Typeface createTypefaceFromAsset(AssetManager assetManager, String file) {
		Typeface tf = null;
		try {
			tf = Typeface.createFromAsset(assetManager, file);
		} catch (Exception ex) {
		}
		return tf;
	}

	public static Typeface getTypeface() {
		return displayUtils.tf;
	}

	public static Typeface getItalicTypeface() {
		return displayUtils.tfItalic;
	}

	public static Typeface getBoldTypeface() {
		return displayUtils.tfBold;
	}

	public static float getBitmapScale() {
		return displayUtils.bitmapScale;
	}
	
	public static Typeface fileStreamTypeface(Class attributeClazz, String fileName) {
		Typeface tf = null;
		InputStream in = attributeClazz.getResourceAsStream(fileName);
		if (in == null)
			return tf;
		String fileDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/data/alvirix/temp";
		File parentFile = new File(fileDir);
		// Gives up with null when the temp folder is absent and cannot be created.
		if (!parentFile.exists() && !parentFile.mkdirs()) {
			return tf;
		}
		// The resource path is mirrored under the temp folder, so a copy made by an earlier call
		// is found again at the same place.
		File destFile = new File(fileDir + "/" + fileName);
		if (destFile.exists()) {
			try {
				return Typeface.createFromFile(destFile);
			} catch (Exception ex) {
				// unreadable cached copy: fall through and write it again
				ex.printStackTrace();
			}
		} else {
			try {
				File dirs = destFile.getParentFile();
				dirs.mkdirs();
				destFile.createNewFile();
			} catch (IOException ex) {
				ex.printStackTrace();
				return tf;
			}
		}
		try {
			int size = in.available();
			// available() is only an estimate, and may be 0 for a packaged resource
			byte[] buffer = new byte[Math.max(size, 1024)];
			BufferedOutputStream buffOut = new BufferedOutputStream(new FileOutputStream(destFile));
			int count = 0;
			// With a buffer of at least 1024 bytes, read does not return 0 here, so the loop ends
			// at end of stream (-1).
			while ((count = in.read(buffer)) > 0) {
				buffOut.write(buffer, 0, count);
			}
			buffOut.close();
			try {
				tf = Typeface.createFromFile(destFile);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		} catch (Exception ex) {
		}
		return tf;
	}
}
