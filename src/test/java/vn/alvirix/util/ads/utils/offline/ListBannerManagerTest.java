/*
 * Tests ListBannerManager, which fetches the offline campaign list, caches it, downloads banner
 * images and picks a banner by size and weight. Static helpers build the list XML and let the
 * server answer it; OfflineBannerTest reuses them. The manager is a singleton that fetches when
 * first obtained, so each test sets the server replies before calling getInstance. resetSdk()
 * drops the instance to act as a new app start.
 */
package vn.alvirix.util.ads.utils.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;

import java.lang.reflect.Field;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import vn.alvirix.util.SdkTestCase;
import vn.alvirix.util.security.AlvirixPreferenceManager;

public class ListBannerManagerTest extends SdkTestCase {

	static final String LIST = "/index/get-listoffline";

	/** A campaign as the network lists it; type_link is 1-based: 3 is OTHER_TYPE, 4 DIRECT. */
	public static String campaign(String id, int value, int typeLink, String... banners) {
		// Banners are appended raw before the closing tag, so passing none gives a campaign
		// without banners.
		StringBuilder xml = new StringBuilder("<campaign><id_link>" + id + "</id_link><name_cam>cam" + id
				+ "</name_cam><name_link>Game " + id + "</name_link><icon_url>https://cpa.adnetwork.example/icon.png</icon_url>"
				+ "<description>d</description><content>Play game " + id + "</content><type_action>1</type_action>"
				+ "<type_link>" + typeLink + "</type_link><alvirix_value>" + value + "</alvirix_value><money>100</money>"
				+ "<currency>xu</currency><package>com.example.game" + id + "</package><file_size>10</file_size>"
				+ "<is_library>0</is_library>");
		for (String banner : banners) {
			xml.append(banner);
		}
		return xml.append("</campaign>").toString();
	}

	/** A banner whose image the stand-in serves at that path, or not if it is not registered. */
	public static String banner(String path, int width, int height) {
		return "<banner><url>https://cpa.adnetwork.example" + path + "</url><width>" + width + "</width><height>" + height
				+ "</height></banner>";
	}

	public static String list(int periodMinutes, String... campaigns) {
		// period_time is in minutes: 15 becomes an interval of 15 * 60000 = 900000 ms in the
		// preferences.
		StringBuilder xml = new StringBuilder("<response><period_time>" + periodMinutes + "</period_time>");
		for (String campaign : campaigns) {
			xml.append(campaign);
		}
		return xml.append("</response>").toString();
	}

	/** Lets ListBannerManager fetch this list and waits until it has downloaded a banner. */
	public static ListBannerManager cache(final String xml) throws Exception {
		server.respond(LIST, xml);
		// Waiting for a first downloaded image means the list has been parsed and at least one
		// banner cached.
		final ListBannerManager manager = ListBannerManager.getInstance(RuntimeEnvironment.getApplication());
		waitFor(() -> manager.getImageHandler().countDownloaded() > 0);
		return manager;
	}

	/**
	 * Registers the package as installed, so the manager sees it through the package manager.
	 */
	static void install(String packageName) {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		Context context = RuntimeEnvironment.getApplication();
		shadowOf(context.getPackageManager()).installPackage(info);
	}

	@Test
	public void theCampaignListComesOverHttpsAndIsCached() throws Exception {
		server.respond("/b/7.png", png(320, 50));
		ListBannerManager manager = cache(list(15, campaign("7", 10, 3, banner("/b/7.png", 320, 50))));

		// The list request went to the campaign host and carried the host's widget code.
		assertEquals("cpa.adnetwork.example", server.requests(LIST).get(0).host);
		assertTrue(server.requests(LIST).get(0).query.contains("widget_code=test_widget"));
		Product product = manager.loadCampaignFromFile().get(0);
		assertEquals("com.example.game7", product.getPackageName());
		// A 320x50 banner maps to size B320x50.
		assertEquals(Product.Banner.BannerSize.B320x50, product.getBannerList().get(0).getBannerSize());
	}

	@Test
	public void theIntervalComesFromPeriodTimeAndAFailedFetchKeepsTheCache() throws Exception {
		server.respond("/b/7.png", png(320, 50));
		cache(list(15, campaign("7", 10, 3, banner("/b/7.png", 320, 50))));
		Context context = RuntimeEnvironment.getApplication();
		AlvirixPreferenceManager prefs = new AlvirixPreferenceManager(context, "alvirix/offline", "listBanner", 1);
		assertEquals(15 * 60000, prefs.getIntValue("interval", 0));

		// a fetch that is due again, and fails
		prefs.saveValue("last_update", "0");
		// Dropping the singleton makes the next getInstance fetch again.
		resetSdk();
		server.respond(LIST, "<html>502 Bad Gateway</html>");
		ListBannerManager.getInstance(context);
		waitFor(() -> server.requests(LIST).size() == 2);
		waitFor(() -> !isUpdating());
		// After the failed fetch, the earlier cached campaign 7 still loads from file.
		assertEquals("7", ListBannerManager.getInstance(context).loadCampaignFromFile().get(0).getId());
	}

	@Test
	public void installedCampaignsAreReportedAndThePickFollowsTheWeightAmongTheOthers() throws Exception {
		// Campaign 3 has the highest weight (1000), but its package is installed, so it is
		// reported through check-package and left out of the pick.
		install("com.example.game3");
		server.respond("/b/1.png", png(320, 50));
		server.respond("/b/2.png", png(320, 50));
		server.respond("/b/3.png", png(320, 50));
		server.respond("/b/4.png", png(300, 250));
		ListBannerManager manager = cache(list(15, campaign("1", 0, 3, banner("/b/1.png", 320, 50)),
				campaign("2", 5, 3, banner("/b/2.png", 320, 50)), campaign("3", 1000, 3, banner("/b/3.png", 320, 50)),
				campaign("4", 1, 3, banner("/b/4.png", 300, 250))));
		waitFor(() -> server.requests("/api/check-package").size() == 1);
		assertTrue(server.requests("/api/check-package").get(0).query.contains("list_package=com.example.game3"));

		waitFor(() -> manager.getImageHandler().countDownloaded() == 4);
		// Of the remaining 320x50 campaigns, 1 has weight 0 and 2 has weight 5, so all 20 picks
		// give campaign 2.
		for (int i = 0; i < 20; i++) {
			assertEquals("2", manager.getAdsBanner(Product.Banner.BannerSize.B320x50).getId());
		}
		// a pick of one size leaves the campaigns of the other sizes to pick from
		assertEquals("4", manager.getAdsBanner(Product.Banner.BannerSize.B300x250).getId());
	}

	@Test
	public void anUpdateEndsWhenNoBannerCanBeDownloaded() throws Exception {
		server.respond(LIST, list(15, campaign("7", 10, 3, banner("/b/missing.png", 320, 50))));
		ListBannerManager.getInstance(RuntimeEnvironment.getApplication());
		waitFor(() -> !isUpdating());
		// The missing image was requested exactly once by the time the update ended.
		assertEquals(1, server.requests("/b/missing.png").size());
	}

	/**
	 * Reads the private isUpdating flag of the current singleton by reflection. getBoolean throws
	 * a NullPointerException if no instance exists yet.
	 */
	private static boolean isUpdating() throws Exception {
		Field instance = ListBannerManager.class.getDeclaredField("listBannerManager");
		Field updating = ListBannerManager.class.getDeclaredField("isUpdating");
		instance.setAccessible(true);
		updating.setAccessible(true);
		return updating.getBoolean(instance.get(null));
	}
}
