package vn.alvirix.util.ads;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import vn.alvirix.util.SdkTestCase;

/**
 * Plays the ad page's part, which Robolectric's WebView does not: the load finishing, a load
 * error, and the page's calls to the AndroidWebInterface bridge.
 */
public class WebAdPage implements AdEventInterface {

	/**
	 * Events in the order they arrive.
	 */
	public final List<String> events = new ArrayList<String>();

	public void onAdViewLoaded() {
		events.add("loaded");
	}

	public void onLoadAdError(ErrorCode errorCode) {
		// The suffix makes an exact-list assertion fail when an error is delivered off the main
		// thread.
		events.add("error " + errorCode + (Looper.myLooper() == Looper.getMainLooper() ? "" : " off the main thread"));
	}

	public void onAdViewClose() {
		events.add("closed");
	}

	public static WebView webView(AlvirixAdView adView) throws Exception {
		Field field = AlvirixAdView.class.getDeclaredField("mAdView");
		field.setAccessible(true);
		return (WebView) field.get(adView);
	}

	/** Waits until the ad view has loaded an ad URL, and returns it. */
	public static String awaitAdUrl(AlvirixAdView adView) throws Exception {
		final WebView webView = webView(adView);
		SdkTestCase.waitFor(() -> {
			String url = shadowOf(webView).getLastLoadedUrl();
			// about:blank is skipped so a blank page loaded before the ad is not taken as the ad
			// URL.
			return url != null && !url.equals("about:blank");
		});
		return shadowOf(webView).getLastLoadedUrl();
	}

	/** The page loads, its script reports the status, and the load finishes. */
	public static void finish(AlvirixAdView adView, String status) throws Exception {
		WebView webView = webView(adView);
		String url = awaitAdUrl(adView);
		// The status must arrive between page start and page finish, as the page's script would
		// send it. The finish is what shows or hides the ad.
		shadowOf(webView).getWebViewClient().onPageStarted(webView, url, null);
		bridge(adView, "setError", status);
		shadowOf(webView).getWebViewClient().onPageFinished(webView, url);
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static void bridge(AlvirixAdView adView, String method, String argument) throws Exception {
		// Null when the interface was not added (see the API 16 test). Methods are called by name
		// with one String argument.
		Object bridge = shadowOf(webView(adView)).getJavascriptInterface("AndroidWebInterface");
		bridge.getClass().getMethod(method, String.class).invoke(bridge, argument);
	}
}
