package vn.alvirix.util.referrer;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;

import java.io.InputStream;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import vn.alvirix.util.offers.OfferRequest;
import vn.alvirix.util.offers.localpreference.LocalPreferenceManager;

/**
 * Class send campaign to server
 */
public class AlvirixCampaign {
	/**
	 * Check information campaign and report to server
	 * Info campaign recive from google play or tracker.txt
	 * @param context
	 */
	public static void checkInstall(Context context) {

		// Any failure, including a missing tracker.txt asset, is swallowed, so the post is simply
		// tried again on the next call.
		try {
			final SharedPreferences prefs = context.getSharedPreferences("referrer", Context.MODE_PRIVATE);
			// "posted" is set only after the server accepts the code, so until then every call
			// posts again.
			if (!prefs.getBoolean("posted", false)) {
				String amobicode = prefs.getString("amobicode", null);
				// A code already stored, e.g. by the referrer receiver, takes precedence over the
				// bundled asset.
				if(amobicode == null){
					Properties pop = new Properties();
					AssetManager assetManager = context.getAssets();
					InputStream inputStream = assetManager.open("tracker.txt");
					pop.load(inputStream);
					inputStream.close();
					amobicode = pop.getProperty("amobicode", null);
				}
				if(amobicode != null && !amobicode.equals("")){
					// Stored before posting so later retries skip reading the asset.
					prefs.edit().putString("amobicode", amobicode).commit();
					PostData postData = new PostData();
					postData.updateInstall(context, amobicode, new PostData.PostDataEventListener() {
						@Override
						public void onSuccess() {
							prefs.edit().putBoolean("posted", true).commit();
						}
						@Override
						public void onError() {
						}
					});
				}
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * Send report to server for every unreported request
	 * @param context ctx
	 */
	public void checkReportInstall(Context context) {
		// Requests are removed only after a successful report, so failed ones stay queued for the
		// next connectivity change.
		ConcurrentHashMap<String, OfferRequest> listOfferReport = LocalPreferenceManager.getInstance().getUnreportedRequests();
		for(final OfferRequest offerRequest : listOfferReport.values()){
			reportInstall(context, offerRequest);
		}
	}

	/**
	 * Send report to server, amobicode is param
	 * @param context ctx
	 * @param offerRequest key
	 */
	public void reportInstall(final Context context,final OfferRequest offerRequest) {
		final String amobicode = offerRequest.getSessionCode();
		PostData postData = new PostData();
		postData.reportInstall(context, amobicode, new PostData.PostDataEventListener() {
			@Override
			public void onSuccess() {
				LocalPreferenceManager.getInstance().removeUnreportedRequest(offerRequest);
			}
			@Override
			public void onError() {
			}
		});
	}
}
