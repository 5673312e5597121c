/*
 * Exercises AlvirixAdView against the local ad server: the request URL it builds, each widget
 * size's layout, how load results and page bridge calls become listener events, and closing,
 * clicking, refreshing and offline behaviour. Each test places the view in a RelativeLayout in the
 * activity's content frame. A WebAdPage records the events and drives the page load, since
 * Robolectric's WebView runs no page. Steps that post to the main thread are followed by idling
 * the main looper before asserting.
 */
package vn.alvirix.util.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import vn.alvirix.util.SdkTestCase;
import vn.alvirix.util.ads.AlvirixAdView.AnimationType;
import vn.alvirix.util.ads.AlvirixAdView.WidgetSize;

public class AlvirixAdViewTest extends SdkTestCase {

	private Activity activity;
	private AlvirixAdView adView;
	/**
	 * Shared by every view that place() creates in a test, so a test with several views sees all
	 * their events in one list, in order.
	 */
	private WebAdPage page = new WebAdPage();

	@Before
	public void placeTheAdInAHostLayout() {
		activity = Robolectric.setupActivity(Activity.class);
		activity.setContentView(new RelativeLayout(activity));
		adView = place();
	}

	/**
	 * Builds a fresh ad view, adds it with wrap-content RelativeLayout params and hooks up the
	 * recording listener; tests that need more than one ad call it again.
	 */
	private AlvirixAdView place() {
		AlvirixAdView view = new AlvirixAdView(activity);
		((ViewGroup) activity.findViewById(android.R.id.content)).addView(view, new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		view.setEventListener(page);
		return view;
	}

	@Test
	public void aSmallBannerIsRequestedShownAtItsSizeAndReported() throws Exception {
		adView.loadAd(WidgetSize.SMALL, AnimationType.NONE);
		String url = WebAdPage.awaitAdUrl(adView);
		assertTrue(url, url.startsWith(AlvirixAdsHelper.URL + "?"));
		// SMALL maps to widget_size=1 in the query, and the host's widget code is sent with it.
		assertTrue(url, url.contains("&widget_size=1&widget_code=test_widget&"));
		assertTrue(url, url.contains("&package=vn.alvirix.util&"));
		// The user agent parameter must not be sent empty.
		assertFalse(url, url.contains("&user_agent=&"));
		// The query ends with a hash of 32 uppercase hex digits.
		assertTrue(url, url.matches(".*&hash=[0-9A-F]{32}$"));
		// Until the page finishes loading, the view stays hidden.
		assertEquals(View.GONE, adView.getVisibility());

		// A status of "2|ok" counts as success: the view shows at 320x50 and the listener gets a
		// single loaded event.
		WebAdPage.finish(adView, "2|ok");
		assertEquals(View.VISIBLE, adView.getVisibility());
		assertEquals(320, adView.getLayoutParams().width);
		assertEquals(50, adView.getLayoutParams().height);
		assertEquals(Arrays.asList("loaded"), page.events);
	}

	@Test
	public void eachSizeLaysOutItsAdAndTheFullScreenOneComesFromItsOwnUrl() throws Exception {
		adView.loadAd(WidgetSize.LARGE, AnimationType.SCALE);
		WebAdPage.finish(adView, "2");
		WebView webView = WebAdPage.webView(adView);
		// LARGE sizes the web view to 304x253, while OLD_LARGE below gets 304x228.
		assertEquals(Arrays.asList(304, 253), Arrays.asList(webView.getLayoutParams().width, webView.getLayoutParams().height));

		AlvirixAdView oldLarge = place();
		oldLarge.loadAd(WidgetSize.OLD_LARGE, AnimationType.ALPHA);
		WebAdPage.finish(oldLarge, "2");
		webView = WebAdPage.webView(oldLarge);
		assertEquals(Arrays.asList(304, 228), Arrays.asList(webView.getLayoutParams().width, webView.getLayoutParams().height));

		AlvirixAdView fullScreen = place();
		fullScreen.loadAd(WidgetSize.FULL_SCREEN, AnimationType.NONE);
		String url = WebAdPage.awaitAdUrl(fullScreen);
		// FULL_SCREEN requests its ad from its own endpoint rather than the standard ad URL.
		assertTrue(url, url.startsWith(AlvirixAdsHelper.URL_FULL_SCREEN + "?"));
		WebAdPage.finish(fullScreen, "2");
		assertTrue(WebAdPage.webView(fullScreen).isShown());
		// The shared listener saw one loaded event for each of the three views.
		assertEquals(Collections.nCopies(3, "loaded"), page.events);
	}

	@Test
	public void aNoAdsStatusHidesTheViewAndReportsNoAds() throws Exception {
		adView.loadAd(WidgetSize.SMALL, AnimationType.NONE);
		// A status beginning with 1 hides the view and reports NO_ADS rather than a network error.
		WebAdPage.finish(adView, "1|no ads");
		assertEquals(View.GONE, adView.getVisibility());
		assertEquals(Arrays.asList("error NO_ADS"), page.events);
	}

	@Test
	public void aLoadErrorReportsANetworkError() throws Exception {
		adView.loadAd(WidgetSize.SMALL, AnimationType.NONE);
		WebView webView = WebAdPage.webView(adView);
		String url = WebAdPage.awaitAdUrl(adView);
		// The client callbacks are driven in a real WebView's order: start, then a host lookup
		// error (code -2), then finish.
		shadowOf(webView).getWebViewClient().onPageStarted(webView, url, null);
		shadowOf(webView).getWebViewClient().onReceivedError(webView, -2, "host lookup", url);
		shadowOf(webView).getWebViewClient().onPageFinished(webView, url);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.GONE, adView.getVisibility());
		assertEquals(Arrays.asList("error NETWORK_ERROR"), page.events);
	}

