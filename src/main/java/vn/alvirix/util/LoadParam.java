/*
 * Reads app configuration by key, first from the paymentInfo.properties asset and then from the
 * application's manifest meta-data. The constructor loads both sources once; getString, getInt and
 * getBoolean apply that lookup order, and most named getters are thin wrappers around them with
 * per-key defaults. Some getters read instead from login, partner or refcode preference stores,
 * the package manager or the account manager. The preference-backed ones return null when a
 * checksum check fails. The channel ID decides whether level-1 payment content comes from partner
 * preferences, and distributor settings shape the download link.
 */
package vn.alvirix.util;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.telephony.TelephonyManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import vn.alvirix.util.security.AlvirixLoginPreferenceManager;
import vn.alvirix.util.security.AlvirixPreferenceManager;
import vn.alvirix.util.security.AlvirixToPartnerPreferenceManager;
import vn.alvirix.util.security.InvalidChecksumException;
import vn.alvirix.util.security.SecurityManifestManager;

public class LoadParam {
	
	/**
	 * Channel ID values as getChannelID returns them; only IMPLEMENT_QSTORE is compared in this
	 * class.
	 */
	public static final String IMPLEMENT_ANDROID_MARKET = "1";
	public static final String IMPLEMENT_QPLAY_VN = "2";
	public static final String IMPLEMENT_QSTORE = "3";
	public static final String IMPLEMENT_PARTNER = "5";
	
	private static final String PROPERTIES_FILE_NAME = "paymentInfo.properties";
    	
	/**
	 * The PAR_ constants are lookup keys for getString, getInt and getBoolean and must match the
	 * property or meta-data names exactly.
	 */
	public static final String PAR_PAYMENT_CONTENT_LEVEL_1 = "util.param.payment_content_level1";
	public static final String PAR_PAYMENT_CONTENT_HIGHSCORE_LEVEL_1 = "util.param.payment_content_highscore_level1";
	public static final String PAR_PAYMENT_CONTENT_ACHIVEMENT_LEVEL_1 = "param.payment_content_achievement_level1";
	public static final String PAR_PAYMENT_CONTENT_LEVEL_2 = "util.param.payment_content_level2";   
	public static final String PAR_PAYMENT_CONTENT_COUPON_LEVEL1 = "util.param.payment_content_coupon_level1";
    public static final String PAR_SEND_SCORE_SMS = "util.param.send_score_sms";
    public static final String PAR_SEND_ACHIEVEMENT_SMS = "util.param.send_achievement_sms";
    public static final String PAR_CHANNEL_ID = "util.param.channel_id";   
    public static final String PAR_HAS_COUPON = "util.param.has_coupon";
    public static final String PAR_FREE_COIN = "util.param.free_coin";
    
    public static final String PAR_HAS_SMS = "util.param.has_sms";
    public static final String PAR_HAS_SCRATCH = "util.param.has_scratch";
    public static final String PAR_HAS_VISA_GOOGLE = "util.param.has_visa_google";
    
    public static final String PAR_DOWNLOAD_URI = "util.param.download_uri";
    public static final String PAR_SHARE_URI = "util.param.share_uri";
    public static final String PAR_DOWNLOAD_HOT_GAME = "util.param.download_hot_game";
    public static final String PAR_DISTRIBUTOR_ID = "util.param.distributor_id";
    
    public static final String PAR_TRACE_VERSION_NAME = "util.param.trace_version_name";
    public static final String PAR_TRACE_DISTRIBUTOR = "util.param.trace_distributor";
    public static final String PAR_TRACE_DEVICE_MODEL = "util.param.trace_device_model";

    public static final String PAR_PARTNER_LOGO = "util.param.partner_logo";
    public static final String PAR_SHOW_PARTNER_LOGO = "util.param.show_partner_logo";
    public static final String PAR_PARTNER_LOGO_BKGROUND = "util.param.partner_logo_bkground";
    public static final String PAR_SHOW_PARTNER_LOGO_BKGROUND_COLOR = "util.param.show_partner_logo_bkground_color";
    
