package vn.alvirix.util;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import adnetwork.AdNetworkStandIn;
import vn.alvirix.util.ads.AlvirixAdsHelper;
import vn.alvirix.util.ads.utils.offline.ListBannerManager;
import vn.alvirix.util.ads.video.AlvirixVideoAd;
import vn.alvirix.util.ads.video.VideoAdManager;
import vn.alvirix.util.ads.utils.offline.imageloader.ImageHandler;
import vn.alvirix.util.offers.OfferManager;
import vn.alvirix.util.offers.localpreference.LocalPreferenceManager;

/**
 * Runs a test against the ad network stand-in, with the SDK's singletons dropped before each test
 * so that no state or old storage folder carries over.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestCase {

	/**
	 * Static so static helpers such as ListBannerManagerTest.cache can reach the current test's
	 * server.
	 */
	protected static AdNetworkStandIn server;

	@After
	public void stopServer() {
		server.stop();
	}

	@Before
	public void startServer() throws Exception {
		// Singletons are dropped in each setup, so a getInstance in this test builds a new
		// instance and does not reuse one from an earlier test.
		server = new AdNetworkStandIn();
		server.start();
		resetSdk();
	}

	/** Drops the SDK's singletons, as a new start of the app would. */
	public static void resetSdk() throws Exception {
		clear(ListBannerManager.class, "listBannerManager");
		clear(ImageHandler.class, "imageHandler");
		clear(LocalPreferenceManager.class, "instance");
		clear(OfferManager.class, "offerManager");
		clear(VideoAdManager.class, "videoAdManager");
		clear(AlvirixVideoAd.class, "alvirixVideoAd");
		// Reset along with the singletons so that no screen width measured in an earlier test
		// carries over.
		Field screenWidth = AlvirixAdsHelper.class.getDeclaredField("mintScreenWidth");
		screenWidth.setAccessible(true);
		screenWidth.setInt(null, 0);
	}

	/**
	 * Fields are found by name, so a renamed SDK field fails here with NoSuchFieldException.
	 */
	private static void clear(Class<?> clazz, String field) throws Exception {
		Field f = clazz.getDeclaredField(field);
		f.setAccessible(true);
		f.set(null, null);
	}

	/** The host's manifest meta-data, empty until the test fills it. */
	public static Bundle hostMetaData() {
		// The bundle stays live after it is returned. Values put into it later are seen by any
		// code that reads the meta-data after that, as the tests do before building a LoadParam or
		// launching.
		Bundle metaData = new Bundle();
		Context context = RuntimeEnvironment.getApplication();
		shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
				.applicationInfo.metaData = metaData;
		return metaData;
	}

	/** Runs the main looper until the condition holds, as the app's main thread would. */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		// Gives up after 10 seconds. The looper runs every 20 ms while waiting, and once more
		// after the condition holds so callbacks posted in the last step also run.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A PNG of the given size, as the network serves banner images. */
	public static byte[] png(int width, int height) {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// PNG is lossless, so the quality of 100 has no effect on the bytes.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	/** The first view of that type in the tree, depth first. */
	public static <T extends View> T find(View view, Class<T> type) {
		// The view itself is checked before its children. Returns null when no view of the type is
		// in the tree.
		if (type.isInstance(view)) {
			return type.cast(view);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				T found = find(((ViewGroup) view).getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
