/*
 * Robolectric tests for the offer wall: fetching and filtering the list, showing payouts and
 * action labels, taking an offer through chose-link, downloading direct APKs, and confirming
 * installed offers for a payout. Setup prepares OfferManager with a 2.5 rate and the unit coins
 * and registers one listener that sets opened and appends each other callback to calls. showWall
 * serves a get-listcam reply built from offer snippets, opens the wall dialog and waits until rows
 * arrive or a callback fires; row builds a fresh row view and returns its ViewHolder.
 */
package vn.alvirix.util.offers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;

import vn.alvirix.util.SdkTestCase;
import vn.alvirix.util.offers.dialogs.OfferLazyAdapter;
import vn.alvirix.util.offers.dialogs.OffersDialog;
import vn.alvirix.util.offers.localpreference.LocalPreferenceManager;

public class OfferWallTest extends SdkTestCase {

	static final String LIST = "/index/get-listcam";
	static final String LINK = "/index/chose-link";

	private Activity activity;
	private final List<String> calls = new ArrayList<String>();
	/**
	 * Set by onOfferViewOpen, which is the one callback not recorded in calls.
	 */
	private boolean opened;

	private final OfferManager.OfferEventListener listener = new OfferManager.OfferEventListener() {
		public void onOfferViewOpen() {
			opened = true;
		}
		public void onOfferViewClosed() {
			calls.add("closed");
		}
		public void onNoOfferLoaded() {
			calls.add("no offer");
		}
		public void onOffersSuccess(int money) {
			calls.add("paid " + money);
		}
		public void onCheckOfferFail(OfferManager.FailCode failCode) {
			calls.add("fail " + failCode);
		}
	};

	/** An offer as get-listcam lists it; type_link is 1-based: 3 is OTHER_TYPE, 4 DIRECT. */
	static String offer(String id, int money, int typeLink) {
		// Every offer installs com.example.offer followed by its id and has an empty banner; money
		// is the raw payout, before the rate set in setup.
		return "<campaign><id_link>" + id + "</id_link><name_cam>cam" + id + "</name_cam><name_link>Game " + id
				+ "</name_link><icon_url>http://cpa.offers.example/icon" + id + ".png</icon_url><banner></banner>"
				+ "<description>Install game " + id + "</description><alvirix_value>1</alvirix_value><money>" + money
				+ "</money><currency>vnd</currency><package>com.example.offer" + id + "</package><type_action>1</type_action>"
				+ "<type_link>" + typeLink + "</type_link><file_size>10</file_size></campaign>";
	}

	@Before
	public void host() {
		activity = Robolectric.setupActivity(Activity.class);
		// The rate scales each shown payout and coins is its unit, so money 100 is shown as 250
		// coins.
		OfferManager.prepare(activity, 2.5f, "coins");
		OfferManager.setOfferEventListener(listener);
	}

	private ListView showWall(String... offers) throws Exception {
		StringBuilder xml = new StringBuilder("<response>");
		for (String offer : offers) {
			xml.append(offer);
		}
		server.respond(LIST, xml.append("</response>").toString());
		OfferManager.getInstance(activity).showOffers();
		final ListView listView = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
		// An empty list never gains rows, so the wait also ends on a callback such as no offer.
		waitFor(() -> listView.getAdapter().getCount() > 0 || !calls.isEmpty());
		return listView;
	}

	private static OfferLazyAdapter.ViewHolder row(ListView listView, int position) {
		// A fresh row view each call, so its labels show the offer's current state rather than a
		// view drawn earlier.
		return (OfferLazyAdapter.ViewHolder) listView.getAdapter().getView(position, null, listView).getTag();
	}

