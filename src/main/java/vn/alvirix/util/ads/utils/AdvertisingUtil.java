package vn.alvirix.util.ads.utils;

import android.content.Context;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

public class AdvertisingUtil {

	/**
	 * The Google advertising id, read through Play services; it blocks, so call it off the main
	 * thread.
	 */
	public static String getAdvertisingId(Context context) throws Exception {
		// Any failure in Play services reaches the caller as an exception.
		return AdvertisingIdClient.getAdvertisingIdInfo(context).getId();
	}
}
