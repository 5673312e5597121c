/*
 * Robolectric tests for what follows an offered app's install: the pending request, incentivized
 * or not, moves to the successful store and an install report is posted with its session code.
 * Requests are added through the LocalPreferenceManager singleton, the install reaches the
 * manifest-registered PackagesReceiver by a direct call, and the server answers the report path
 * with 1 to accept or 0 to refuse. A refused report stays unreported until a connectivity
 * broadcast makes the SDK send it again.
 */
package vn.alvirix.util.offers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;

import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import vn.alvirix.util.SdkTestCase;
import vn.alvirix.util.ads.utils.offline.Product;
import vn.alvirix.util.ads.utils.offline.requests.GetLinkRequest;
import vn.alvirix.util.offers.localpreference.LocalPreferenceManager;
import vn.alvirix.util.receivers.PackagesReceiver;

public class InstallTrackingTest extends SdkTestCase {

	static final String REPORT = "/index/update-installwl";

	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * Fills only the fields these tests rely on; the package name ends with the id, so offer 1 is
	 * installed as com.example.offer1.
	 */
	private static <T extends Offer> T offer(T offer, String id) {
		offer.setId(id);
		offer.setMoney(100);
		offer.setActionType(1);
		offer.setPackageName("com.example.offer" + id);
		return offer;
	}

	/**
	 * Hands the package-added broadcast to the receivers the manifest registers for it.
	 * Robolectric's manifest reading drops the filter's data scheme, so sendBroadcast, which
	 * matches the package: data against it, would reach none.
	 */
	private void installed(String packageName) {
		Intent intent = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + packageName));
		List<BroadcastReceiver> receivers = shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(intent);
		// The first matching receiver must be PackagesReceiver, otherwise the call below would
		// reach some other receiver.
		assertEquals(PackagesReceiver.class, receivers.get(0).getClass());
		receivers.get(0).onReceive(context, intent);
	}

	@Test
	public void anInstalledOfferIsMovedToSuccessfulAndReportedWithItsSessionCode() throws Exception {
		OfferRequest pending = new OfferRequest(offer(new Offer(), "1"));
		pending.setSessionCode("sess-1");
		LocalPreferenceManager.getInstance().addPendingRequest(pending);
		// The Product is wrapped in a LinkRequest and stored in the non-incent pending list.
		GetLinkRequest.LinkRequest nonIncent = new GetLinkRequest.LinkRequest(offer(new Product(), "2"));
		nonIncent.setSessionCode("sess-2");
		LocalPreferenceManager.getInstance().addNonIncentPendingRequest(nonIncent);
		server.respond(REPORT, "1");

		installed("com.example.offer1");
		installed("com.example.offer2");
		// Waits for both reports and for the unreported list to empty, which takes an accepted
		// reply to each.
		waitFor(() -> server.requests(REPORT).size() == 2
				&& LocalPreferenceManager.getInstance().getUnreportedRequests().isEmpty());
		// The report body carries the session code in the amobicode field.
		assertTrue(server.requests(REPORT).get(0).body.contains("amobicode=sess-"));
		assertEquals("POST", server.requests(REPORT).get(0).method);

		// After resetSdk a newly fetched instance must still see these moves, so they were stored
		// and not only held in memory.
		resetSdk();
		LocalPreferenceManager prefs = LocalPreferenceManager.getInstance();
		assertNull(prefs.getPendingRequestById("1"));
		assertNull(prefs.getNonIncentPendingRequestById("2"));
		assertEquals("sess-1", prefs.getSuccessfulRequestById("1").getSessionCode());
	}

	@Test
	public void aRefusedReportStaysUnreportedUntilTheNetworkComesBack() throws Exception {
		OfferRequest pending = new OfferRequest(offer(new Offer(), "1"));
		pending.setSessionCode("sess-1");
		LocalPreferenceManager.getInstance().addPendingRequest(pending);
		// A reply of 0 refuses the report.
		server.respond(REPORT, "0");
		installed("com.example.offer1");
		waitFor(() -> server.requests(REPORT).size() == 1);
		// The short sleep lets the refused reply be handled before checking that the request is
		// still unreported.
		Thread.sleep(200);
		assertNotNull(LocalPreferenceManager.getInstance().getUnreportedRequestById("1"));

		server.respond(REPORT, "1");
		server.respond("/index/update-install", "1");
		// The connectivity broadcast sets off the retried report as well as the update-install
		// post and offline list fetch awaited below.
		context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		waitFor(() -> LocalPreferenceManager.getInstance().getUnreportedRequests().isEmpty());
		waitFor(() -> server.requests("/index/update-install").size() == 1
				&& server.requests("/index/get-listoffline").size() > 0);
		assertTrue(server.requests("/index/update-install").get(0).body.contains("amobicode=TRK-1"));
		waitFor(() -> context.getSharedPreferences("referrer", Context.MODE_PRIVATE).getBoolean("posted", false));
	}
}
