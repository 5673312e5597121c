/*
 * Gives the offer code one shared access point to four file-backed request stores in the same
 * folder: pending, NonIncent pending, successful and unreported. Every method delegates to the
 * matching handler, and each handler re-reads its file on every call, so a change written through
 * one call is seen by the next. PackageEventListener moves a request between stores by calling
 * remove and add in turn; nothing here links the stores or keeps a request in only one of them.
 */
package vn.alvirix.util.offers.localpreference;

import java.io.File;
import java.util.concurrent.ConcurrentHashMap;

import vn.alvirix.util.ads.utils.offline.requests.GetLinkRequest;
import vn.alvirix.util.offers.OfferRequest;

public class LocalPreferenceManager {
	private static final String SUCCESSFUL_FILE_NAME = "successful";
	private static final String PENDING_FILE_NAME = "pending";
	private static final String UNREPORTED_FILE_NAME = "unreported";
	private static final String NON_INCENT_PENDING_FILE_NAME = "nonincentpending";
	private static final String PREF_FOLDER = File.separator + "data" + File.separator + "alvirix" + File.separator;
	private static LocalPreferenceManager instance;
	private PreferenceFileHandler pendingPref, successfulPref, unreportedPref;
	private NonIncentPreferenceFileHandler nonIncentPendingPref;
	/**
	 * Creates the instance on first call; the constructor reads all four files at that moment.
	 */
	public static final LocalPreferenceManager getInstance() {
		if(instance == null) {
			instance = new LocalPreferenceManager();
		}
		return instance;
	}
	
	private LocalPreferenceManager() {
		pendingPref = new PreferenceFileHandler(PREF_FOLDER, PENDING_FILE_NAME);
		nonIncentPendingPref = new NonIncentPreferenceFileHandler(PREF_FOLDER, NON_INCENT_PENDING_FILE_NAME);
		successfulPref = new PreferenceFileHandler(PREF_FOLDER, SUCCESSFUL_FILE_NAME);
		unreportedPref = new PreferenceFileHandler(PREF_FOLDER, UNREPORTED_FILE_NAME);
	}
	
	/**
	 * The returned map is the handler's own map, cleared and refilled by the next call into that
	 * handler, so copy it if its contents must stay fixed.
	 */
	public ConcurrentHashMap<String, OfferRequest> getPendingRequests() {
		return pendingPref.getRequestsList();
	}
	
	public ConcurrentHashMap<String, GetLinkRequest.LinkRequest> getNonIncentPendingRequests() {
		return nonIncentPendingPref.getRequestsList();
	}
	
	public ConcurrentHashMap<String, OfferRequest> getSuccessfulRequests() {
		return successfulPref.getRequestsList();
	}
	
	public ConcurrentHashMap<String, OfferRequest> getUnreportedRequests() {
		return unreportedPref.getRequestsList();
	}
	
	/**
	 * Adding a request whose offer id is already stored replaces that entry.
	 */
	public void addPendingRequest(OfferRequest request) {
		pendingPref.putReqest(request);
	}
	
	public void addNonIncentPendingRequest(GetLinkRequest.LinkRequest request) {
		nonIncentPendingPref.putReqest(request);
	}
	
	public void addSuccessfulRequests(OfferRequest request) {
		successfulPref.putReqest(request);
	}
	
	public void addUnreportedRequest(OfferRequest request) {
		unreportedPref.putReqest(request);
	}
	
	public OfferRequest getPendingRequestById(String id) {
		return pendingPref.getRequestById(id);
	}
	
	public GetLinkRequest.LinkRequest getNonIncentPendingRequestById(String id) {
		return nonIncentPendingPref.getRequestById(id);
	}
	
	public OfferRequest getSuccessfulRequestById(String id) {
		return successfulPref.getRequestById(id);
	}
	
	public OfferRequest getUnreportedRequestById(String id) {
		return unreportedPref.getRequestById(id);
	}
	
	/**
	 * Returns the first stored request whose offer package equals the trimmed name, or null for a
	 * null or blank name.
	 */
	public OfferRequest getPendingRequestByPackage(String packageName) {
		return pendingPref.getRequestByPackage(packageName);
	}
	
	public GetLinkRequest.LinkRequest getNonIncentPendingRequestByPackage(String packageName) {
		return nonIncentPendingPref.getRequestByPackage(packageName);
	}
	
	public OfferRequest getSuccessfulRequestByPackage(String packageName) {
		return successfulPref.getRequestByPackage(packageName);
	}
	
	public OfferRequest getUnreportedRequestByPackage(String packageName) {
		return unreportedPref.getRequestByPackage(packageName);
	}
	
	/**
	 * True only when the request's id was stored and the file was rewritten; false for null or
	 * unknown requests.
	 */
	public boolean removePendingRequest(OfferRequest request) {
		return pendingPref.removeRequest(request);
	}
	
	public boolean removeNonIncentPendingRequest(GetLinkRequest.LinkRequest request) {
		return nonIncentPendingPref.removeRequest(request);
	}
	
	public boolean removeSuccessfulRequest(OfferRequest request) {
		return successfulPref.removeRequest(request);
	}
	
	public boolean removeUnreportedRequest(OfferRequest request) {
		return unreportedPref.removeRequest(request);
	}
}
