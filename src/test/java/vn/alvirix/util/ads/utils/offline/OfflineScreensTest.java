/*
 * Robolectric tests for the offline campaign screens: the list dialog and list view, the confirm
 * dialog with its wide banner, and the banner list adapter. Each test stores a campaign list
 * through the helpers imported from ListBannerManagerTest, shows a screen on a Robolectric
 * activity, then inspects and taps its views. Setup serves the wide banner image and a Success
 * get-link reply, so a tap that fetches a link should start the store URL as an activity, which
 * assertOpensTheStore checks. The calls list records listener and button callbacks in order so a
 * test can assert the sequence.
 */
package vn.alvirix.util.ads.utils.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static vn.alvirix.util.ads.utils.offline.ListBannerManagerTest.banner;
import static vn.alvirix.util.ads.utils.offline.ListBannerManagerTest.cache;
import static vn.alvirix.util.ads.utils.offline.ListBannerManagerTest.campaign;
import static vn.alvirix.util.ads.utils.offline.ListBannerManagerTest.install;
import static vn.alvirix.util.ads.utils.offline.ListBannerManagerTest.list;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import vn.alvirix.util.SdkTestCase;
import vn.alvirix.util.offers.OfferManager;
import vn.alvirix.util.offers.dialogs.OfferLazyAdapter;

public class OfflineScreensTest extends SdkTestCase {

	private Activity activity;
	private final List<String> calls = new ArrayList<String>();

	@Before
	public void host() {
		// A fresh activity for each test hosts the dialogs and views; setupActivity takes it
		// through create, start and resume so dialogs have a window to attach to.
		activity = Robolectric.setupActivity(Activity.class);
		// This path answers with a 770 by 250 PNG, the size these tests treat as wide; other
		// banner paths used below, such as /b/odd.png and /b/not-yet.png, are not served here.
		server.respond("/b/wide.png", png(770, 250));
		// Every link fetch in this class gets this Success reply, so this store URL is what a
		// tapped banner or row is expected to open.
		server.respond(OfflineBannerTest.GET_LINK, "<response><status>Success</status>"
				+ "<url_cpa>http://cpa.offers.example/store/1</url_cpa><session_code>s</session_code></response>");
	}

	/**
	 * The activity starts only after the link reply arrives, so this polls until one is queued;
	 * getNextStartedActivity then removes it, so a later call sees only newer starts.
	 */
	private void assertOpensTheStore() throws Exception {
		waitFor(() -> shadowOf(activity.getApplication()).peekNextStartedActivity() != null);
		Intent opened = shadowOf(activity.getApplication()).getNextStartedActivity();
		assertEquals("http://cpa.offers.example/store/1", opened.getDataString());
	}

