/*
 * Builds the query parameters and URL for an ad request. prepare measures the display once and
 * caches its size and a screen-type index in static fields that every caller shares.
 * generateParams fills an ILinkContainer with device, user, app, network and location values.
 * genHash adds a hash over a fixed subset of those values just before a URL is produced or a
 * request is sent. getLink picks the endpoint, either a caller-given domain or one chosen by
 * widget size, and then fills the parameters; two containers hold them, one building the query
 * string itself and one using CustomHttpClient.
 */
package vn.alvirix.util.ads;

import android.content.Context;
import android.graphics.Point;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.view.Display;
import android.view.WindowManager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import vn.alvirix.util.LoadParam;
import vn.alvirix.util.Utils;
import vn.alvirix.util.ads.utils.AdvertisingUtil;
import vn.alvirix.util.ads.utils.DeviceInfoUtil;
import vn.alvirix.util.ads.utils.NetworkUtil;
import vn.alvirix.util.ads.utils.TelephonyUtil;
import vn.alvirix.util.httpclient.CustomHttpClient;

public class AlvirixAdsHelper {
	public static final String CLIENT_ID_DEFAULT = "no_client_id";
	public static final String PAR_AMOBICODE = "amobicode";

	private static final int DEVICE_TYPE = 1;
	/**
	 * The nick_type codes record which LoadParam value filled nick_qplay, so the server can tell a
	 * name from a virtual name or a phone number.
	 */
	private static final int NICK_TYPE_NAME = 1;
	private static final int NICK_TYPE_VIRTUAL_NAME = 2;
	private static final int NICK_TYPE_PHONE = 3;
	private static final int NICK_TYPE_EMAIL = 4;

	private static final String PAR_LIB_VERSION = "version_lib";
	private static final String PAR_DEVICE_TYPE = "device_type";
	private static final String PAR_DEVICE_MODEL = "device_model";
	private static final String PAR_WIDGET_TYPE = "widget_type";
	private static final String PAR_WIDGET_SIZE = "widget_size";
	private static final String PAR_SMS_CODE = "sms_code";
	private static final String PAR_SMS_CODE_LEVEL_2 = "sms_code_2";

	private static final String PAR_OS_VERSION = "os_version";
	private static final String PAR_PRODUCT_ID = "product_id";
	private static final String PAR_CHANNEL_ID = "channel_id";
	private static final String PAR_CATEGORY = "category";
	private static final String PAR_NICK_TYPE = "nick_type";
	private static final String PAR_QPLAY_NICK = "nick_qplay";

	private static final String PAR_MANUFACTURER = "manufacturer";

	private static final String PAR_WIDGET_ID = "widget_code";
	private static final String PAR_SESSION_ID = "session_id";
	private static final String PAR_LOCATION = "location";
	private static final String PAR_IP = "ip_client";

	private static final String PAR_NETWORK_PROVIDER = "net";
	private static final String NO_NETWORK_PROVIDER = "no_net";
	private static final String PAR_NETWORK_TYPE = "type_network";

	private static final String PAR_PARTNER_NAME = "partner_name";
	private static final String PAR_SCREEN_SIZE = "screen_size";
	private static final String PAR_DISTRIBUTOR_ID = "distributor_id";
	private static final String PAR_USER_AGENT = "user_agent";

	private static final String PAR_ADVERTISING_ID = "advertising_id";
	private static final String PAR_PACKAGE = "package";

	private static final String PAR_HASH = "hash";

	/**
	 * Pixel dimensions cached by prepare. Zero means not yet measured, and prepare keeps measuring
	 * on each call while the width is still zero or less.
	 */
	private static int mintScreenWidth = 0;
	private static int mintScreenHeight = 0;

	/**
	 * Ascending thresholds. The index of the largest entry not above the shorter screen side
	 * becomes mintScreenType.
	 */
	public static final int[] SCREEN_WIDTH = { 240, 320, 480, 540, 600, 640,
			720, 768, 800, 960, 1280 };

	protected static final String URL = "https://cpc.alvirix.vn/index/widget-ad";
	protected static final String URL_FULL_SCREEN = "https://cpc.alvirix.vn/index/widget-fullscreen";
	protected static final String URL_OFFLINE_ADS = "https://cpc.alvirix.vn/index/widget-offline";

