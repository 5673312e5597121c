/*
 * Talks to the offer server through blocking XML requests, so callers run them off the main
 * thread, as OfferManager's task does for checkOfferSuccess. loadDataFromUrl turns the campaign
 * list into Offer objects, filterInstalledPackages drops offers whose app is already installed and
 * reports those packages in a background task, getOfferLink fetches the link and session code for
 * one offer, and checkOfferSuccess sends that session code back to learn whether the offer was
 * completed. Each request URL gets the ad widget id through AlvirixAdsHelper.getLink before its
 * own parameters are added.
 */
package vn.alvirix.util.offers;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import vn.alvirix.util.LoadParam;
import vn.alvirix.util.ads.AdsRequest;
import vn.alvirix.util.ads.AlvirixAdsHelper;
import vn.alvirix.util.ads.AlvirixAdsHelper.HttpClientLinkContainer;
import vn.alvirix.util.ads.AlvirixAdsHelper.StringLinkContainer;
import vn.alvirix.util.ads.utils.NetworkUtil;
import vn.alvirix.util.offers.data.apkloader.MyAsyncTask;
import vn.alvirix.util.offers.data.xml.Tags;
import vn.alvirix.util.offers.data.xml.XMLParser;
import vn.alvirix.util.offers.helpers.PackageHelper;

public class OffersServerAdapter {

	public static ArrayList<Offer> loadDataFromUrl(String url) {
		ArrayList<Offer> offers = new ArrayList<Offer>();
		
		String xml = NetworkUtil.getDataFromUrl(url);
		// If the download or parse yields no document the list comes back empty rather than null.
		Document doc = XMLParser.getDomElement(xml);
        if (doc != null) {
            NodeList campaigns = doc.getElementsByTagName("campaign");
            if (campaigns != null) {
                for (int i = 0; i < campaigns.getLength(); i++) {
                    Element element = (Element) campaigns.item(i);
                    Offer offer = new Offer();
                    offer.setCampaignName(XMLParser.getValue(element, "name_cam"));
                    offer.setId(XMLParser.getValue(element, "id_link"));       

                    
                    offer.setName(XMLParser.getValue(element, "name_link"));
                     
                    offer.setIconLink(XMLParser.getValue(element, "icon_url"));
                    
                    offer.setBannerLink(XMLParser.getValue(element, "banner"));
                    offer.setDescription(XMLParser.getValue(element, "description"));
                    // Numeric fields go through Integer.parseInt, so a missing or non-numeric
                    // value throws NumberFormatException out of this method and no offers are
                    // returned.
                    offer.setAlvirixValue(Integer.parseInt(XMLParser.getValue(element, "alvirix_value")));              
                    
                    offer.setMoney(Integer.parseInt(XMLParser.getValue(element, "money")));
                    offer.setCurrency(XMLParser.getValue(element, "currency"));
                    offer.setPackageName(XMLParser.getValue(element, "package"));
                    offer.setActionType(Integer.parseInt(XMLParser.getValue(element, "type_action")));
                    
                    // Server link types are 1-based
                    offer.setLinkType(Integer.parseInt(XMLParser.getValue(element, "type_link")) - 1);
                    
               
                    offer.setFileSize(Integer.parseInt(XMLParser.getValue(element, "file_size")));
                    // Only the exact value "1" marks an offer as tracked; any other value leaves
                    // it untracked, and only tracked offers are checked by the success task.
                    offer.setHasTracker("1".equals(XMLParser.getValue(element, Tags.TAGXML_HAS_TRACKER)));
                    
                    offers.add(offer);
                }
            }
        }
        
        return offers;
	}

	public static OfferRequest getOfferLink(Context context, Offer offer) {
		StringLinkContainer linkGenerator = new StringLinkContainer();
		AdsRequest adsRequest = new AdsRequest();
		LoadParam loadParam = new LoadParam(context);
		adsRequest.widgetId = loadParam.getAdWidgetId();
		// The widget id is set before getLink so the generated base URL carries it; link_id is
		// added afterwards.
		AlvirixAdsHelper.getLink(context, linkGenerator, adsRequest, Constants.OPEN_OFFER_LINK);
		linkGenerator.addParams(Constants.PAR_LINK_ID, offer.getId());
				
		// The request is returned even on failure: with no document or no response element it
		// stays unsuccessful with null link and session code.
		OfferRequest request = new OfferRequest(offer);
		
		String xml = NetworkUtil.getDataFromUrl(linkGenerator.generateUrl());
        Document doc = XMLParser.getDomElement(xml);
        
        if(doc != null) {
        	NodeList responses = doc.getElementsByTagName("response");
    		if(responses.getLength() > 0) {
    			Element element = (Element) responses.item(0);
    			// Only the first response element is read, and the status must equal Success
    			// exactly, case included.
    			request.setSuccess(XMLParser.getValue(element, "status").equals("Success"));
    			request.setLink(XMLParser.getValue(element, "url_cpa"));
    			request.setSessionCode(XMLParser.getValue(element, "session_code"));
    		}
        }
		
		return request;
	}
	
