/*
 * Checks that CustomLayoutDialog and CustomLayoutView each show a toast asked for from a worker
 * thread, once the main looper runs.
 */
package vn.alvirix.util;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class OverlayToastTest {

	/**
	 * Joining the worker means the call has returned, and idling the main looper then runs any
	 * work it posted there, such as showing the toast, before the assertion.
	 */
	private static void fromAWorker(Runnable call) throws Exception {
		Thread worker = new Thread(call);
		worker.start();
		worker.join();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void theOverlaysShowAToastAskedForOffTheMainThread() throws Exception {
		Activity activity = Robolectric.setupActivity(Activity.class);
		final CustomLayoutDialog dialog = new CustomLayoutDialog(activity);
		fromAWorker(() -> dialog.showToast("from the dialog"));
		assertEquals("from the dialog", ShadowToast.getTextOfLatestToast());

		// The overlay view is attached to the activity's content frame.
		final CustomLayoutView view = new CustomLayoutView(activity, (ViewGroup) activity.findViewById(android.R.id.content));
		fromAWorker(() -> view.showToast("from the overlay"));
		assertEquals("from the overlay", ShadowToast.getTextOfLatestToast());
	}
}
