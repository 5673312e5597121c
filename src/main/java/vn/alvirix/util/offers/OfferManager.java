/*
 * Keeps one shared manager for the offer wall: prepare or getInstance create it and bind it to a
 * context, showOffers builds the OffersDialog lazily from the stored rate, unit, title and
 * listener, and checkSuccessOffer runs a background check that totals the money earned from
 * completed offers. Changing the context drops the cached dialog, so the next show rebuilds it for
 * the new context; with the same context the existing dialog is reused and later settings do not
 * reach it.
 */
package vn.alvirix.util.offers;

import android.content.Context;

import java.util.concurrent.ConcurrentHashMap;

import vn.alvirix.util.offers.data.apkloader.MyAsyncTask;
import vn.alvirix.util.offers.dialogs.OffersDialog;
import vn.alvirix.util.offers.localpreference.LocalPreferenceManager;

public class OfferManager {

	public static enum FailCode { NO_PENDING_OFFER, NO_SUCCESS_OFFER, NETWORK_ERROR }

	private static OfferManager offerManager;

	private OffersDialog offersDialog;

	private Context context;

	private String strTitle;

	private String inAppUnit;

	private float exchangeRate;

	private OfferEventListener eventListener;

	public static void prepare(Context context, float exchangeRate, String inAppUnit, String strTitle) {
		if (offerManager == null) {
			offerManager = new OfferManager(context);
		}
		// A new context discards the dialog, which was built for the old one.
		if (!context.equals(offerManager.context)) {
			offerManager.context = context;
			offerManager.offersDialog = null;
		}

		offerManager.exchangeRate = exchangeRate;
		offerManager.inAppUnit = inAppUnit;
		offerManager.strTitle = strTitle;
	}

	/**
	 * Same binding as the four-argument prepare, but the title is set to a fixed built-in default.
	 */
	public static void prepare(Context context, float exchangeRate, String inAppUnit) {
		if (offerManager == null) {
			offerManager = new OfferManager(context);
		}
		if (!context.equals(offerManager.context)) {
			offerManager.context = context;
			offerManager.offersDialog = null;
		}

		offerManager.exchangeRate = exchangeRate;
		offerManager.inAppUnit = inAppUnit;
		offerManager.strTitle = "T\u00e1\u00ba\u00a3i game v\u00c3\u00a0 nh\u00e1\u00ba\u00adn ngay COIN mi\u00e1\u00bb\u2026n ph\u00c3\u00ad";
	}

	public static void setOfferEventListener(OfferEventListener eventListener) {
		// Calls made before any prepare or getInstance are ignored; the listener is also only
		// passed to a dialog when it is built, so set it before the first show.
		if (offerManager != null) {
			offerManager.eventListener = eventListener;
		}
	}

	public static OfferManager getInstance(Context context) {
		if (offerManager == null) {
			offerManager = new OfferManager(context);
		}
		if (!context.equals(offerManager.context)) {
			offerManager.context = context;
			offerManager.offersDialog = null;
		}
		return offerManager;
	}

	public OfferManager(Context context) {
		this.context = context;
	}

	/**
	 * Show offers dialog
	 */
	public void showOffers() {
		if (offersDialog == null) {
			offersDialog = new OffersDialog(context, exchangeRate, inAppUnit, strTitle, eventListener);
		}

		offersDialog.show();
	}

	public void showOffers(String customTitle) {
		// The custom title applies only when no dialog is cached; otherwise the existing dialog
		// keeps its title.
		if (offersDialog == null) {
			offersDialog = new OffersDialog(context, exchangeRate, inAppUnit, customTitle, eventListener);
		}

		offersDialog.show();
	}

	/**
	 * Hide offers dialog.
	 */
	public void hideOffersDialog() {
		if (offersDialog != null && offersDialog.isShowing()) {
			offersDialog.forceDismiss();
		}

	}
	
	// Check offer installed:
	
	public void checkSuccessOffer() {
		new CheckOfferAsyncTask().execute();
	}
	
	private class CheckOfferAsyncTask extends MyAsyncTask<Void, Void, FailCode> {
		
		int money;
		
		@Override
		protected FailCode doInBackground(Void... agrs) {
			// money is filled here and read in onPostExecute to report the total.
			money = 0;
			
			// Check offers have complete and not check yet
			ConcurrentHashMap<String, OfferRequest> successRequest = LocalPreferenceManager.getInstance().getSuccessfulRequests();
			// Successes already recorded are removed as they are counted so each pays out once.
			for(OfferRequest request : successRequest.values()) {
				LocalPreferenceManager.getInstance().removeSuccessfulRequest(request);
				money += request.getOffer().getMoney();
			}

			// Check all pending offers
			ConcurrentHashMap<String, OfferRequest> listPendingRequest = LocalPreferenceManager.getInstance().getPendingRequests();
			// Example: recorded successes worth 10 plus a tracked pending offer the server
			// confirms at 5 give 15 and onOffersSuccess(15); nothing recorded and nothing pending
			// gives NO_PENDING_OFFER; pending offers none of which are confirmed give
			// NO_SUCCESS_OFFER.
			if(money != 0 || listPendingRequest.size() != 0) {
				for(OfferRequest request : listPendingRequest.values()) {
					// Pending offers without a tracker stay pending; only tracked ones are
					// checked, with one blocking server call each.
					if(request.getOffer().isHasTracker()) {
						boolean success = OffersServerAdapter.checkOfferSuccess(OfferManager.this.context, request);
						if(success) {
							LocalPreferenceManager.getInstance().removePendingRequest(request);
							money += request.getOffer().getMoney();
						}
					}
				}		
				return money > 0 ? null : FailCode.NO_SUCCESS_OFFER;
			} else {
				return FailCode.NO_PENDING_OFFER;
			}
		}
		
		@Override
		protected void onPostExecute(FailCode failCode) {
			if (eventListener != null) {
				if (failCode == null) {
					eventListener.onOffersSuccess(money);
				} else {
					eventListener.onCheckOfferFail(failCode);
				}
			}
		}
	}
	
	// Listener for callbacks:
	
	public interface OfferEventListener {

		public void onOfferViewOpen();

		public void onOfferViewClosed();

		public void onNoOfferLoaded();

		public void onOffersSuccess(int money);

		public void onCheckOfferFail(OfferManager.FailCode failCode);
	}
}
