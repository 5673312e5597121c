/*
 * Checks AlvirixAdsLauncher: its layout of background image, enter-game button and ad view, and
 * the ways it hands over to the host's game activity. It also covers the widget-size setting read
 * from manifest meta-data and the optional push ad that becomes a notification.
 */
package vn.alvirix.util.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

import vn.alvirix.util.SdkTestCase;

public class AlvirixAdsLauncherTest extends SdkTestCase {

	private AlvirixAdsLauncher launch() {
		// setup() runs the activity through create, start and resume, so the layout and the ad
		// request exist on return.
		return Robolectric.buildActivity(AlvirixAdsLauncher.class).setup().get();
	}

	/**
	 * Passing means the launcher started the host's GameActivity and is finishing itself.
	 */
	private static void assertEnteredTheGame(Activity launcher) {
		Intent started = shadowOf(launcher).getNextStartedActivity();
		assertEquals("host.GameActivity", started.getComponent().getClassName());
		assertTrue(launcher.isFinishing());
	}

	@Test
	public void theLauncherShowsItsBackgroundTheAdAndTheButtonThatEntersTheGame() throws Exception {
		AlvirixAdsLauncher launcher = launch();
		// The root layout's children are expected in a fixed order: background image, then button,
		// then ad view.
		RelativeLayout root = (RelativeLayout) find(launcher.getWindow().getDecorView(), RelativeLayout.class);
		assertTrue(root.getChildAt(0) instanceof ImageView);
		Button enterGame = (Button) root.getChildAt(1);
		// The button's label is the launcher's mstrEnterGame text.
		assertEquals(launcher.mstrEnterGame, enterGame.getText().toString());
		AlvirixAdView adView = (AlvirixAdView) root.getChildAt(2);
		assertTrue(WebAdPage.awaitAdUrl(adView).contains("&widget_size=1&"));
		WebAdPage.finish(adView, "2");
		assertTrue(adView.isShown());

		enterGame.performClick();
		assertEnteredTheGame(launcher);
	}

	@Test
	public void backTheAdsCloseAndAnAdErrorEnterTheGameToo() throws Exception {
		AlvirixAdsLauncher back = launch();
		// Back, a closed ad and a failed ad each enter the game just as the button does.
		back.onBackPressed();
		assertEnteredTheGame(back);

		AlvirixAdsLauncher closed = launch();
		AlvirixAdView adView = find(closed.getWindow().getDecorView(), AlvirixAdView.class);
		WebAdPage.finish(adView, "2");
		adView.getChildAt(1).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEnteredTheGame(closed);

		AlvirixAdsLauncher failed = launch();
		// A status of "0|no ads" counts as an error and enters the game without a click.
		WebAdPage.finish(find(failed.getWindow().getDecorView(), AlvirixAdView.class), "0|no ads");
		assertEnteredTheGame(failed);
	}

	@Test
	public void aWidgetSizeOutOfRangeFallsBackToSmallAndOnlySmallHasTheButton() throws Exception {
		Bundle settings = hostMetaData();
		// 9 is past the last WidgetSize, so the launcher falls back to SMALL (widget_size=1) and
		// shows the button.
		settings.putInt("vn.alvirix.util.AdsLauncher.WidgetSize", 9);
		AlvirixAdsLauncher outOfRange = launch();
		assertTrue(find(outOfRange.getWindow().getDecorView(), Button.class) != null);
		assertTrue(WebAdPage.awaitAdUrl(find(outOfRange.getWindow().getDecorView(), AlvirixAdView.class))
				.contains("&widget_size=1&"));

		// For LARGE, given by its ordinal, no enter-game button is added.
		settings.putInt("vn.alvirix.util.AdsLauncher.WidgetSize", AlvirixAdView.WidgetSize.LARGE.ordinal());
		AlvirixAdsLauncher large = launch();
		assertNull(find(large.getWindow().getDecorView(), Button.class));
	}

	@Test
	public void thePushAdBecomesANotificationThatOpensItsLinkOnlyOnSuccess() throws Exception {
		// PushAds set to 1 makes the launcher fetch a push ad.
		hostMetaData().putInt("vn.alvirix.util.AdsLauncher.PushAds", 1);
		server.respond("/index/widget-push", "<response><status>Success</status><name_link>Dragon Quest</name_link>"
				+ "<description>Play it free</description><url_cpa>http://cpa.offers.example/push/1</url_cpa></response>");
		final NotificationManager notifications = (NotificationManager) launch().getSystemService(Context.NOTIFICATION_SERVICE);
		// The fetch runs off the main thread, so waitFor polls until the notification is posted.
		waitFor(() -> !shadowOf(notifications).getAllNotifications().isEmpty());
		Notification notification = shadowOf(notifications).getAllNotifications().get(0);
		assertEquals("Dragon Quest", shadowOf(notification).getContentTitle());
		assertEquals("Play it free", shadowOf(notification).getContentText());
		// The notification's intent opens the offer link with ACTION_VIEW.
		Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(Intent.ACTION_VIEW, opens.getAction());
		assertEquals("http://cpa.offers.example/push/1", opens.getDataString());
		assertTrue(server.requests("/index/widget-push").get(0).query.contains("widget_code=test_widget"));

		// A Fail status must post nothing. After the second request arrives, the short sleep and
		// idle give any late posting time to happen before the check.
		notifications.cancelAll();
		server.respond("/index/widget-push", "<response><status>Fail</status></response>");
		launch();
		waitFor(() -> server.requests("/index/widget-push").size() == 2);
		Thread.sleep(200);
		shadowOf(Looper.getMainLooper()).idle();
		List<Notification> none = shadowOf(notifications).getAllNotifications();
		assertTrue(none.isEmpty());
	}
}
