/*
 * Checks that AlvirixAdPopUp shows its embedded AlvirixAdView once the page reports success. It
 * dismisses itself when the ad's close button is clicked, and dismisses at once when the page
 * reports a failing status.
 */
package vn.alvirix.util.ads;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;

import vn.alvirix.util.SdkTestCase;

public class AlvirixAdPopUpTest extends SdkTestCase {

	@Test
	public void thePopupShowsAnAdAndGoesWhenItClosesOrFails() throws Exception {
		Activity activity = Robolectric.setupActivity(Activity.class);
		AlvirixAdPopUp popup = new AlvirixAdPopUp(activity);
		popup.show();
		AlvirixAdView adView = find(popup.getWindow().getDecorView(), AlvirixAdView.class);
		// A status of "2" makes the ad show.
		WebAdPage.finish(adView, "2");
		assertTrue(popup.isShowing());
		assertTrue(adView.isShown());
		// The close button is the ad view's second child.
		View close = adView.getChildAt(1);
		close.performClick();
		// The close is posted to the main thread, so the looper must run before the popup's state
		// is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(popup.isShowing());

		AlvirixAdPopUp failing = new AlvirixAdPopUp(activity);
		failing.show();
		WebAdPage.finish(find(failing.getWindow().getDecorView(), AlvirixAdView.class), "0|no ads");
		assertFalse(failing.isShowing());
	}
}
