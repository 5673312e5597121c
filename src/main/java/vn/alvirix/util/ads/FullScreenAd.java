/*
 * Full-screen ad view that adds nothing to CustomLayoutView beyond its context constructor.
 */
package vn.alvirix.util.ads;

import android.content.Context;

import vn.alvirix.util.CustomLayoutView;

public class FullScreenAd extends CustomLayoutView {

	public FullScreenAd(Context context) {
		super(context);
	}
}
