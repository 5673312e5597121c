/*
 * This receiver listens for package broadcasts and forwards only installs, with the package name,
 * to a new PackageEventListener. EventListener declares the added, opened and removed callbacks
 * that such handlers implement.
 */
package vn.alvirix.util.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import vn.alvirix.util.offers.helpers.PackageEventListener;

public class PackagesReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
        Uri data = intent.getData();
        // For a data URI such as package:com.example.app, the scheme-specific part is
        // com.example.app. When the intent has no data, null is passed on.
        String strPackageName = (data != null) ? data.getSchemeSpecificPart() : null;
        
        //add
        if (Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction())){
        	PackageEventListener excute = new PackageEventListener();
        	excute.onPackageAdded(context, strPackageName);
        }

	}

	public static interface EventListener {
		public void onPackageAdded(Context ctx, String packageName);
		public void onPackageOpened(Context ctx, String packageName);
		public void onPackageRemove(Context ctx, String packageName);
	}
}