    /** request code of the share intent */
    public static final int SHARE_INTENT_REQUEST_CODE=2007;
        
    /**
     * Stays empty when the asset is missing or unreadable, in which case every lookup falls
     * through to meta-data.
     */
    protected Properties mProperties = new Properties();
    
    public static boolean sblnDenyUpdate = false;
    
    protected Context mCtx;
    protected ApplicationInfo mApplicationInfo;
    private PackageInfo mPackageInfo;
    private AlvirixToPartnerPreferenceManager mPreferPartner;
    
    
    /**
     * Fallbacks for the WAP charging getters when the configured value is missing, empty or not an
     * integer.
     */
    private int WAP_CHARGING_VALUE = 15000;
    private int WAP_CHARGING_HIGHSCORE_VALUE = 5000;
    
    /**
     * Security manifest
     */
    protected SecurityManifestManager mSecurityManifest;
    
    public LoadParam(Context ctx) {         
        // With a null context the constructor returns at once, leaving mCtx, package info and
        // mSecurityManifest null, so getters that use mCtx need a non-null context.
        if (ctx == null) {
            return;
        }
        try {
            // A missing asset throws IOException, which is ignored, so the properties stay empty.
            InputStream is = ctx.getAssets().open(PROPERTIES_FILE_NAME);
            if (is != null) {
                mProperties.load(is);
                is.close();
            }
        } catch (IOException e) {
        }
        try {
            mCtx = ctx;
            mPackageInfo = mCtx.getPackageManager().getPackageInfo(mCtx.getPackageName(), 0);
            // metaData is filled only because GET_META_DATA is passed; without it every manifest
            // fallback would return its empty default.
            mApplicationInfo = mCtx.getPackageManager().getApplicationInfo(mCtx.getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
        }
        
        // Created last, after both sources are loaded and mCtx is set.
        mSecurityManifest = new SecurityManifestManager(this);
    }
    
    public int getVersionCode() {
        // Returns -1 when the package lookup failed in the constructor.
        return mPackageInfo == null ? -1 : mPackageInfo.versionCode;
    }

    public String getVersionName() {
        return mPackageInfo == null ? null : mPackageInfo.versionName;
    }
    
    public String getYocityName() {
    	String strYocityUserName=null;
    	AlvirixLoginPreferenceManager sprepference = AlvirixLoginPreferenceManager.getSunnetPreference(mCtx);    		
		try {
			strYocityUserName=sprepference.getStringValue(AlvirixLoginPreferenceManager.DATA_FIELD_NAME, null);
		} catch (InvalidChecksumException e) {			
			return strYocityUserName;
		}
		// Keeps only ASCII letters and digits, so "an_b.7" becomes "anb7". The result is null when
		// nothing is stored or the checksum check fails.
		if(strYocityUserName!=null)
			strYocityUserName=strYocityUserName.replaceAll("[^A-Za-z0-9]","");
		return strYocityUserName;
    }
    
    public String getPackageName() {
        return mPackageInfo == null ? null : mPackageInfo.packageName;
    }
    
    public String getPartnerName(){
    	return getString("util.param.partner_name");
    }
    
    public boolean isTelephonyAvailable() {
        TelephonyManager tel = (TelephonyManager) mCtx.getSystemService(Context.TELEPHONY_SERVICE);
        // Treats telephony as available only when the network operator string is non-empty.
        return tel != null && tel.getNetworkOperator() != null && (!tel.getNetworkOperator().equals("")) ;
    }
    
    /**
     * Channel ID
     */
    public String getChannelID(){
    	// getInt gives 0 for an absent key, so a missing channel ID reads as "0", never null.
    	return "" + getInt("util.param.channel_id");
    }
    
    public String getItemProductID() {
    	return "" + getInt("util.param.item_product_id");
    }
    
    public String getAdsClassLauncher() {
    	String value = getString("vn.alvirix.util.AdsLauncher.ClassLauncher");
    	
    	return value;
    }
    public String getAdsLauncherBackground() {
    	return getString("vn.alvirix.util.AdsLauncher.Background");
    }
    
    public int getLauncherAdsXPosition() {
    	return getInt("vn.alvirix.util.AdsLauncher.AdsXPosition");
    }
    public int getLauncherAdsYPosition() {
    	return getInt("vn.alvirix.util.AdsLauncher.AdsYPosition");
    }
    
    public int getLauncherButtonXPosition() {
    	return getInt("vn.alvirix.util.AdsLauncher.ButtonXPosition");
    }
    
    public int getLauncherButtonYPosition() {
    	return getInt("vn.alvirix.util.AdsLauncher.ButtonYPosition");
    }
    	
    public String getPaymentContentLevel1() {
    	String strReturn = null;
    	// On channel "3" the partner preferences are tried first, with the manager created lazily
    	// and kept. A null or blank value there falls back to the configured level-1 content,
    	// which every other channel uses directly.
    	if (IMPLEMENT_QSTORE.equals(getChannelID())){
    		if (mPreferPartner == null) mPreferPartner = new AlvirixToPartnerPreferenceManager(mCtx);
    		strReturn = mPreferPartner.getPaymentContentLevel1();
    		if ((strReturn != null) && (!strReturn.trim().equals(""))){
	    		return strReturn;
	    	}    		
    	}
    	strReturn = getManifestPaymentContentLevel1();
    	return strReturn;
    }
    
    public String getManifestPaymentContentLevel1() {
        return getString(PAR_PAYMENT_CONTENT_LEVEL_1);
    }
    
    public String getPaymentContentLevel2() {
        return getString(PAR_PAYMENT_CONTENT_LEVEL_2);
    }
    
    /**
     * folder to store refcode from app
     */
    public String getDataFolder(){
    	return getString("util.param.data_folder");
    }
    
    public String getPaymentRefcode() {
    	// refcode is read from the app's data folder
    	String strRefcode = null;
    	String strDataFolder = getDataFolder();
    	
    	// Without a configured data folder there is no store to read, so null is returned.
    	// Otherwise the store is opened on that folder with the DES setting, and a failed checksum
    	// also yields null.
    	if ( (strDataFolder!=null) && (!strDataFolder.equals("")) ){
	    	AlvirixPreferenceManager pref = new AlvirixPreferenceManager(
	    	        mCtx, strDataFolder, "REFCODE", AlvirixPreferenceManager.SEC_ALGOR_DES);
	    	
	    	try {
				strRefcode = pref.getStringValue("REFCODE", null);
			} catch (InvalidChecksumException e) {
			}
    	}
    	
        return strRefcode;
    }
    
    /**
     * Payment content for Yocity charging.
     */
    public String getYocityPaymentContentLevel1() {
    	String strReturn = null;
    	strReturn = getString("util.param.yocity_payment_content_level1");
    	return strReturn;
    }
    
    /**
     * refcode that used for Yocity charging.
     */
    public String getYocityRefCode() {
    	String strReturn = "";
    	strReturn = getString("util.param.yocity_refcode");
    	return strReturn;
    }
    
    public int getWapChargingValue(){  	
    	// Properties entries are text, but a numeric manifest meta-data value is stored as an
    	// integer, and Bundle.getString returns null for it. So meta-data 20000 still yields the
    	// 15000 default, and a text value "abc" does too.
    	String strValue = getString("util.param.wap_charging_value");    
    	int iValue;
    	if ((strValue!=null) && (!strValue.equals(""))){
	    	try{
	    		iValue = Integer.parseInt(strValue);
	    	}catch(NumberFormatException ex){
	    		iValue = WAP_CHARGING_VALUE;
	    	}
    	}else{
    		iValue = WAP_CHARGING_VALUE;
    	}
    	return iValue;
    }
    
    public int getWapChargingHighscoreValue(){  	
    	// Same rules as the WAP charging value, with 5000 as the fallback.
    	String strValue = getString("util.param.wap_charging_highscore_value");    
    	int iValue;
    	if ((strValue!=null) && (!strValue.equals(""))){
	    	try{
	    		iValue = Integer.parseInt(strValue);
	    	}catch(NumberFormatException ex){
	    		iValue = WAP_CHARGING_HIGHSCORE_VALUE;
	    	}
    	}else{
    		iValue = WAP_CHARGING_HIGHSCORE_VALUE;
    	}
    	return iValue;
    }    
    
    
    public String getUniqueID(){
    	return getString("util.param.unique_id");
    }
    
    
    
	public int getQplayAdsCategory() {
		int categoryId;
		// The "alvirix."-prefixed key wins when either source has it, even with a non-numeric value
		// (which then reads as 0).
		if (containsKey("alvirix.util.param.ads_category")) {
			categoryId = getInt("alvirix.util.param.ads_category");
		} else {
			categoryId = getInt("util.param.ads_category");
		}
		return categoryId;
	}
	

	/*==========Get widget_id===============*/
	public String getAdWidgetId(){
		// Tries the "vn."-prefixed key before the plain "alvirix." one; the result is null when
		// neither source has either key.
		String widgetId=getString("vn.alvirix.util.ads.widget_id");
		if (widgetId==null) widgetId=getString("alvirix.util.ads.widget_id");
		if (widgetId==null) widgetId=getString("vn.alvirix.util.ads.widget_id");
		return widgetId;
	}

    public String getVirtualName(){
		// Returns null both when no name is stored and when the stored data fails its checksum.
		AlvirixLoginPreferenceManager sprepference = AlvirixLoginPreferenceManager.getSunnetPreference(mCtx);
		String name = null;
		try {
			name = sprepference.getStringValue(AlvirixLoginPreferenceManager.DATA_FIELD_VIRTUAL_NAME, null);
		} catch (InvalidChecksumException e) {			
		}

		return name;
	}
	
	public String getUserPhoneNumber(){
		AlvirixLoginPreferenceManager sprepference = AlvirixLoginPreferenceManager.getSunnetPreference(mCtx);
		String number = null;
		try {
			number = sprepference.getStringValue(AlvirixLoginPreferenceManager.DATA_FIELD_PHONE_NUMBER, null);
		} catch (InvalidChecksumException e) {			
		}

		return number;
	}
	
	public String getGoogleName(){	
		String name = null;
		// Null unless the manifest requests GET_ACCOUNTS; with the permission but no matching
		// account, getEmail gives an empty string instead.
		if(isPermissionAvailable(Manifest.permission.GET_ACCOUNTS)){
			name = getEmail(mCtx);
		}
		
		return name;
	}
	
	
	
	/**
	 * test if the permission is requested in the application's manifest
	 */
	public  boolean isPermissionAvailable(String permission) {
		// Checks only that the permission is listed as requested in the manifest, not whether it
		// is granted, and needs an exact string match.
		boolean isPermission = false;

		PackageManager packageManager = mCtx.getPackageManager();
		try {
			PackageInfo packageInfo = packageManager.getPackageInfo(
					mCtx.getPackageName(),
					PackageManager.GET_PERMISSIONS);
			String[] requestedPermissions = packageInfo.requestedPermissions;
			if (requestedPermissions != null) {
				for (String info : requestedPermissions) {
					if (info.equals(permission)) {
						return true;
					}
				}
			}

		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		return isPermission;
	}
	
	
	private static String getEmail(Context context) {
		AccountManager accountManager = AccountManager.get(context);
		Account account = getAccount(accountManager);

		if (account == null) {
			return "";
		} else {
			// Keeps the text before the first '@' of the account name, so "name@host" gives
			// "name".
			return account.name.split("\\@")[0];
		}
	}

	private static Account getAccount(AccountManager accountManager) {
		// Takes the first account of that type in the order AccountManager returns them, or null
		// when there are none.
		Account[] accounts = accountManager.getAccountsByType("com.google");
		Account account;
		if (accounts.length > 0) {
			account = accounts[0];
		} else {
			account = null;
		}
		return account;
	}
	
	public void openDownloadLink(Activity activity) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// Opens whatever getDownloadLink builds, including its fixed fallback links when nothing
		// is configured.
		intent.setData(Uri.parse(getDownloadLink()));
		activity.startActivity(intent);
	}
	
	public String getDownloadLink(){
		String downloadLink = getString(PAR_DOWNLOAD_URI);		
		// When hot-game mode is on and the distributor ID is non-blank, the ID fills the
		// "<distributor_id>" placeholder in the configured link. For example,
		// "...?d=<distributor_id>" with ID 42 becomes "...?d=42". Without a placeholder, a fixed
		// link ending in the ID is used. Either result skips the blank check below.
		if (getBoolean(PAR_DOWNLOAD_HOT_GAME)){	
			String distributor_id = getString(PAR_DISTRIBUTOR_ID);
			if ((distributor_id != null) && (!distributor_id.trim().equals(""))){
				if ((downloadLink != null) && downloadLink.contains("<distributor_id>")) {
					downloadLink = downloadLink.replace("<distributor_id>", distributor_id);
				} else {
					downloadLink = "http://pub.gamestore.example/link/" + distributor_id;
				}
				return downloadLink;
			}
		}
		 
		// A missing or blank link is replaced by a fixed default.
		if ((downloadLink == null) || (downloadLink.trim().equals(""))){
			return "http://s.gamestore.example?sid=1";
		}
		return downloadLink;
	}
	
	public boolean containsKey(String key) {
	    // True if either source has the key, whatever the type of its value.
	    return (mProperties != null && mProperties.containsKey(key)) ||
	            (mApplicationInfo != null && mApplicationInfo.metaData != null && mApplicationInfo.metaData.containsKey(key));
	}
	
	public String getString(String key) {
		// The properties file wins, so a key present in both sources returns the file's value.
		String result = mProperties.getProperty(key); 
		if (result == null) {
			result = getManifestValue(key);
		}
		return result;
	}
	
	public int getInt(String key) {		
		String value = mProperties.getProperty(key);
		// A non-numeric file value logs a stack trace and falls back to meta-data, so "x" with no
		// meta-data gives 0. Bundle.getInt also returns 0 for an absent or non-integer entry.
		if (value != null) {
			try {
				return Integer.parseInt(value);
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}
		
		return getManifestIntValue(key);
	}
	
	public boolean getBoolean(String key) {
		String value = mProperties.getProperty(key);
		// Any file value stops the lookup, and only "true" in any letter case counts as true;
		// "yes" gives false without consulting meta-data.
		if (value != null) {
			return Boolean.parseBoolean(mProperties.getProperty(key));
		}
		return getManifestBooleanValue(key);
	}
	
	protected String getManifestValue(String key) {
		// These three return null, 0 or false when no meta-data was loaded.
		return mApplicationInfo != null && mApplicationInfo.metaData != null? mApplicationInfo.metaData.getString(key) : null;
	}
	
	protected int getManifestIntValue(String key) {
		return mApplicationInfo != null && mApplicationInfo.metaData != null ? mApplicationInfo.metaData.getInt(key) : 0;
	}
	
	protected boolean getManifestBooleanValue(String key) {
		return mApplicationInfo != null && mApplicationInfo.metaData != null ? mApplicationInfo.metaData.getBoolean(key) : false;
	}
}
