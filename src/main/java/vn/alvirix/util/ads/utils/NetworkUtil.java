package vn.alvirix.util.ads.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

import vn.alvirix.util.httpclient.CustomHttpClient;

public class NetworkUtil {

	public static boolean haveInternet(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// No connectivity service counts as offline.
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * GET the url; the body as UTF-8 text, or null on any failure or a status other than 2xx.
	 */
	public static String getDataFromUrl(String url) {
		try {
			return new CustomHttpClient(url).request();
		} catch (Exception e) {
			// Timeouts, bad URLs and non-2xx responses all end here as null.
			return null;
		}
	}

	public static String getNetworkProvider(Context context) {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		// null when the device has no telephony service.
		return tm == null ? null : tm.getNetworkOperatorName();
	}

	/**
	 * The first IPv4 address of the device that is not loopback, "" when there is none.
	 */
	public static String getIPv4Address() {
		try {
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				for (InetAddress address : Collections.list(ni.getInetAddresses())) {
					// Loopback and IPv6 addresses are skipped; the order is that of the system's
					// interface list.
					if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
						return address.getHostAddress();
					}
				}
			}
		} catch (Exception e) {
		}
		// A failure while listing interfaces also gives "".
		return "";
	}
}
