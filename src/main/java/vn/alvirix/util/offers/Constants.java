/*
 * Fixed endpoint addresses of the offer server and the names of query parameters; the adapter uses
 * them to open an offer, confirm a completed offer and send the list of installed packages.
 */
package vn.alvirix.util.offers;

public class Constants {
	public static final String LOAD_OFFERS_LINK = "https://cpa.offers.example/index/get-listcam";
	
	public static final String SEND_PACKAGES_LINK = "https://cpa.offers.example/api/check-package";
	
	public static final String INSTALL_REPORT_LINK = "https://cpa.offers.example/index/update-installwl";
	
	public static final String INSTALL_CONFIRM_LINK = "https://cpa.offers.example/index/update-install";
	
	public static final String OPEN_OFFER_LINK = "https://cpa.offers.example/index/chose-link";
	
	public static final String CONFIRM_OFFER_LINK = "https://cpa.offers.example/index/confirm-cpa";
	
	public static final String PAR_LINK_ID = "link_id";
	public static final String PAR_PACKAGE_LIST = "list_package";
	public static final String PAR_TYPE_LINK = "type_link";
}
