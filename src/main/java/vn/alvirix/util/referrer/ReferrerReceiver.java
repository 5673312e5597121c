/*
 * Handles Google Play's INSTALL_REFERRER broadcast. It URL-decodes the referrer and takes the text
 * after the first '=' as amobicode. The code is stored in the "referrer" preferences that
 * AlvirixCampaign.checkInstall and getReferrer read, then posted with updateInstall. A successful
 * post sets "posted", so checkInstall will not post it again. Observers registered through
 * getObservable receive the decoded referrer string.
 */
package vn.alvirix.util.referrer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.net.URLDecoder;
import java.util.Observable;

/**
 * Bat su kien campaign install va gui ve server
 */
public class ReferrerReceiver extends BroadcastReceiver {
	
	/**
	 * Static, so every receiver instance notifies the same observers.
	 */
	private static final ObservableChanged _observable = new ObservableChanged();
	
	public static Observable getObservable() {
		return _observable;
	}
	
	public static String getReferrer(Context context) {
		final SharedPreferences prefs = context.getSharedPreferences("referrer", Context.MODE_PRIVATE);
		return prefs.getString("amobicode", null);
	}
	
	@Override
	public void onReceive(final Context context, final Intent intent) {
		try {
			if ((intent != null) && (intent.getAction().equals("com.android.vending.INSTALL_REFERRER"))){
				String referrer = intent.getStringExtra("referrer");
				if (referrer != null){
					referrer = URLDecoder.decode(referrer, "UTF-8");
					// For "amobicode=abc123", index 1 is "abc123". For "a=b=c", it is "b". A
					// referrer without '=' throws an index error that the catch below absorbs, so
					// nothing is stored.
					final String[] referries = referrer.split("=");
					final String amobicode = referries[1];
					context.getSharedPreferences("referrer", Context.MODE_PRIVATE).edit().putString("amobicode", amobicode).commit();
					PostData postData = new PostData();
					postData.updateInstall(context, amobicode, new PostData.PostDataEventListener() {
						@Override
						public void onSuccess() {
							context.getSharedPreferences("referrer", Context.MODE_PRIVATE).edit().putBoolean("posted", true).commit();
						}
						@Override
						public void onError() {
						}
					});
					// Observers are notified as soon as the post thread starts, before its result
					// is known.
					_observable.notifyObservers(referrer);
				}
			}
		} catch (Exception ex){
			ex.printStackTrace();
		}
	}


	/**
	 * Marks a change before each notification, so notifyObservers always delivers.
	 */
	protected static class ObservableChanged extends Observable {
		@Override
		public void notifyObservers(Object arg) {
			setChanged();
			super.notifyObservers(arg);
		}
	}
}
