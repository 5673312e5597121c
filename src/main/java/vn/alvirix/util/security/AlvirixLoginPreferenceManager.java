/*
 * A preference manager for login data. It fixes the storage folder and name and the field keys,
 * and uses a hashed device fingerprint as its unique ID. getDeviceID builds that fingerprint: an
 * uppercase hex MD5 of Build properties plus ANDROID_ID. getSunnetPreference returns a new
 * DES-configured instance over the login folder on each call.
 */
package vn.alvirix.util.security;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Remember Login Info
 */
public class AlvirixLoginPreferenceManager extends AlvirixPreferenceManager{
	/**
	 * Each field key is DATA_FOLDER plus a suffix, for example "vn.sunnet.util.qplay.username".
	 * The keys are computed once at class initialisation, so reassigning DATA_FOLDER later leaves
	 * them unchanged.
	 */
	public static String DATA_FOLDER = "vn.sunnet.util.qplay";
	public static String DATA_NAME   = "DataLogin";
	public static String DATA_FIELD_NAME = DATA_FOLDER + ".username";
    public static String DATA_FIELD_TOKEN = DATA_FOLDER + ".token";
	public static String DATA_FIELD_ID = DATA_FOLDER + ".id";
	public static String DATA_FIELD_PASSWORD = DATA_FOLDER + ".password";
	public static String DATA_FIELD_VIRTUAL_NAME = DATA_FOLDER + ".virtual_name";
	public static String DATA_FIELD_PHONE_NUMBER = DATA_FOLDER + ".phone_number";
	public static String DATA_FIELD_SNG_ID = DATA_FOLDER + ".sng_id";
	public static String DATA_FIELD_EMAIL = DATA_FOLDER + ".email";

	public AlvirixLoginPreferenceManager(Context ctx,String preferenceFolder, String preferenceName, int encryptMethod){
		super(ctx, preferenceFolder, preferenceName, encryptMethod);
	}
	
	public AlvirixLoginPreferenceManager(Context ctx,String preferenceFolder, String preferenceName, int encryptMethod, String initVector){
		super(ctx, preferenceFolder, preferenceName, encryptMethod, initVector);
	}

    @Override
	protected String getUniqueID(){
		// The unique ID is the device fingerprint, so it stays the same across calls while the
		// build and ANDROID_ID stay the same.
		return getDeviceID();
	}

    /**
     * The result is the string "35", followed by thirteen Build fields and ANDROID_ID, digested
     * with MD5. It is always 32 uppercase hex characters.
     */
    @Override
    protected String getDeviceID(){
        /* Get dev information */
        String m_szDevIDShort = "35" + Build.BOARD
                        + Build.BRAND
                        + Build.CPU_ABI
                        + Build.DEVICE
                        + Build.DISPLAY
                        + Build.HOST
                        + Build.ID
                        + Build.MANUFACTURER
                        + Build.MODEL
                        + Build.PRODUCT
                        + Build.TAGS
                        + Build.TYPE
                        + Build.USER;

        /* Get android ID */
        String m_szAndroidID = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);

        /* Append all data */
        String m_szLongID = m_szDevIDShort + m_szAndroidID;

        /* Encoding to md5 */
        MessageDigest m = null;
		try {
			m = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
        m.update(m_szLongID.getBytes(), 0, m_szLongID.length());
        byte p_md5Data[] = m.digest();

        /* Create result string */
        String m_szUniqueID = new String();
        for (int i=0;i<p_md5Data.length;i++) {
            // Masking turns a signed byte into 0 to 255; for example, -1 becomes 255, which gives
            // "ff". Values up to 0xF get a leading zero, so 10 gives "0a", and each byte always
            // contributes two characters.
            int b =  (0xFF & p_md5Data[i]);
            if (b <= 0xF)
                m_szUniqueID+="0";
            m_szUniqueID+=Integer.toHexString(b);
        }

        /* Return result */
        return m_szUniqueID.toUpperCase();
    }

	/**
	 * Preference manager for the stored login information
	 * @param context
	 * @return AlvirixLoginPreferenceManager
	 */
	public static AlvirixLoginPreferenceManager getSunnetPreference(Context context) {
		// Creates a new instance on every call, with DES and the login folder and
		// name.
		return new AlvirixLoginPreferenceManager(context, DATA_FOLDER, DATA_NAME, SEC_ALGOR_DES);
	}
}
