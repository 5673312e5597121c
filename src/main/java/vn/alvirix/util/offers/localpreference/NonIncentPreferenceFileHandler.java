/*
 * Keeps GetLinkRequest.LinkRequest entries keyed by product id in a text file, one pipe-separated
 * line per request. Every public method first calls read, which empties the map and rebuilds it
 * from the file, so the file rather than memory holds the state; put and remove change the rebuilt
 * map and then call save to write every entry back.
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
import vn.alvirix.util.ads.utils.offline.Product;
import vn.alvirix.util.ads.utils.offline.requests.GetLinkRequest;

public class NonIncentPreferenceFileHandler {
	private File pendingRequestsFile;
	private ConcurrentHashMap<String, GetLinkRequest.LinkRequest> requests;
	private String strFolderName;
	private String strFileName;
	
	public NonIncentPreferenceFileHandler(String strFolder, String strFile) {
		pendingRequestsFile = FileUtils.getFile(strFolder, strFile);
		strFolderName = strFolder;
		strFileName = strFile;
		requests = new ConcurrentHashMap<String, GetLinkRequest.LinkRequest>();
		read();
	}
	
	public ConcurrentHashMap<String, GetLinkRequest.LinkRequest> getRequestsList() {
		read();
		return requests;
	}
	
	/**
	 * A request with the same product id replaces the stored one.
	 */
	public void putReqest(GetLinkRequest.LinkRequest request) {
		read();
		requests.put(request.getProduct().getId(), request);
		save();
	}
	
	public GetLinkRequest.LinkRequest getRequestById(String id) {
		if(id == null) return null;
		read();
		return requests.get(id);
	}
	
	/**
	 * Only the query is trimmed; stored package names are compared as written, and when several
	 * match, map order picks one.
	 */
	public GetLinkRequest.LinkRequest getRequestByPackage(String packageName) {
		if(packageName == null || packageName.trim().equals("")) return null;
		read();
		for(GetLinkRequest.LinkRequest request : requests.values()) {
			if(packageName.trim().equals(request.getProduct().getPackageName())) {
				return request;
			}
		}
		return null;
	}
	
	public boolean removeRequest(GetLinkRequest.LinkRequest request) {
		read();
		if(request != null) {
			if(requests.containsKey(request.getProduct().getId())) {
				requests.remove(request.getProduct().getId());
				return save();
			}
		}
		return false;
	}
	
	/**
	 * Writes nine fields per line in the order read expects: id, campaign name, value, money,
	 * currency, package name, action type, session code and tracker flag; returns false on an
	 * IOException.
	 */
	private boolean save() {
		boolean saved = true;
		try {
			pendingRequestsFile = FileUtils.getNewFile(strFolderName, strFileName);
			FileWriter fileWriter = new FileWriter(pendingRequestsFile, true);
			BufferedWriter bw = new BufferedWriter(fileWriter);
			for(GetLinkRequest.LinkRequest request : requests.values()) {
				bw.write(request.getProduct().getId() + "|" + request.getProduct().getCampaignName() + "|"
						+ request.getProduct().getAlvirixValue() + "|" + request.getProduct().getMoney() + "|" + request.getProduct().getCurrency() + "|" 
						+ request.getProduct().getPackageName() + "|" + request.getProduct().getActionType()
						+ "|" + request.getSessionCode() + "|" + request.getProduct().isHasTracker() + "\n");
			}
			bw.flush();
			bw.close();
		} catch (IOException e) {
			e.printStackTrace();
			saved = false;
		}
		return saved;
	}
	
	/**
	 * A missing file leaves the map empty. Each line is split on '|': a line such as
	 * p1|Camp|5|1000|USD|com.example.app|install|abc|true gives id p1, value 5, money 1000 and
	 * session abc; lines with fewer than eight fields or with a non-numeric value or money are
	 * skipped.
	 */
	private void read() {
		requests.clear();
		try {
			InputStream is = new FileInputStream(pendingRequestsFile);
			BufferedReader br = new BufferedReader(new InputStreamReader(is, Charset.forName("UTF-8")));
			String temp = "";
			while ((temp = br.readLine()) != null) {
				String[] tempArray = temp.split("\\|");
				Product offer = new Product();
				try {
					offer.setId(tempArray[0]);
					offer.setCampaignName(tempArray[1]);
					offer.setAlvirixValue(Integer.parseInt(tempArray[2]));
					offer.setMoney(Integer.parseInt(tempArray[3]));
					offer.setCurrency(tempArray[4]);
					offer.setPackageName(tempArray[5]);
					offer.setActionType(tempArray[6]);
					GetLinkRequest.LinkRequest request = new GetLinkRequest.LinkRequest(offer);
					request.setSessionCode(tempArray[7]);
					// Lines without the ninth field keep the tracker flag a new Product starts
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
