/*
 * Stores OfferRequest entries keyed by offer id in a text file, one pipe-separated line each, in
 * the same nine-field layout NonIncentPreferenceFileHandler uses. Each public method rebuilds the
 * map from the file through read before acting, so what a call sees is what the file held at its
 * start. Changes are written back in full by save.
 */
package vn.alvirix.util.offers.localpreference;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.concurrent.ConcurrentHashMap;

import vn.alvirix.util.ads.utils.FileUtils;
import vn.alvirix.util.offers.Offer;
import vn.alvirix.util.offers.OfferRequest;

public class PreferenceFileHandler {
	private File pendingRequestsFile;
	private ConcurrentHashMap<String, OfferRequest> requests;
	private String strFolderName;
	private String strFileName;
	
	public PreferenceFileHandler(String strFolder, String strFile) {
		pendingRequestsFile = FileUtils.getFile(strFolder, strFile);
		strFolderName = strFolder;
		strFileName = strFile;
		requests = new ConcurrentHashMap<String, OfferRequest>();
		read();
	}
	
	public ConcurrentHashMap<String, OfferRequest> getRequestsList() {
		read();
		return requests;
	}
	
	/**
	 * Overwrites any stored request with the same offer id, then rewrites the file; a save failure
	 * is not reported to the caller.
	 */
	public void putReqest(OfferRequest request) {
		read();
		requests.put(request.getOffer().getId(), request);
		save();
	}
	
	public OfferRequest getRequestById(String id) {
		if(id == null) return null;
		read();
		return requests.get(id);
	}
	
	/**
	 * The query is trimmed but stored names are not; with several matches the map's iteration
	 * order decides which one is returned.
	 */
	public OfferRequest getRequestByPackage(String packageName) {
		if(packageName == null || packageName.trim().equals("")) return null;
		read();
		for(OfferRequest request : requests.values()) {
			if(packageName.trim().equals(request.getOffer().getPackageName())) {
				return request;
			}
		}
		return null;
	}
	
	/**
	 * Returns false for null, for an id not in the file, or when save fails.
	 */
	public boolean removeRequest(OfferRequest request) {
		read();
		if(request != null) {
			if(requests.containsKey(request.getOffer().getId())) {
				requests.remove(request.getOffer().getId());
				return save();
			}
		}
		return false;
	}
	
	/**
	 * Field order must match read: id, campaign name, value, money, currency, package name, action
	 * type, session code, tracker flag.
	 */
	private boolean save() {
		boolean saved = true;
		try {
			pendingRequestsFile = FileUtils.getNewFile(strFolderName, strFileName);
			FileWriter fileWriter = new FileWriter(pendingRequestsFile, true);
			BufferedWriter bw = new BufferedWriter(fileWriter);
			for(OfferRequest request : requests.values()) {
				bw.write(request.getOffer().getId() + "|" + request.getOffer().getCampaignName() + "|"
						+ request.getOffer().getAlvirixValue() + "|" + request.getOffer().getMoney() + "|" + request.getOffer().getCurrency() + "|" 
						+ request.getOffer().getPackageName() + "|" + request.getOffer().getActionType()
						+ "|" + request.getSessionCode() + "|" + request.getOffer().isHasTracker() + "\n");
			}
			bw.flush();
			bw.close();
		} catch (IOException e) {
			e.printStackTrace();
			saved = false;
		}
		return saved;
	}
	
	private void read() {
		requests.clear();
		try {
			InputStream is = new FileInputStream(pendingRequestsFile);
			BufferedReader br = new BufferedReader(new InputStreamReader(is, Charset.forName("UTF-8")));
			String temp = "";
			while ((temp = br.readLine()) != null) {
				// A line needs at least eight fields with integer value and money, for example
				// o7|Camp|10|500|USD|com.example.app|install|s1; anything shorter or non-numeric
				// throws inside the inner try and is dropped.
				String[] tempArray = temp.split("\\|");
				Offer offer = new Offer();
				try {
					offer.setId(tempArray[0]);
					offer.setCampaignName(tempArray[1]);
					offer.setAlvirixValue(Integer.parseInt(tempArray[2]));
					offer.setMoney(Integer.parseInt(tempArray[3]));
					offer.setCurrency(tempArray[4]);
					offer.setPackageName(tempArray[5]);
					offer.setActionType(tempArray[6]);
					OfferRequest request = new OfferRequest(offer);
					request.setSessionCode(tempArray[7]);
					// Without the ninth field the tracker flag keeps the value a new Offer starts
					// with.
					if(tempArray.length > 8) {
						offer.setHasTracker(Boolean.parseBoolean(tempArray[8]));
					}
					requests.put(offer.getId(), request);
				} catch (Exception e) {
				}
			}
			br.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
