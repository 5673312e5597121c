/*
 * When NetworkUtil reports internet access, this receiver retries the stored referrer post and
 * resends each unreported offer install through AlvirixCampaign. It also refreshes the offline
 * banner list.
 */
package vn.alvirix.util.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import vn.alvirix.util.ads.utils.NetworkUtil;
import vn.alvirix.util.ads.utils.offline.ListBannerManager;
import vn.alvirix.util.referrer.AlvirixCampaign;

/**
 * Check tin report install trong moi tin chuyen mang
 */
public class NetworkReceiver extends BroadcastReceiver {

	Context ctx;

	@Override
	public void onReceive(Context context, Intent intent) {
		ctx = context;
		// Nothing runs while offline, so pending reports wait until a later broadcast arrives with
		// a connection.
		if (NetworkUtil.haveInternet(context) == true){
			AlvirixCampaign.checkInstall(context);
			new AlvirixCampaign().checkReportInstall(context);
			ListBannerManager.getInstance(context).updateData();
		}
	}

}
