/*
 * Tells whether the active network is a mobile one. With no connectivity service or no active
 * network it returns false, and it does not check that the network is connected.
 */
package vn.alvirix.util.ads.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class TelephonyUtil {

	public static boolean haveMobileNetwork(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.getType() == ConnectivityManager.TYPE_MOBILE;
	}
}