	@Test
	public void thePageCanAskForAnotherSize() throws Exception {
		adView.loadAd(WidgetSize.SMALL, AnimationType.NONE);
		String small = WebAdPage.awaitAdUrl(adView);
		// The page's change call with 5 makes the view reload with widget_size=5. The reload is
		// posted, so the main looper is idled before a new URL can appear.
		WebAdPage.bridge(adView, "change", "5");
		shadowOf(Looper.getMainLooper()).idle();
		String large = WebAdPage.awaitAdUrl(adView);
		assertNotEquals(small, large);
		assertTrue(large, large.contains("&widget_size=5&"));
	}

	@Test
	public void theCloseButtonClosesTheAd() throws Exception {
		adView.loadAd(WidgetSize.SMALL, AnimationType.NONE);
		WebAdPage.finish(adView, "2");
		// The close button is the second child, an ImageView.
		View close = adView.getChildAt(1);
		assertTrue(close instanceof ImageView);
		close.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.GONE, adView.getVisibility());
		// Closing hides the view and reports closed after loaded.
		assertEquals(Arrays.asList("loaded", "closed"), page.events);

		// a list-size ad sits in a full-screen layout on the host's view, which closing removes
		ViewGroup host = activity.findViewById(android.R.id.content);
		AlvirixAdView list = place();
		// With a parent view set, a LIST ad is shown in a FullScreenAd added to that host view,
		// and clicking its ImageView removes the overlay from the host.
		list.setParentView(host);
		list.loadAd(WidgetSize.LIST, AnimationType.NONE);
		WebAdPage.finish(list, "2");
		FullScreenAd overlay = find(host, FullScreenAd.class);
		assertTrue(overlay.isShown());
		find(overlay, ImageView.class).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(overlay.getParent());
	}

	@Test
	public void aViewThatHadNoLayoutParamsLoadsOnceItIsPlaced() throws Exception {
		final AlvirixAdView loose = new AlvirixAdView(activity);
		loose.loadAd(WidgetSize.SMALL, AnimationType.NONE);
		// A view with no layout params ends its first load without showing. Waiting for isLoading
		// to clear lets the second loadAd, after the view is added, start afresh.
		waitFor(() -> !loose.isLoading);
		((ViewGroup) activity.findViewById(android.R.id.content)).addView(loose, new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		loose.loadAd(WidgetSize.SMALL, AnimationType.NONE);
		WebAdPage.finish(loose, "2");
		assertTrue(loose.isShown());
	}

	@Test
	public void beforeApi17ThePageGetsNoJavaBridge() throws Exception {
		int sdk = Build.VERSION.SDK_INT;
		// SDK_INT is faked as 16 and restored in finally so later tests see the real level; at
		// that level the view registers no AndroidWebInterface bridge.
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 16);
		try {
			AlvirixAdView old = new AlvirixAdView(activity);
			assertNull(shadowOf(WebAdPage.webView(old)).getJavascriptInterface("AndroidWebInterface"));
		} finally {
			ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
		}
	}

	@Test
	public void aTappedLinkOpensOutsideAndClosesTheAdOnlyWhenItHidesAfterAClick() throws Exception {
		adView.loadAd(WidgetSize.SMALL, AnimationType.NONE);
		WebAdPage.finish(adView, "2");
		WebView webView = WebAdPage.webView(adView);

		adView.setHideAfterClick(false);
		// Returning true means the WebView does not load the link itself; an ACTION_VIEW intent
		// for it is started instead.
		assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "http://cpa.offers.example/game"));
		shadowOf(Looper.getMainLooper()).idle();
		Intent opened = shadowOf(activity.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals("http://cpa.offers.example/game", opened.getDataString());
		// With hide-after-click off, the ad stays visible after the tap.
		assertEquals(View.VISIBLE, adView.getVisibility());

		adView.setHideAfterClick(true);
		shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "http://cpa.offers.example/game");
		shadowOf(Looper.getMainLooper()).idle();
		// With it on, the same tap hides the view and reports closed.
		assertEquals(View.GONE, adView.getVisibility());
		assertEquals(Arrays.asList("loaded", "closed"), page.events);
	}

	@Test
	public void refreshReloadsAShownAdNoMoreThanOnceAMinuteUntilStopped() throws Exception {
		adView.loadAd(WidgetSize.SMALL, AnimationType.NONE);
		WebAdPage.finish(adView, "2");

		// Although 1000 ms is asked for, no reload happens before a minute: at 59 s the ad is
		// still shown, and at 60 s it goes hidden while the new ad loads.
		adView.scheduleRefresh(1000);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
		assertEquals(View.VISIBLE, adView.getVisibility());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(View.GONE, adView.getVisibility());
		WebAdPage.finish(adView, "2");
		assertEquals(Arrays.asList("loaded", "loaded"), page.events);

		// After stopRefresh, two more minutes pass with no reload, so the ad stays visible.
		adView.stopRefresh();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
		assertEquals(View.VISIBLE, adView.getVisibility());
	}

	@Test
	public void offlineWithAnImpressRateOfZeroNothingIsShown() throws Exception {
		Context context = activity.getApplication();
		// Removing the active network makes the view take the offline path.
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		adView.setImpressRate(-5);
		adView.loadAd(WidgetSize.SMALL, AnimationType.NONE);
		// With the impress rate set to -5, nothing is shown and NO_ADS is reported. The event
		// arrives asynchronously, hence the wait.
		waitFor(() -> !page.events.isEmpty());
		assertEquals(Arrays.asList("error NO_ADS"), page.events);
		assertFalse(adView.isShown());
	}
}
