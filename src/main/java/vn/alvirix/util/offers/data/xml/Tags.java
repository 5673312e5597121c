/*
 * Collects, as public string constants, the XML element names used for offer data, from the
 * response wrapper and status down to campaign, banner, money and action fields, so code reading
 * that XML can refer to one shared name for each element.
 */
package vn.alvirix.util.offers.data.xml;

public class Tags {
	public static final String TAGXML_RESPONSE = "response";
	public static final String TAGXML_STATUS = "status";
	public static final String TAGXML_SESSION_CODE = "session_code";
	public static final String TAGXML_CAMPAIGN = "campaign";
	public static final String TAGXML_PACKAGE = "package";
	/**
	 * Constant names do not always follow the word order of their values: TAGXML_LINK_TYPE holds
	 * "type_link" and TAGXML_ID holds "id_link", so search the XML for the value, not the constant
	 * name.
	 */
	public static final String TAGXML_LINK_TYPE = "type_link";
	public static final String TAGXML_ID = "id_link";
	public static final String TAGXML_LINK_NAME = "name_link";
	public static final String TAGXML_PERIOD_TIME = "period_time";
	public static final String TAGXML_VALUE = "alvirix_value";
	public static final String TAGXML_CAMPAIGN_NAME = "name_cam";
	public static final String TAGXML_ICON = "icon_url";
	public static final String TAGXML_CPA_URL = "url_cpa";
	public static final String TAGXML_DESCRIPTION = "description";
	public static final String TAGXML_CONTENT = "content";
	public static final String TAGXML_BANNER = "banner";
	public static final String TAGXML_HEIGHT = "height";
	public static final String TAGXML_WIDTH = "width";
	public static final String TAGXML_FILE_SIZE = "file_size";
	public static final String TAGXML_CURRENCY = "currency";
	public static final String TAGXML_MONEY = "money";
	public static final String TAGXML_ACTION_TYPE = "type_action";
	public static final String TAGXML_URL = "url";
	public static final String TAGXML_HAS_TRACKER = "is_library";
}
