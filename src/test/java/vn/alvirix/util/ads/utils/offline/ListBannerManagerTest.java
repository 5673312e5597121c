package vn.alvirix.util.ads.utils.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import vn.alvirix.util.SdkTestCase;

public class ListBannerManagerTest extends SdkTestCase {

	static final String LIST = "/index/get-listoffline";

	static String campaign(String id, String pkg, int value, String bannerUrl, int width, int height) {
		return "<campaign><id_link>" + id + "</id_link><name_cam>cam" + id + "</name_cam><name_link>Game " + id
				+ "</name_link><icon_url>https://cpa.adnetwork.example/icon.png</icon_url><description>d</description>"
				+ "<content>Play game " + id + "</content><type_action>1</type_action><type_link>4</type_link>"
				+ "<alvirix_value>" + value + "</alvirix_value><money>100</money><currency>xu</currency>"
				+ "<package>" + pkg + "</package><file_size>10</file_size><is_library>0</is_library>"
				+ "<banner><url>" + bannerUrl + "</url><width>" + width + "</width><height>" + height + "</height></banner>"
				+ "</campaign>";
	}

	static String list(int periodMinutes, String... campaigns) {
		StringBuilder xml = new StringBuilder("<response><period_time>" + periodMinutes + "</period_time>");
		for (String campaign : campaigns) {
			xml.append(campaign);
		}
		return xml.append("</response>").toString();
	}

	@Test
	public void theCampaignListComesOverHttpsAndIsCached() throws Exception {
		server.respond(LIST, list(15, campaign("7", "com.example.game", 10, "https://cpa.adnetwork.example/b/320x50.png", 320, 50)));
		server.respond("/b/320x50.png", png(320, 50));
		final Context context = RuntimeEnvironment.getApplication();

		final ListBannerManager manager = ListBannerManager.getInstance(context);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return manager.getImageHandler().countDownloaded() > 0;
			}
		});

		assertEquals("cpa.adnetwork.example", server.requests(LIST).get(0).host);
		assertTrue(server.requests(LIST).get(0).query.contains("widget_code=test_widget"));
		Product product = manager.loadCampaignFromFile().get(0);
		assertEquals("com.example.game", product.getPackageName());
		assertEquals(Product.Banner.BannerSize.B320x50, product.getBannerList().get(0).getBannerSize());
	}
}