	/**
	 * Parallel to SMALL_BANNER_HEIGHT and indexed by screen type. For example, type 2 gives a
	 * 480x75 small banner.
	 */
	protected static final int[] BANNER_WIDTH = { 240, 320, 480, 540, 600, 640,
			720, 768, 800, 960, 1280 };
	// Kích thước banner min
	protected static final int[] SMALL_BANNER_HEIGHT = { 38, 50, 75, 84, 94,
			100, 113, 120, 125, 150, 200 };
	/**
	 * The large-banner tables are indexed by screen type as well, with a 4:3 ratio (type 2 gives
	 * 480x360). The portrait and landscape tables hold identical values.
	 */
	protected static final int[] LARGE_BANNER_WIDTH_PORTRAIT = { 240, 320, 480,
			540, 600, 640, 720, 768, 800, 960, 1280 };
	protected static final int[] LARGE_BANNER_HEIGHT_PORTRAIT = { 180, 240,
			360, 405, 450, 480, 540, 576, 600, 720, 960 };
	protected static final int[] LARGE_BANNER_WIDTH_LANDSCAPE = { 240, 320,
			480, 540, 600, 640, 720, 768, 800, 960, 1280 };
	protected static final int[] LARGE_BANNER_HEIGHT_LANDSCAPE = { 180, 240,
			360, 405, 450, 480, 540, 576, 600, 720, 960 };

	/**
	 * Stays -1 until prepare has measured the screen; after that it holds a valid index into the
	 * tables above.
	 */
	protected static int mintScreenType = -1;