	@Test
	public void theWallListsTheOffersNotInstalledWithTheirPayout() throws Exception {
		// The host's link type meta-data is expected to be sent as type_link in the list request.
		hostMetaData().putInt("vn.alvirix.offer.link_type", 2);
		PackageInfo installed = new PackageInfo();
		installed.packageName = "com.example.offer2";
		// offer2 is installed, so it is sent to check-package and left off the wall.
		shadowOf(activity.getPackageManager()).installPackage(installed);

		ListView listView = showWall(offer("1", 100, 3), offer("2", 50, 3));
		assertTrue(server.requests(LIST).get(0).query.contains("&type_link=2"));
		waitFor(() -> server.requests("/api/check-package").size() == 1);
		assertTrue(server.requests("/api/check-package").get(0).query.contains("list_package=com.example.offer2"));
		assertEquals(1, listView.getAdapter().getCount());
		OfferLazyAdapter.ViewHolder row = row(listView, 0);
		assertEquals("Game 1", row.txvName.getText().toString());
		assertEquals("Install game 1", row.txvDescription.getText().toString());
		// Money 100 times 2.5 gives 250 coins.
		assertEquals("250 coins", row.txvPrice.getText().toString());
		// A type 3 offer shows the plain install label.
		assertEquals("Cài đặt", row.txvAction.getText().toString());
	}

	@Test
	public void anEmptyWallReportsNoOfferAndCloseOrBackReportsItClosed() throws Exception {
		ListView listView = showWall();
		assertTrue(opened);
		assertEquals("[no offer]", calls.toString());
		assertTrue(listView.getEmptyView().isShown());
		OffersDialog wall = (OffersDialog) ShadowDialog.getLatestDialog();
		// Back closes the wall and adds closed after the earlier no-offer callback.
		wall.onBackPressed();
		assertFalse(wall.isShowing());
		assertEquals("[no offer, closed]", calls.toString());
	}

