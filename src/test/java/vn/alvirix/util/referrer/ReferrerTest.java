package vn.alvirix.util.referrer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;
import java.util.Observer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import vn.alvirix.util.SdkTestCase;

public class ReferrerTest extends SdkTestCase {

	static final String INSTALL = "/index/update-install";

	private final Context context = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = context.getSharedPreferences("referrer", Context.MODE_PRIVATE);

	private void referrer(String referrer) {
		context.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", referrer));
	}

	@Test
	public void theReferrerCodeIsStoredPostedAndObserved() throws Exception {
		final List<Object> seen = new ArrayList<Object>();
		Observer observer = (o, arg) -> seen.add(arg);
		ReferrerReceiver.getObservable().addObserver(observer);
		server.respond(INSTALL, "ok");
		referrer("amobicode%3DREF-7");
		waitFor(() -> prefs.getBoolean("posted", false));
		ReferrerReceiver.getObservable().deleteObserver(observer);

		assertEquals("REF-7", ReferrerReceiver.getReferrer(context));
		assertEquals("[amobicode=REF-7]", seen.toString());
		assertTrue(server.requests(INSTALL).get(0).body.contains("amobicode=REF-7"));
	}

	@Test
	public void aRefusedPostOrAReferrerWithoutACodeLeavesNothingPosted() throws Exception {
		referrer("utm_source");
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(ReferrerReceiver.getReferrer(context));

		server.respond(INSTALL, "10");
		referrer("amobicode=REF-8");
		waitFor(() -> server.requests(INSTALL).size() == 1);
		Thread.sleep(200);
		assertEquals("REF-8", ReferrerReceiver.getReferrer(context));
		assertFalse(prefs.getBoolean("posted", false));
	}

	@Test
	public void theCampaignLauncherPostsTheTrackerCodeAndStartsTheGame() throws Exception {
		server.respond(INSTALL, "1");
		Activity launcher = Robolectric.buildActivity(CampaignLauncher.class).setup().get();
		assertEquals("host.GameActivity", shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
		assertTrue(launcher.isFinishing());
		waitFor(() -> prefs.getBoolean("posted", false));
		assertTrue(server.requests(INSTALL).get(0).body.contains("amobicode=TRK-1"));
	}
}
