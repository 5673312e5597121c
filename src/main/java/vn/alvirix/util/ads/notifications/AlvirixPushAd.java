/*
 * Asks the push endpoint for one ad on a background task, then on the main thread posts it as a
 * system notification whose tap opens the ad's link. The request carries the ad widget id and a
 * notification type read from LoadParam, plus the parameters that AlvirixAdsHelper.getLink adds. A
 * failed fetch, unparsable XML, a missing response element or any status but Success yields null,
 * and then nothing is shown.
 */
package vn.alvirix.util.ads.notifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import vn.alvirix.util.LoadParam;
import vn.alvirix.util.ads.AdsRequest;
import vn.alvirix.util.ads.AlvirixAdsHelper;
import vn.alvirix.util.ads.utils.NetworkUtil;
import vn.alvirix.util.offers.data.apkloader.MyAsyncTask;
import vn.alvirix.util.offers.data.xml.Tags;
import vn.alvirix.util.offers.data.xml.XMLParser;

/**
 * Fetches one push ad and posts it as a notification that opens its link.
 */
public class AlvirixPushAd {

	private static final String URL_PUSH = "https://cpc.alvirix.vn/index/widget-push";
	private static final String PAR_NOTI_TYPE = "noti_type";

	private Context mContext;

	public AlvirixPushAd(Context context) {
		mContext = context;
	}

	/**
	 * Returns at once; the fetch runs on the MyAsyncTask pool and the notification is posted later
	 * on the main thread.
	 */
	public void sendRequest() {
		new PushTask().execute();
	}

	private class PushTask extends MyAsyncTask<Void, Void, AdsPushingInfo> {

		@Override
		protected AdsPushingInfo doInBackground(Void... params) {
			LoadParam loadParam = new LoadParam(mContext);
			AdsRequest request = new AdsRequest();
			request.widgetId = loadParam.getAdWidgetId();
			AlvirixAdsHelper.StringLinkContainer container = new AlvirixAdsHelper.StringLinkContainer();
			AlvirixAdsHelper.getLink(mContext, container, request, URL_PUSH);
			container.addParams(PAR_NOTI_TYPE, "" + loadParam.getInt("vn.alvirix.util.AdsLauncher.PushAds.Type"));
			Document doc = XMLParser.getDomElement(NetworkUtil.getDataFromUrl(container.generateUrl()));
			if (doc == null) {
				return null;
			}
			Element response = (Element) doc.getElementsByTagName(Tags.TAGXML_RESPONSE).item(0);
			// Only a status that reads exactly Success after trimming goes on; an absent status
			// tag reads as "" and stops here.
			if (response == null || !"Success".equals(XMLParser.getValue(response, Tags.TAGXML_STATUS))) {
				return null;
			}
			AdsPushingInfo info = new AdsPushingInfo();
			// Missing tags leave these fields as "", not null, so the notification can show empty
			// text.
			info.title = XMLParser.getValue(response, Tags.TAGXML_LINK_NAME);
			info.message = XMLParser.getValue(response, Tags.TAGXML_DESCRIPTION);
			info.link = XMLParser.getValue(response, Tags.TAGXML_CPA_URL);
			return info;
		}

		@Override
		protected void onPostExecute(AdsPushingInfo info) {
			if (info == null) {
				return;
			}
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(info.link));
			PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0, intent, 0);
			Notification notification = new Notification.Builder(mContext)
					.setSmallIcon(android.R.drawable.stat_notify_more)
					.setContentTitle(info.title)
					.setContentText(info.message)
					.setContentIntent(contentIntent)
					.setAutoCancel(true)
					.build();
			NotificationManager notificationManager = (NotificationManager) mContext
					.getSystemService(Context.NOTIFICATION_SERVICE);
			// The id is the time in tenths of a second. Notifications posted a tenth of a second
			// or more apart get different ids, so one does not replace the other; the int cast
			// keeps only the low 32 bits of the count.
			notificationManager.notify((int) (System.currentTimeMillis() / 100), notification);
		}
	}
}
