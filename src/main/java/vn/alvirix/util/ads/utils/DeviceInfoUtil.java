/*
 * Tells whether the calling process or this app holds the given permission.
 */
package vn.alvirix.util.ads.utils;

import android.content.Context;
import android.content.pm.PackageManager;

public class DeviceInfoUtil {

	public static boolean hasPermission(String permission, Context context) {
		return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
	}
}
