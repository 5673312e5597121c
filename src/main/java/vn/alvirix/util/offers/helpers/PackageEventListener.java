/*
 * Reacts to a newly installed package by settling any pending request stored for that package
 * name. The pending store and the NonIncent pending store are checked independently, so one
 * install can be reported twice if both hold a match. Each match without its own tracker leaves
 * its pending store and is recorded as unreported before AlvirixCampaign.reportInstall is called;
 * matches with a tracker stay pending.
 */
package vn.alvirix.util.offers.helpers;

import android.content.Context;

import vn.alvirix.util.ads.utils.offline.requests.GetLinkRequest;
import vn.alvirix.util.offers.OfferRequest;
import vn.alvirix.util.offers.localpreference.LocalPreferenceManager;
import vn.alvirix.util.receivers.PackagesReceiver;
import vn.alvirix.util.referrer.AlvirixCampaign;

public class PackageEventListener implements PackagesReceiver.EventListener {

	private static final boolean DEBUG = false; 
	@Override
	public void onPackageAdded(Context context, String packageName) {
		OfferRequest request = LocalPreferenceManager.getInstance().getPendingRequestByPackage(packageName);
		if(request != null) {
			// offers with their own trackers are not reported by Alvirix
			if(!request.getOffer().isHasTracker()) {
				//move to successfull
				LocalPreferenceManager.getInstance().removePendingRequest(request);
				LocalPreferenceManager.getInstance().addSuccessfulRequests(request);
				LocalPreferenceManager.getInstance().addUnreportedRequest(request);
				// report to server
				AlvirixCampaign tracker = new AlvirixCampaign();
				tracker.reportInstall(context, request);
			}
		}
		// Unlike the first branch, this one does not add the request to the successful list.
		GetLinkRequest.LinkRequest requestNoncentOn = LocalPreferenceManager.getInstance().getNonIncentPendingRequestByPackage(packageName);
		if(requestNoncentOn != null) {
			if(!requestNoncentOn.getProduct().isHasTracker()) {
				LocalPreferenceManager.getInstance().removeNonIncentPendingRequest(requestNoncentOn);

				LocalPreferenceManager.getInstance().addUnreportedRequest(requestNoncentOn);
				// report to server
				AlvirixCampaign tracker = new AlvirixCampaign();
				tracker.reportInstall(context, requestNoncentOn);
			}
		}
	}

	@Override
	public void onPackageRemove(Context context, String packageName) {
	}

	@Override
	public void onPackageOpened(Context context, String packageName) {
	}

}
