/*
 * Each method posts an amobicode to a tracker endpoint on a new thread, then reports the outcome
 * through PostDataEventListener on that same thread. Both build the request the same way:
 * LoadParam's widget id goes into an AdsRequest passed to AlvirixAdsHelper.getLink, and amobicode
 * is added as a parameter. The two differ in endpoint and in how they read the reply. Callers mark
 * the code as posted, or drop the unreported request, only in onSuccess.
 */
package vn.alvirix.util.referrer;

import android.content.Context;

import vn.alvirix.util.LoadParam;
import vn.alvirix.util.ads.AdsRequest;
import vn.alvirix.util.ads.AlvirixAdsHelper;
import vn.alvirix.util.httpclient.CustomHttpClient;

/**
 * Report to server data
 */
public class PostData {

	/**
	 * Send request update install to server
	 * @param context ctx
	 * @param amobicode key
	 * @param eventListener listener
	 */
	public void updateInstall(final Context context, final String amobicode,
				final PostDataEventListener eventListener){
		// The listener is called on this worker thread, not the main thread, so callbacks must not
		// touch views directly.
		new Thread(new Runnable() {
			@Override
			public void run() {
				String json = "https://cpa.tracker.example/index/update-install";
				AlvirixAdsHelper.HttpClientLinkContainer httpClientLinkContainer = new AlvirixAdsHelper.HttpClientLinkContainer(json);
				AdsRequest request = new AdsRequest();
				LoadParam loadParam = new LoadParam(context);
				request.widgetId = loadParam.getAdWidgetId();
				AlvirixAdsHelper.getLink(context, httpClientLinkContainer, request, json);
				httpClientLinkContainer.addParam("amobicode", amobicode);
				String response = null;
				try {
					// Any exception here leaves response null, which leads to onError.
					response = httpClientLinkContainer.request(CustomHttpClient.RequestMethod.POST);
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (response != null) {
					// Only the replies "10" and "9" count as failure. For example, "9" calls
					// onError, while "0", "OK" or an empty reply call onSuccess.
					if (response.equals("10") || response.equals("9")){
						eventListener.onError();
					}else {
						eventListener.onSuccess();
					}
				}else {
					eventListener.onError();
				}
			}
		}).start();
	}

	/**
	 * Send request report to server
	 * @param context ctx
	 * @param amobicode key
	 * @param eventListener listener
	 */
	public void reportInstall(final Context context, final String amobicode,
				final PostDataEventListener eventListener){
		new Thread(new Runnable() {
			@Override
			public void run() {
				String json = "https://cpa.tracker.example/index/update-installwl";
				AlvirixAdsHelper.HttpClientLinkContainer httpClientLinkContainer = new AlvirixAdsHelper.HttpClientLinkContainer(json);
				AdsRequest request = new AdsRequest();
				LoadParam loadParam = new LoadParam(context);
				request.widgetId = loadParam.getAdWidgetId();
				AlvirixAdsHelper.getLink(context, httpClientLinkContainer, request, json);
				httpClientLinkContainer.addParam("amobicode", amobicode);
				String response = null;
				try {
					response = httpClientLinkContainer.request(CustomHttpClient.RequestMethod.POST);
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (response != null) {
					// This check is stricter than updateInstall's: only the exact text "1"
					// succeeds, so "1 " or "true" call onError.
					if (response.equals("1")){
						eventListener.onSuccess();
					}else {
						eventListener.onError();
					}
				}else {
					eventListener.onError();
				}
			}
		}).start();
	}

	/**
	 * Call back when request to server is done
	 */
	public static interface PostDataEventListener {
		/**
		 * On every path, each post calls exactly one of these callbacks, once.
		 */
		public void onSuccess();
		public void onError();
	}
}