	public static boolean checkOfferSuccess(Context context, OfferRequest offerRequest) {
		boolean success = false;
		
		StringLinkContainer linkGenerator = new StringLinkContainer();
		AdsRequest adsRequest = new AdsRequest();
		LoadParam loadParam = new LoadParam(context);
		adsRequest.widgetId = loadParam.getAdWidgetId();
		AlvirixAdsHelper.getLink(context, linkGenerator, adsRequest, Constants.CONFIRM_OFFER_LINK);
		// The session code from getOfferLink is sent under the parameter name amobicode.
		linkGenerator.addParams("amobicode", offerRequest.getSessionCode());
		
		String xml = NetworkUtil.getDataFromUrl(linkGenerator.generateUrl());
        Document doc = XMLParser.getDomElement(xml);
        
        if(doc != null) {
        	NodeList responses = doc.getElementsByTagName("response");
    		if(responses.getLength() > 0) {
    			Element element = (Element) responses.item(0);
    			success = XMLParser.getValue(element, "status").equals("Success");
    		}
        }
        
		return success;
	}
	
	public static ArrayList<Offer> filterInstalledPackages(Context context, List<Offer> listOffer) {
		ArrayList<String> installedPackages = new ArrayList<String>();
		ArrayList<Offer> saveOffers = new ArrayList<Offer>();
		// Works on a copy, so the caller's list is left unchanged; installed offers are removed
		// from the copy while the original is iterated.
		saveOffers.addAll(listOffer);
		PackageHelper packagesHelper = new PackageHelper(context);
		for (Offer offer : listOffer) {
			String packageName = offer.getPackageName();
            if(packagesHelper.isPackageInstalled(packageName)) {
                installedPackages.add(packageName);
    			saveOffers.remove(offer);
            }
		}
		// The server is contacted only when at least one offer's package is installed, and the
		// report runs asynchronously so this method returns without waiting.
		if(installedPackages.size() > 0) {
			sendInstalledPackages(context, installedPackages);
		}
		
		return saveOffers;
	}
	
	public static void sendInstalledPackages(Context context, List<String> listPackageNames) {
		RequestHandler requestHandler = new RequestHandler(context);
		requestHandler.execute(listPackageNames);
	}

	private static class RequestHandler extends MyAsyncTask<List<String>, Void, Boolean> {
		
		private Context context;
		
		public RequestHandler(Context context) {
			this.context = context;
		}
		
		@Override
		protected Boolean doInBackground(List<String>... params) {
			// With no argument list there is nothing to send and the task reports false.
			if (params.length != 0) {
				List<String> packageNames = params[0];
				HttpClientLinkContainer linkGenerator = new HttpClientLinkContainer(Constants.SEND_PACKAGES_LINK);
				AdsRequest adsRequest = new AdsRequest();
				LoadParam loadParam = new LoadParam(context);
				adsRequest.widgetId = loadParam.getAdWidgetId();
				AlvirixAdsHelper.getLink(context, linkGenerator, adsRequest, Constants.SEND_PACKAGES_LINK);
				// Create package list
				StringBuilder packageBuilder = new StringBuilder();
				// Joins names with || and no trailing separator: a.b and c.d become a.b||c.d, and
				// a single package is sent alone.
				for (int i = 0; i < packageNames.size(); i++) {
					packageBuilder.append(packageNames.get(i));
					if (i < packageNames.size() - 1) {
						packageBuilder.append("||");
					}
				}
				// Add params
				linkGenerator.addParam(Constants.PAR_PACKAGE_LIST, packageBuilder.toString());

				String result = null;
				try {
					result = linkGenerator.request();
				} catch (Exception e) {
					e.printStackTrace();
				}

				// True only when the server replies exactly 1; a thrown request leaves result
				// null, which gives false.
				return "1".equals(result);
			}

			return false;
		}
	}
}