	@Test
	public void offlineTheWallShowsAConnectionErrorWhoseButtonClosesItSilently() throws Exception {
		// No active network, so the wall shows a connection error instead of loading.
		shadowOf((ConnectivityManager) activity.getSystemService(Activity.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		OfferManager.getInstance(activity).showOffers();
		OffersDialog wall = (OffersDialog) ShadowDialog.getLatestDialog();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		// Exactly one alert is shown, not one per attempt.
		assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof AlertDialog).count());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> !wall.isShowing());
		// The button closes the wall without any callback, not even closed.
		assertTrue(calls.isEmpty());
	}

	@Test
	public void takingAnOfferOpensItsLinkAndKeepsItPending() throws Exception {
		ListView listView = showWall(offer("1", 100, 3));
		server.respond(LINK, "<response><status>Success</status><url_cpa>http://cpa.offers.example/store/1</url_cpa>"
				+ "<session_code>sess-1</session_code></response>");
		row(listView, 0).btnAction.performClick();
		waitFor(() -> shadowOf(activity.getApplication()).peekNextStartedActivity() != null);
		assertEquals("http://cpa.offers.example/store/1", shadowOf(activity.getApplication()).getNextStartedActivity().getDataString());
		// The chose-link request names the offer by link_id.
		assertTrue(server.requests(LINK).get(0).query.contains("link_id=1"));
		// The session code from the reply is kept with the pending request.
		assertEquals("sess-1", LocalPreferenceManager.getInstance().getPendingRequestById("1").getSessionCode());
	}

	@Test
	public void aDirectOfferDownloadsTheApkKeepsItPendingAndOpensTheInstallerAndLaterOpensItAtOnce() throws Exception {
		ListView listView = showWall(offer("1", 100, 4));
		// A DIRECT offer (type 4) shows the download-and-install label.
		assertEquals("Tải & Cài đặt", row(listView, 0).txvAction.getText().toString());
		// The served APK is the bytes of target/resources.apk.
		server.respond("/apk/1.apk", Files.readAllBytes(Paths.get("target/resources.apk")));
		server.respond(LINK, "<response><status>Success</status><url_cpa>http://cpa.offers.example/apk/1.apk</url_cpa>"
				+ "<session_code>sess-1</session_code></response>");
		row(listView, 0).btnAction.performClick();
		waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
		Intent installer = shadowOf(activity).getNextStartedActivity();
		// The download is saved under alvirix_setup on external storage, named after the package,
		// and the installer intent points at that file.
		File apk = new File(Environment.getExternalStorageDirectory(), "alvirix_setup/com.example.offer1.apk");
		assertEquals(apk.getAbsolutePath(), installer.getData().getPath());
		assertNotNull(LocalPreferenceManager.getInstance().getPendingRequestById("1"));

		// Once downloaded the label switches to install, and a second tap opens the installer for
		// the saved file without another chose-link request.
		assertEquals("Cài đặt", row(listView, 0).txvAction.getText().toString());
		row(listView, 0).btnAction.performClick();
		assertEquals("application/vnd.android.package-archive", shadowOf(activity).getNextStartedActivity().getType());
		assertEquals(1, server.requests(LINK).size());
	}

	@Test
	public void aRefusedOfferShowsItsMessageAndCanBeTakenAgain() throws Exception {
		ListView listView = showWall(offer("1", 100, 3));
		// A Fail status makes the wall show its unavailable message in an alert.
		server.respond(LINK, "<response><status>Fail</status></response>");
		row(listView, 0).btnAction.performClick();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals("Ứng dụng hiện không khả dụng, vui lòng thử lại sau",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// A refused offer can be tapped again, which sends a second request.
		row(listView, 0).btnAction.performClick();
		waitFor(() -> server.requests(LINK).size() == 2);

		// a tap while offline leaves the offer free to be taken once back online
		ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Activity.CONNECTIVITY_SERVICE);
		ShadowConnectivityManager network = shadowOf(connectivity);
		// The current network is kept so it can be restored after the offline tap.
		NetworkInfo online = connectivity.getActiveNetworkInfo();
		network.setActiveNetworkInfo(null);
		// Alerts so far are counted, so the offline tap can be shown to add exactly one.
		long alerts = ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof AlertDialog).count();
		row(listView, 0).btnAction.performClick();
		// The offline tap must clear the row's progress flag, or a later tap would not send a
		// request.
		waitFor(() -> !((Offer) listView.getAdapter().getItem(0)).isProgressing());
		assertEquals(alerts + 1, ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof AlertDialog).count());
		network.setActiveNetworkInfo(online);
		row(listView, 0).btnAction.performClick();
		waitFor(() -> server.requests(LINK).size() == 3);
	}

	@Test
	public void thePayoutAddsUpInstalledAndConfirmedOffersOnce() throws Exception {
		ListView listView = showWall(offer("9", 40, 3).replace("</campaign>", "<is_library>1</is_library></campaign>"));
		server.respond(LINK, "<response><status>Success</status><url_cpa>http://cpa.offers.example/store/9</url_cpa>"
				+ "<session_code>sess-9</session_code></response>");
		row(listView, 0).btnAction.performClick();
		waitFor(() -> LocalPreferenceManager.getInstance().getPendingRequestById("9") != null);
		// With only a pending offer and a failed confirm, the check reports NO_SUCCESS_OFFER.
		server.respond("/index/confirm-cpa", "<response><status>Fail</status></response>");
		OfferManager.getInstance(activity).checkSuccessOffer();
		waitFor(() -> calls.size() == 1);

		Offer installed = new Offer();
		installed.setId("8");
		installed.setMoney(100);
		installed.setActionType(1);
		// Offer 8 goes straight into the successful store as if already installed, paying 100.
		LocalPreferenceManager.getInstance().addSuccessfulRequests(new OfferRequest(installed));
		server.respond("/index/confirm-cpa", "<response><status>Success</status></response>");
		OfferManager.getInstance(activity).checkSuccessOffer();
		// A successful confirm pays 100 for offer 8 plus 40 for offer 9, 140 in all, the raw money
		// without the 2.5 rate.
		waitFor(() -> calls.size() == 2);
		// The second confirm request carries offer 9's session code.
		assertTrue(server.requests("/index/confirm-cpa").get(1).query.contains("amobicode=sess-9"));
		// A third check finds nothing pending, so the offers already paid are not counted again.
		OfferManager.getInstance(activity).checkSuccessOffer();
		waitFor(() -> calls.size() == 3);
		assertEquals("[fail NO_SUCCESS_OFFER, paid 140, fail NO_PENDING_OFFER]", calls.toString());
	}
}