	/**
	 * Collects ImageViews depth-first in child order, the view itself before its children, so
	 * index 0 is the first image in layout order; the same list is filled and returned.
	 */
	private static List<ImageView> imageViews(View view, List<ImageView> found) {
		if (view instanceof ImageView) {
			found.add((ImageView) view);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				imageViews(((ViewGroup) view).getChildAt(i), found);
			}
		}
		return found;
	}

	@Test
	public void theListDialogShowsTheCampaignsNotInstalledOnceLoaded() throws Exception {
		// Only game2 is installed, so of the two campaigns below only campaign 1 should be listed.
		install("com.example.game2");
		ListBannerManager manager = cache(list(15, campaign("1", 1, 3, banner("/b/wide.png", 770, 250)),
				campaign("2", 1, 3, banner("/b/wide.png", 770, 250))));
		// The dialog is opened through the singleton and appears only once the stored campaigns
		// are loaded, hence the wait for a showing ListBannerDialog.
		ListBannerManager.getInstance(activity).showDialog();
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof ListBannerDialog && ShadowDialog.getLatestDialog().isShowing());

		ListView listView = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
		// One row: campaign 2, whose game is installed, is left out.
		assertEquals(1, listView.getAdapter().getCount());
		View row = listView.getAdapter().getView(0, null, listView);
		// The row reuses the offer wall's ViewHolder, kept as the row view's tag.
		OfferLazyAdapter.ViewHolder holder = (OfferLazyAdapter.ViewHolder) row.getTag();
		assertEquals("Game 1", holder.txvName.getText().toString());
		assertEquals("Play game 1", holder.txvDescription.getText().toString());
		// Unlike offer wall rows, which show a payout, these rows hide the price view.
		assertEquals(View.GONE, holder.txvPrice.getVisibility());
		holder.btnAction.performClick();
		assertOpensTheStore();

		// a list already on screen shows the campaigns it is given
		ListBannerView shown = new ListBannerView(activity, (ListBannerView.ListBannerEventListener) null);
		activity.setContentView(shown);
		// Idling the main looper lets the view attach and lay out before it gets any data.
		shadowOf(Looper.getMainLooper()).idle();
		// loadCampaignFromFile rereads both stored campaigns, so the view is handed the installed
		// one too and must leave it out itself.
		shown.setListBanner(manager.loadCampaignFromFile());
		shadowOf(Looper.getMainLooper()).idle();
		// getChildCount counts rows actually laid out, so this also shows the list was sized and
		// filled after the data arrived.
		assertEquals(1, find(shown, ListView.class).getChildCount());
	}

	@Test
	public void withEveryCampaignInstalledTheListReportsNoOffer() throws Exception {
		// The only campaign is installed, so nothing is left to show.
		install("com.example.game1");
		cache(list(15, campaign("1", 1, 3, banner("/b/wide.png", 770, 250))));
		// The dialog is built directly with its own listener so the no-offer callback can be
		// recorded.
		Dialog dialog = new ListBannerDialog(activity, new OfferManager.OfferEventListener() {
			public void onOfferViewOpen() {}
			public void onOfferViewClosed() {}
			public void onNoOfferLoaded() {
				calls.add("no offer");
			}
			public void onCheckOfferFail(OfferManager.FailCode option) {}
			public void onOffersSuccess(int money) {}
		});
		dialog.show();
		// By the time onNoOfferLoaded arrives, the dialog is expected to have closed itself.
		waitFor(() -> !calls.isEmpty());
		assertFalse(dialog.isShowing());
	}

	/**
	 * Each confirm dialog appends its answer to calls and ignores close, so answering one yes and
	 * a second no gives [yes, no].
	 */
	private AlvirixConfirmDialog confirm() {
		return new AlvirixConfirmDialog(activity) {
			public void onCloseDialog() {}
			public void onYesButtonPress() {
				calls.add("yes");
			}
			public void onNoButtonPress() {
				calls.add("no");
			}
		};
	}

	@Test
	public void theConfirmDialogShowsAWideBannerAboveItsMessageAndAnswersYesOrNo() throws Exception {
		// The first banner is 123 by 45 and the second 770 by 250; the dialog is expected to pick
		// the wide one although it is listed second.
		cache(list(15, campaign("1", 1, 3, banner("/b/odd.png", 123, 45), banner("/b/wide.png", 770, 250))));
		AlvirixConfirmDialog dialog = confirm();
		dialog.show();
		shadowOf(Looper.getMainLooper()).idle();
		List<ImageView> images = imageViews(dialog.getWindow().getDecorView(), new ArrayList<ImageView>());
		// The banner is the first ImageView in layout order, above the message.
		ImageView banner = images.get(0);
		assertTrue(banner.isShown());
		assertTrue(banner.getWidth() > 0);
		// A bitmap width of 770 shows the wide banner was loaded rather than the 123-pixel one.
		assertEquals(770, ((BitmapDrawable) banner.getDrawable()).getBitmap().getWidth());
		banner.performClick();
		assertOpensTheStore();

		// Image 1 answers yes and closes the dialog, so a second dialog is needed to press image
		// 2, which answers no.
		images.get(1).performClick();
		assertFalse(dialog.isShowing());
		AlvirixConfirmDialog second = confirm();
		second.show();
		imageViews(second.getWindow().getDecorView(), new ArrayList<ImageView>()).get(2).performClick();
		assertFalse(second.isShowing());
		assertEquals("[yes, no]", calls.toString());
	}

	@Test
	public void withoutAWideBannerTheConfirmDialogHidesTitleAndBanner() throws Exception {
		// No campaign is stored in this test, so there is no wide banner to show.
		AlvirixConfirmDialog dialog = confirm();
		dialog.show();
		shadowOf(Looper.getMainLooper()).idle();
		ImageView banner = imageViews(dialog.getWindow().getDecorView(), new ArrayList<ImageView>()).get(0);
		assertEquals(View.GONE, banner.getVisibility());
		// The title is the first child of the banner's parent.
		View title = ((ViewGroup) banner.getParent()).getChildAt(0);
		assertEquals(View.GONE, title.getVisibility());
		// sized from the screen even when no ad view has read it yet
		assertTrue(((View) banner.getParent()).getWidth() > 0);
	}

	@Test
	public void theBannerListShowsOneWideBannerPerProductAndATapFetchesItsLink() throws Exception {
		// Campaign 2's banner path is not served by setup, so only campaign 1 has an image to
		// load.
		ListBannerManager manager = cache(list(15, campaign("1", 1, 3, banner("/b/wide.png", 770, 250)),
				campaign("2", 1, 3, banner("/b/not-yet.png", 770, 250))));
		ListView listView = new ListView(activity);
		activity.setContentView(listView);
		// The adapter sizes banners to the list's width, so the list must be laid out first.
		waitFor(() -> listView.getWidth() > 0);
		BannerListAdapter adapter = new BannerListAdapter(activity, manager.loadCampaignFromFile());
		ImageView row = (ImageView) adapter.getView(0, null, listView);
		// The 770-pixel source is scaled to exactly the list's width.
		assertEquals(listView.getWidth(), ((BitmapDrawable) row.getDrawable()).getBitmap().getWidth());
		row.performClick();
		assertOpensTheStore();
		// recycled for a product whose banner is not cached, the row shows no other product's banner
		assertNull(((BitmapDrawable) ((ImageView) adapter.getView(1, row, listView)).getDrawable()).getBitmap());
	}
}