	/**
	 * Get screen width and height and compute the screen type
	 * 
	 * @param context
	 */
	public static final void prepare(Context context) {
		// Measurement happens only while no positive width is cached, so later calls cost nothing
		// and keep the first size even after a rotation.
		if (mintScreenWidth <= 0) {
			WindowManager wm = (WindowManager) context
					.getSystemService(Context.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();

			// API 13 and later fill a Point through getSize; older releases fall back to the
			// per-axis getters.
			if (Build.VERSION.SDK_INT >= 13) {
				Point size = new Point();
				display.getSize(size);
				mintScreenWidth = size.x;
				mintScreenHeight = size.y;
			} else {
				mintScreenWidth = display.getWidth(); // Deprecated
				mintScreenHeight = display.getHeight(); // Deprecated
			}

			// a screen narrower than the smallest width takes the smallest type
			mintScreenType = 0;
			// Scans from the widest threshold down. For a 720x1280 screen the shorter side is 720;
			// 1280, 960, 800 and 768 are all too large, so 720 matches at index 6 and the method
			// returns with type 6. A 200-pixel side matches nothing and keeps the type 0 set
			// above.
			for (int i = SCREEN_WIDTH.length - 1; i >= 0; i--) {
				if (getLowerDimensionSize() >= SCREEN_WIDTH[i]) {
					mintScreenType = i;
					return;
				}
			}
		}
	}

	/**
	 * Lấy kích thước nhỏ nhất, ví dụ device 480x800 sẽ trả về 480
	 */
	public static int getLowerDimensionSize() {
		// Returns 0 before prepare has run.
		return Math.min(mintScreenWidth, mintScreenHeight);
	}

	/**
	 * Lấy kích thước lớn nhất, ví dụ device 480x800 sẽ trả về 800
	 */
	public static int getHigherDimensionSize() {
		return Math.max(mintScreenWidth, mintScreenHeight);
	}

	public static int getScreenWidth() {
		return mintScreenWidth;
	}

	public static int getScreenHeight() {
		return mintScreenHeight;
	}

	/**
	 * Utils method for get current ads LinkContainer
	 */
	public static final ILinkContainer getLink(Context ctx,
			ILinkContainer container, AdsRequest request, String domain) {
		// Points the container at the caller's domain and drops earlier parameters, so one
		// container can be reused across requests. request may be null; generateParams then takes
		// widget_code from LoadParam.
		container.setUrl(domain);
		container.clearAllParams();
		generateParams(container, ctx, request);
		return container;
	}

	/**
	 * Unlike the public overload, this one keeps existing parameters, so it expects an empty
	 * container. It also reads request.widgetSize directly, so request must not be null.
	 */
	protected static final ILinkContainer getLink(Context ctx,
			ILinkContainer container, AdsRequest request) {
		// FULL_SCREEN and LIST go to URL_FULL_SCREEN; every other size, including null, goes to
		// URL.
		if (request.widgetSize == AlvirixAdView.WidgetSize.FULL_SCREEN
				|| request.widgetSize == AlvirixAdView.WidgetSize.LIST) {
			container.setUrl(URL_FULL_SCREEN);
		} else {
			container.setUrl(URL);
		}

		generateParams(container, ctx, request);
		return container;
	}

	private static final void generateParams(ILinkContainer container,
			Context ctx, AdsRequest request) {
		// Measures the screen first so that screen_size below is real. Parameters are added in
		// order, and StringLinkContainer emits them in that same order.
		prepare(ctx);
		LoadParam loadParam = new LoadParam(ctx);

		// Thong tin ve thiet bi nguoi dung

		// Library version
		container.addParams(PAR_LIB_VERSION,
				"2");

		// Device type code
		container.addParams(PAR_DEVICE_TYPE,
				Integer.toString(DEVICE_TYPE));

		// Device Model
		container.addParams(PAR_DEVICE_MODEL,
				Build.MODEL);

		// Manufacturer
		container.addParams(PAR_MANUFACTURER, Build.MANUFACTURER);

		// OS VERSION
		container.addParams(PAR_OS_VERSION,
				Build.VERSION.RELEASE);

		// Thong tin ve game
		getQplayNick(container, loadParam);

		// Sms code: level 1
		container.addParams(PAR_SMS_CODE,
				loadParam.getPaymentContentLevel1());

		// Sms code: level 2
		container.addParams(PAR_SMS_CODE_LEVEL_2,
				loadParam.getPaymentContentLevel2());

		// Ten doi tac
		container.addParams(PAR_PARTNER_NAME, loadParam.getPartnerName());

		// Mã sản phẩm
		container.addParams(PAR_PRODUCT_ID, loadParam.getItemProductID());

		// ChannelID - Channel bán game
		container.addParams(PAR_CHANNEL_ID, loadParam.getChannelID());

		// Widget Size
		if (request != null) {
			// widget_size is sent as the ordinal plus one, so the first WidgetSize constant sends
			// "1". Reordering the enum changes the values sent.
			if (request.widgetSize != null) {
				container.addParams(PAR_WIDGET_SIZE,
						"" + (request.widgetSize.ordinal() + 1));
			}
			// Without a widget id in the request, widget_code is left out entirely. LoadParam
			// supplies it only when request itself is null.
			if (request.widgetId != null) {
				container.addParams(PAR_WIDGET_ID, request.widgetId);
			}
		} else {
			container.addParams(PAR_WIDGET_ID,
					loadParam.getAdWidgetId());
		}

		// Widget Type
		container.addParams(PAR_WIDGET_TYPE,
				Integer.toString(1));

		// Screen Height x Width
		container.addParams(
				PAR_SCREEN_SIZE,
				new StringBuilder().append(mintScreenHeight).append("x")
						.append(mintScreenWidth).toString());

		// Vi tri neu have <uses>-permission
		// ACCESS_COARSE_LOCATION hoặc ACCESS_FINE_LOCATION
		getLocation(container, ctx);

		// sessionID
		container.addParams(PAR_SESSION_ID, "noId");

		// ads category
		int intAdsCategory = loadParam
				.getQplayAdsCategory();
		// A positive category from LoadParam wins over request.category. The request's category is
		// sent as a 0-based ordinal, unlike widget_size.
		if (intAdsCategory > 0) {
			container.addParams(
					PAR_CATEGORY,
					String.valueOf(loadParam
							.getQplayAdsCategory()));
		} else {
			if (request != null) {
				if (request.category != null) {
					container.addParams(PAR_CATEGORY,
							String.valueOf(request.category.ordinal()));
				}
			}
		}

		// Nhà mạng
		if (DeviceInfoUtil
				.hasPermission("android.permission.READ_PHONE_STATE", ctx)) {
			// The carrier is read only with READ_PHONE_STATE. A null or empty carrier and a
			// missing permission both send no_net.
			String strTmp = NetworkUtil.getNetworkProvider(ctx);
			if (strTmp == null || strTmp.equals("")) {
				container.addParams(PAR_NETWORK_PROVIDER,
						NO_NETWORK_PROVIDER);
			} else {
				container.addParams(PAR_NETWORK_PROVIDER, strTmp);
			}

			// Phương thức kết nối của máy
			if (NetworkUtil.haveInternet(ctx)) {
				// type_network is 2 on a mobile network and 1 otherwise. It is only sent when
				// there is internet and the permission is held.
				if (TelephonyUtil.haveMobileNetwork(ctx)) {
					container.addParams(PAR_NETWORK_TYPE,
							Integer.toString(2));
				} else {
					container.addParams(PAR_NETWORK_TYPE,
							Integer.toString(1));
				}
			}
		} else {
			container.addParams(PAR_NETWORK_PROVIDER,
					NO_NETWORK_PROVIDER);
		}

		// GOOGLE Advertising ID
		String strAdId = "";
		// Any Exception from the class lookup or from getAdvertisingId leaves the empty string, so
		// advertising_id is still added for genHash.
		try {
			Class.forName("vn.alvirix.util.ads.utils.AdvertisingUtil");
			strAdId = AdvertisingUtil.getAdvertisingId(ctx);
		} catch (Exception e) {
		}
		container.addParams(PAR_ADVERTISING_ID, strAdId);

		// IP
		container.addParams(PAR_IP, NetworkUtil.getIPv4Address());

		// Client package name
		container.addParams(PAR_PACKAGE,
				new StringBuilder().append(ctx.getPackageName()).toString());

		// Ma NPP
		int distributorId = loadParam.getInt("util.param.distributor_id");
		// The configured distributor id is sent as a decimal string.
		container.addParams(PAR_DISTRIBUTOR_ID, String.valueOf(distributorId));

		// UserAgent
		container.addParams(PAR_USER_AGENT,
				Utils.getDefaultUserAgentString(ctx));
	}

	/**
	 * Get nick_qplay, nick_type param
	 * 
	 * @param container
	 * @param loadParam
	 */
	private static final void getQplayNick(ILinkContainer container,
			LoadParam loadParam) {
		// Uses the first non-null of the Yocity name, the virtual name and the user phone number,
		// with nick_type 1, 2 or 3. An empty string counts as present. When all three are null,
		// neither parameter is added.
		String strQplayNick = loadParam.getYocityName();
		if (strQplayNick != null) {
			container.addParams(PAR_QPLAY_NICK, strQplayNick);
			container.addParams(PAR_NICK_TYPE,
					Integer.toString(NICK_TYPE_NAME));

		} else {
			strQplayNick = loadParam.getVirtualName();
			if (strQplayNick != null) {
				container.addParams(PAR_QPLAY_NICK, strQplayNick);
				container.addParams(PAR_NICK_TYPE,
						Integer.toString(NICK_TYPE_VIRTUAL_NAME));
			} else {
				strQplayNick = loadParam.getUserPhoneNumber();
				if (strQplayNick != null) {
					container.addParams(PAR_QPLAY_NICK, strQplayNick);
					container.addParams(PAR_NICK_TYPE,
							Integer.toString(NICK_TYPE_PHONE));

				}
			}
		}
	}

	/**
	 * Get location param
	 * 
	 * @param container
	 * @param ctx
	 */
	private static final void getLocation(ILinkContainer container, Context ctx) {
		// Takes the best provider under default Criteria, including disabled ones, and reads only
		// its last known fix without requesting a new one. Any exception, such as a missing
		// location permission, is swallowed and the location is left out.
		try {
			LocationManager locationManager = (LocationManager) ctx
					.getSystemService(Context.LOCATION_SERVICE);
			Criteria criteria = new Criteria();
			String provider = locationManager.getBestProvider(criteria, false);
			Location location = locationManager.getLastKnownLocation(provider);
			if (location != null) {
				// The format is longitude, then "+", then latitude, e.g. "105.8+21.0".
				// StringLinkContainer URL-encodes the "+" to %2B.
				container
						.addParams(
								PAR_LOCATION,
								new StringBuilder()
										.append(location.getLongitude())
										.append("+")
										.append(location.getLatitude())
										.toString());
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Drops any previous hash first, so repeated generateUrl or onPreRequest calls hash the
	 * current values instead of piling up hashes. generateParams never adds amobicode or
	 * list_package, so those are null unless the caller added them.
	 */
	private static void genHash(ILinkContainer linkContainer) {
		linkContainer.clearParam(PAR_HASH);
		String strHash;
		String par_amobicode = linkContainer.getParam(PAR_AMOBICODE);
		String par_client_id = linkContainer
				.getParam(PAR_ADVERTISING_ID);

		String par_device_model = linkContainer
				.getParam(PAR_DEVICE_MODEL);
		String par_widget_code = linkContainer.getParam(PAR_WIDGET_ID);

		String par_ip_client = linkContainer.getParam(PAR_IP);
		String par_version_lib = linkContainer
				.getParam(PAR_LIB_VERSION);
		String par_package = linkContainer.getParam(PAR_PACKAGE);
		String list_package = linkContainer.getParam("list_package");

		strHash = Utils.getAlvirixHashCode(par_amobicode, par_client_id,
				par_device_model, par_widget_code, par_ip_client,
				par_version_lib, par_package, list_package);

		// The hash is added last, so in StringLinkContainer it ends the query string.
		linkContainer.addParams(PAR_HASH, strHash);
	}

	/**
	 * Keeps parameters in insertion order in a list created on the first addParams. Duplicate
	 * names are kept.
	 */
	public static class StringLinkContainer implements ILinkContainer {
		private String url;
		private ArrayList<NameValuePair> params;

		@Override
		public void setUrl(String url) {
			this.url = url;
		}

		@Override
		public void addParams(String name, String value) {
			if (params == null)
				params = new ArrayList<NameValuePair>();

			params.add(new BasicNameValuePair(name, value));
		}

		@Override
		public void clearAllParams() {
			if (params != null) {
				params.clear();
			}
		}

		@Override
		public String getParam(String name) {
			// Returns the value of the first entry with a matching name.
			for (NameValuePair param : params) {
				if (param.getName() != null && param.getName().equals(name)) {
					return param.getValue();
				}
			}
			return null;
		}

		@Override
		public void clearParam(String name) {
			// Removes only the first entry with that name and stops, so duplicates after it stay.
			for (NameValuePair param : params) {
				if (param.getName().equals(name)) {
					params.remove(param);
					break;
				}
			}
		}

		/**
		 * Produces url + "?" + name=value pairs joined by "&". Values are UTF-8 encoded and names
		 * are not; a null value yields "name=". With no parameters the bare url is returned.
		 */
		public String generateUrl() {
			genHash(this);

			String p = "";
			if (!params.isEmpty()) {
				p += "?";
				for (NameValuePair param : params) {
					try {
						String str;
						if (param.getValue() != null) {
							str = param.getName() + "="
									+ URLEncoder.encode(param.getValue(), "UTF-8");
						} else {
							str = param.getName() + "=";
						}
						// A length above 1 means at least one pair already follows the "?", so a
						// separator is needed.
						if (p.length() > 1) {
							p += "&" + str;
						} else {
							p += str;
						}

					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				}
			}

			return this.url + p;
		}

	}

	/**
	 * Stores parameters in CustomHttpClient's own list and lets it build the URL. Both generateUrl
	 * and onPreRequest recompute the hash from the current values.
	 */
	public static class HttpClientLinkContainer extends	CustomHttpClient implements ILinkContainer {
		public HttpClientLinkContainer(String url) {
			super(url);
		}

		@Override
		public void setUrl(String url) {
			super.setUrl(url);
		}

		@Override
		public void addParams(String name, String value) {
			addParam(name, value);
		}

		@Override
		public void clearParam(String name) {
			// Removes the first inherited entry with that name, matching
			// StringLinkContainer.clearParam.
			for (NameValuePair param : params) {
				if (param.getName().equals(name)) {
					params.remove(param);
					break;
				}
			}
		}

		@Override
		public void clearAllParams() {
			clearParam();
		}

		public String generateUrl() {
			genHash(this);

			String url = null;
			try {
				// If encoding fails, url stays null and null is returned.
				url = getUrl();
			} catch (UnsupportedEncodingException e) {
			}
			return url;
		}

		@Override
		public void onPreRequest(RequestMethod requestMethod) {
			// The hash is added before the parent handles the request, so the request actually
			// sent carries it.
			genHash(this);
			super.onPreRequest(requestMethod);
		}
	}

	/**
	 * Lets generateParams and genHash fill and read parameters without knowing whether a string
	 * builder or an HTTP client holds them.
	 */
	public static interface ILinkContainer {
		void setUrl(String url);

		void addParams(String name, String value);

		void clearParam(String name);

		void clearAllParams();

		String getParam(String name);
	}
}
