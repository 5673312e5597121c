/*
 * Tests the offline banner path of AlvirixAdView: with a cached campaign, the view shows the
 * downloaded banner image. A tap asks the server for a link and then opens it, downloads an APK
 * for a direct link, or shows a toast when the link is refused or the download fails. showBanner
 * caches the campaign through ListBannerManagerTest's helpers before the view is created.
 * respondLink sets the reply to the link request that a tap sends.
 */
package vn.alvirix.util.ads.utils.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static vn.alvirix.util.ads.utils.offline.ListBannerManagerTest.banner;
import static vn.alvirix.util.ads.utils.offline.ListBannerManagerTest.cache;
import static vn.alvirix.util.ads.utils.offline.ListBannerManagerTest.campaign;
import static vn.alvirix.util.ads.utils.offline.ListBannerManagerTest.list;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import vn.alvirix.util.SdkTestCase;
import vn.alvirix.util.ads.AlvirixAdView;
import vn.alvirix.util.ads.AlvirixAdView.AnimationType;
import vn.alvirix.util.ads.AlvirixAdView.WidgetSize;
import vn.alvirix.util.ads.WebAdPage;
import vn.alvirix.util.offers.localpreference.LocalPreferenceManager;

public class OfflineBannerTest extends SdkTestCase {

	static final String GET_LINK = "/index/chose-linkoffline";

	private Activity activity;
	private AlvirixAdView adView;
	private WebAdPage page = new WebAdPage();

	@Before
	public void host() {
		activity = Robolectric.setupActivity(Activity.class);
		activity.setContentView(new RelativeLayout(activity));
	}

	/** Caches the campaign, then shows an ad view of that size. */
	private ImageView showBanner(int typeLink, WidgetSize size) throws Exception {
		// Only the small image is served; the odd-size and large ones are listed but not
		// registered, so only a 320x50 banner is downloaded.
		server.respond("/b/small.png", png(320, 50));
		cache(list(15, campaign("7", 10, typeLink, banner("/b/small.png", 320, 50), banner("/b/odd.png", 123, 45),
				banner("/b/large.png", 300, 250))));
		adView = new AlvirixAdView(activity);
		((ViewGroup) activity.findViewById(android.R.id.content)).addView(adView, new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		adView.setEventListener(page);
		adView.loadAd(size, AnimationType.NONE);
		// The offline banner reports an event, or the view falls back to loading a web ad; the
		// wait ends on either outcome.
		waitFor(() -> !page.events.isEmpty() || shadowOf(WebAdPage.webView(adView)).getLastLoadedUrl() != null);
		// The first ImageView under the ad view, depth first, is the banner when one is shown.
		return find(adView, ImageView.class);
	}

	private static void respondLink(String status, String url) {
		server.respond(GET_LINK, "<response><status>" + status + "</status><url_cpa>" + url
				+ "</url_cpa><session_code>s-7</session_code></response>");
	}

	@Test
	public void aDownloadedBannerShowsAndATapOpensItsLinkAndKeepsTheRequestPending() throws Exception {
		// typeLink 3 is the non-direct type.
		ImageView banner = showBanner(3, WidgetSize.SMALL);
		assertEquals(Arrays.asList("loaded"), page.events);
		assertTrue(adView.isShown());
		// The shown bitmap is the 320-pixel-wide image.
		assertEquals(320, ((BitmapDrawable) banner.getDrawable()).getBitmap().getWidth());

		respondLink("Success", "http://cpa.offers.example/store/7");
		banner.performClick();
		// After a successful link request, the ad closes and the link opens.
		waitFor(() -> page.events.contains("closed"));
		Intent opened = shadowOf(activity.getApplication()).getNextStartedActivity();
		assertEquals("http://cpa.offers.example/store/7", opened.getDataString());
		assertTrue(server.requests(GET_LINK).get(0).query.contains("link_id=7"));
		// The session code from the reply is stored as a pending request under campaign ID 7.
		assertEquals("s-7", LocalPreferenceManager.getInstance().getNonIncentPendingRequestById("7").getSessionCode());
	}

	@Test
	public void aDirectLinkDownloadsTheApkWithANotificationAndOpensTheInstaller() throws Exception {
		// typeLink 4 is the direct type, whose link is an APK download.
		ImageView banner = showBanner(4, WidgetSize.SMALL);
		// The bytes served as the APK are read from the test build's resources file.
		server.respond("/apk/7.apk", Files.readAllBytes(Paths.get("target/resources.apk")));
		respondLink("Success", "http://cpa.offers.example/apk/7.apk");
		banner.performClick();
		waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);

		Intent installer = shadowOf(activity).getNextStartedActivity();
		assertEquals("application/vnd.android.package-archive", installer.getType());
		// The APK is saved in external storage under alvirix_setup, named after the campaign's
		// package.
		File apk = new File(Environment.getExternalStorageDirectory(), "alvirix_setup/com.example.game7.apk");
		assertEquals(apk.getAbsolutePath(), installer.getData().getPath());
		NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		// The download notification opens the same file as the installer intent.
		assertEquals(installer.getData(), shadowOf(shadowOf(notifications).getAllNotifications().get(0).contentIntent).getSavedIntent().getData());
	}

	@Test
	public void aRefusedOrFailedLinkShowsItsMessageAndTheBannerCanBeTappedAgain() throws Exception {
		ImageView banner = showBanner(3, WidgetSize.SMALL);
		// A Fail status produces a toast, checked only by the opening letters of its text.
		respondLink("Fail", "");
		banner.performClick();
		waitFor(() -> ShadowToast.getLatestToast() != null);
		assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("Qu"));

		// An empty reply and an HTML error page both give a toast with a different prefix. Each
		// tap sends a new request, so there are three with the first one.
		for (String reply : new String[] { "", "<html>502 Bad Gateway</html>" }) {
			ShadowToast.reset();
			server.respond(GET_LINK, reply);
			banner.performClick();
			waitFor(() -> ShadowToast.getLatestToast() != null);
			assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("L"));
		}
		assertEquals(3, server.requests(GET_LINK).size());
	}

	@Test
	public void aFailedDownloadLetsTheBannerBeTappedAgain() throws Exception {
		ImageView banner = showBanner(4, WidgetSize.SMALL);
		// The APK path is not served, so the download fails.
		respondLink("Success", "http://cpa.offers.example/apk/missing.apk");
		banner.performClick();
		// Waits for the toast with this prefix, skipping any other toast shown on the way.
		waitFor(() -> ShadowToast.getLatestToast() != null && ShadowToast.getTextOfLatestToast().startsWith("T\u00e1\u00ba\u00a3i file"));
		// A second tap after the failure sends a second link request, so the banner is usable
		// again.
		banner.performClick();
		waitFor(() -> server.requests(GET_LINK).size() == 2);
	}

	@Test
	public void withoutABannerImageOfTheSizeTheWebAdIsLoaded() throws Exception {
		// No 300x250 image was downloaded, so a LARGE view falls back to the web ad.
		showBanner(3, WidgetSize.LARGE);
		assertTrue(WebAdPage.awaitAdUrl(adView).startsWith("https://cpc.alvirix.vn/index/widget-ad?"));
	}
}
