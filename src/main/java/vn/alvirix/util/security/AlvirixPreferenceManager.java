/*
 * Stores string, int and boolean settings in encrypted form, keeping each value both in a
 * properties file on external storage and in two SharedPreferences files. Each save makes a fresh
 * phrase and encrypts it with a cipher keyed by a device-derived ID. It encrypts the padded value
 * with a key built from that phrase and stores a SHA checksum binding the padded value, the ID and
 * the ciphertext. Reads reload the properties file, prefer its entries, fall back to
 * SharedPreferences, and throw InvalidChecksumException when the checksum does not match.
 * mEncrypter is rekeyed before every use, so the calls on one instance share its key state.
 */
package vn.alvirix.util.security;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Properties;

public class AlvirixPreferenceManager{
	public static final int SEC_ALGOR_DES = 1;
	public static final int SEC_ALGOR_AES = 2;
	public static final int SEC_ALGOR_BLOWFISH = 3;
	private static final int SEC_CURRENT_ALGOR = SEC_ALGOR_DES;
	protected Context mContext;
	
	private String mstrPackageName = null;
	private int currentAlogithm;
	private Encrypter mEncrypter;
	private Encrypter mKeyEncrypter;
	private SHAEncrypter mSHA;
	private String mName;
	private File mFileData;
	private Properties mPropertiesValue;
	
	private final String KEY_16 = "MIIBIjANBgkqhki";
	private final String KEY_32 = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8";
	private String mKeyFirst = KEY_16;
	private String mKeyLast = KEY_32;
	
	/**
	 * Both ciphers are keyed with getUniqueID(), and the properties file is loaded at once, so
	 * reads work straight after construction.
	 */
	public AlvirixPreferenceManager(Context ctx, String strPackageName, String name, int algorithm) {
		mContext = ctx;
		mName = name;
		currentAlogithm = algorithm;
		mstrPackageName = strPackageName;
		initAlgorithm(getUniqueID());
		reloadProperties();
	}
	/**
	 * The supplied ID keys only the ciphers; checksums in save and read still use getUniqueID(),
	 * so the stored sums depend on the device ID either way.
	 */
	public AlvirixPreferenceManager(Context ctx, String strPackageName, String name, int algorithm, String strUniqueID) {
		mContext = ctx;
		mName = name;
		currentAlogithm = algorithm;
		mstrPackageName = strPackageName;
		initAlgorithm(strUniqueID);
		reloadProperties();
	}
	

	/**
	 * Both encrypters get the same ID key, but only mKeyEncrypter keeps it; mEncrypter is rekeyed
	 * per value. An algorithm code other than 1, 2 or 3 leaves both encrypters null.
	 */
	protected void initAlgorithm(String strUniqueID){
		switch (currentAlogithm) {
			case SEC_ALGOR_AES:
				mEncrypter = new AESEncrypter(strUniqueID);
				mKeyEncrypter = new AESEncrypter(strUniqueID);
				break;
			case SEC_ALGOR_DES:
				mEncrypter = new DESEncrypter(strUniqueID);
				mKeyEncrypter = new DESEncrypter(strUniqueID);
				break;
			case SEC_ALGOR_BLOWFISH:
				mEncrypter = new BlowfishEncrypter(strUniqueID);
				mKeyEncrypter = new BlowfishEncrypter(strUniqueID);
				break;
			default:
				break;
		}
		mSHA = new SHAEncrypter();
	}
	
	/**
	 * When no encrypted value is found, a plain int stored under the key is read, but only if no
	 * encrypted phrase exists for it. A stored string that is not an integer makes
	 * Integer.parseInt throw NumberFormatException.
	 */
	public int getIntValue(String key, int intDefault) throws InvalidChecksumException {
		String strValue = getStringValue(key, null);
		if(strValue == null){
			SharedPreferences preferencesKey = mContext.getSharedPreferences(mName + "::key", Context.MODE_PRIVATE);
			SharedPreferences preferences = mContext.getSharedPreferences(mName, Context.MODE_PRIVATE);
			if(preferencesKey.getString(key, null) == null){
				intDefault =  preferences.getInt(key, intDefault);
			}
		}else{
			intDefault =  Integer.parseInt(strValue);
		}
		return intDefault;
	}

	public void saveValue(String key, int intValue) {
		String strValue = "" + intValue;
		saveValue(key, strValue);
	}

	/**
	 * Any stored string other than exactly "true" reads back as false; the default is used only
	 * when nothing is stored.
	 */
	public boolean getBooleanValue(String key, boolean blnDefault) throws InvalidChecksumException {
		String strValue = getStringValue(key, null);
		if(strValue != null){
			return strValue.equals("true");
		}
		return blnDefault;
	}

	public void saveValue(String key, boolean blnValue) {
		saveValue(key, blnValue ? "true" : "false");
	}
	
	/**
	 * Each read reloads the file first, so values written by another instance are seen. If
	 * decryption yields null or a string shorter than both pads, the default comes back with no
	 * checksum check.
	 */
	public String getStringValue(String key, String strDefault) throws InvalidChecksumException {
		String strWrongCheckSumValue = mSHA.generateHash();
		String keyEncodePhrase, strEncodeValue, strGetCheckSumValue ;
		reloadProperties();
		if(mPropertiesValue != null){
			String keyPhrase = null;
			keyEncodePhrase = (String)mPropertiesValue.get(key + "::phrase");
			if(keyEncodePhrase != null){
				keyPhrase = mKeyEncrypter.decrypt(keyEncodePhrase);
			}
			strEncodeValue = (String)mPropertiesValue.get(key);
			strGetCheckSumValue = (String)mPropertiesValue.get(key + "::sum");
			// All four pieces must be present; a partial file entry drops through to the
			// SharedPreferences copy, not to the default.
			if(keyEncodePhrase != null && keyPhrase != null && strEncodeValue != null && strGetCheckSumValue != null){
				mEncrypter.setKey(mEncrypter.createKey(keyPhrase));
				String strNukeValue = mEncrypter.decrypt(strEncodeValue);
				if(strNukeValue != null && strNukeValue.length() >= KEY_16.length() + KEY_32.length()){
					// Worked example: "42" is stored as KEY_16 + "42" + KEY_32, which is 15 + 2 +
					// 31 = 48 characters, and substring(15, 33) returns "42".
					strDefault =  strNukeValue.substring(KEY_16.length(), strNukeValue.length() - KEY_32.length());
					String strCheckSumValue = mSHA.generateHash(strNukeValue + ":::" + getUniqueID() + ":::" + strEncodeValue);
					if(strWrongCheckSumValue.equals(strGetCheckSumValue)){
						// a checksum of empty input is never a real one
						throw new InvalidChecksumException();
					}else if(!strCheckSumValue.equals(strGetCheckSumValue)){
						throw new InvalidChecksumException();
					}
				}
				return strDefault;
			}
			
		}
		// fall back to the shared preferences copy
		keyEncodePhrase = mContext.getSharedPreferences(mName + "::key", Context.MODE_PRIVATE).getString(key, null);
		if(keyEncodePhrase == null){
			return strDefault;
		}
		String keyPhrase = mKeyEncrypter.decrypt(keyEncodePhrase);
		if(keyPhrase == null){
			return strDefault;
		}
		SharedPreferences preferences = mContext.getSharedPreferences(mName, Context.MODE_PRIVATE);
		strEncodeValue = preferences.getString(key, null);
		if (strEncodeValue != null) {
			mEncrypter.setKey(mEncrypter.createKey(keyPhrase));
			String strNukeValue = mEncrypter.decrypt(strEncodeValue);
			if(strNukeValue != null && strNukeValue.length() >= KEY_16.length() + KEY_32.length()){
				// A missing sum defaults to strDefault, which usually differs from the computed
				// hash and so raises InvalidChecksumException.
				strGetCheckSumValue = preferences.getString(key + "::sum", strDefault);
				strDefault =  strNukeValue.substring(KEY_16.length(), strNukeValue.length() - KEY_32.length());
				String strCheckSumValue = mSHA.generateHash(strNukeValue + ":::" + getUniqueID() + ":::" + strEncodeValue);
				if(strWrongCheckSumValue.equals(strGetCheckSumValue)){
					// a checksum of empty input is never a real one
					throw new InvalidChecksumException();
				}else if(!strCheckSumValue.equals(strGetCheckSumValue)){
					throw new InvalidChecksumException();
				}
			}
		}
		return strDefault;
	}
	
	/**
	 * A new random phrase per save means two saves of the same value give different ciphertexts
	 * and sums. setKey must run before encrypt, since mEncrypter holds whatever key the last call
	 * left. The file copy uses the properties loaded by the last reload, and any exception while
	 * writing it is caught; the SharedPreferences copy is written regardless.
	 */
	public void saveValue(String key, String strValue) {
		String keyPhrase = mEncrypter.generatePhraseKey();
		String keyEncodePhrase = mKeyEncrypter.encrypt(keyPhrase);
		mEncrypter.setKey(mEncrypter.createKey(keyPhrase));
		String strNukeValue = KEY_16+ strValue + KEY_32;
		String strEncodeValue = mEncrypter.encrypt(strNukeValue);
		String strCheckSumValue = mSHA.generateHash(strNukeValue + ":::" + getUniqueID() + ":::" + strEncodeValue);
		if(mPropertiesValue != null){
			try{
				mPropertiesValue.setProperty(key + "::phrase", keyEncodePhrase);
				mPropertiesValue.setProperty(key, strEncodeValue);
				mPropertiesValue.setProperty(key+ "::sum", strCheckSumValue);
				FileOutputStream out = new FileOutputStream(mFileData);
				mPropertiesValue.save(out, null);
				out.close();
			}catch (Exception e) {
			}
		}
		saveValueToPreference(key, keyEncodePhrase, strEncodeValue, strCheckSumValue);
	}
	/**
	 * Encrypted phrases go to the "<name>::key" file; the ciphertext and its "::sum" go to the
	 * "<name>" file. The key file is committed first.
	 */
	private void saveValueToPreference(String key, String keyEncodePhrase, String strEncodeValue,
			String strCheckSumValue){
		SharedPreferences preferencesKey = mContext.getSharedPreferences(mName + "::key", Context.MODE_PRIVATE);
		SharedPreferences.Editor editorKey = preferencesKey.edit();
		editorKey.putString(key, keyEncodePhrase);
		
		SharedPreferences preferences = mContext.getSharedPreferences(mName, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(key, strEncodeValue);
		editor.putString(key+ "::sum", strCheckSumValue);
		
		editorKey.commit();
		editor.commit();
	}
	
	private boolean hasDataDir(){
		File root = Environment.getDataDirectory();
		return root.exists() && root.canWrite();
	}
	/**
	 * Builds <data dir>/<package>/<name>.properties, parallel to the external-storage path.
	 */
	private File getDataFile(){
		return new File(Environment.getDataDirectory()  + "/" + mstrPackageName + "/" + mName + ".properties");
	}

	private boolean hasExtarnalStorage(){
		File root = Environment.getExternalStorageDirectory();
		return root.exists() && root.canWrite();
	}
	/**
	 * Builds <external storage>/data/<package>/<name>.properties; reloadProperties reads and
	 * writes this path.
	 */
	private File getExternalFile(){
		return new File(Environment.getExternalStorageDirectory()  + "/data/" + mstrPackageName + "/" + mName + ".properties");
	}
	
	/**
	 * Hashes "35" plus the Build fields and ANDROID_ID with MD5, then renders the 16 digest bytes
	 * as 32 uppercase hex digits.
	 */
	protected String getDeviceID(){
		//we make this look like a valid IMEI 
		String m_szDevIDShort = "35" + 
			  Build.BOARD + Build.BRAND + Build.CPU_ABI + Build.DEVICE + Build.DISPLAY + Build.HOST + Build.ID  +
			  Build.MANUFACTURER + Build.MODEL + Build.PRODUCT + Build.TAGS + Build.TYPE + Build.USER; // this chips/board dependent
		
		String m_szAndroidID = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID); 
		m_szDevIDShort += m_szAndroidID;
		 
		 MessageDigest m = null;
		try {
			m = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}  
		 m.update(m_szDevIDShort.getBytes(),0,m_szDevIDShort.length());
		 byte p_md5Data[] = m.digest();

		String m_szUniqueID = new String();
		for (int i=0;i<p_md5Data.length;i++) {
			// Masking with 0xFF turns a negative byte into 0 to 255; for example byte -1 becomes
			// 255, written as "ff".
			int b =  (0xFF & p_md5Data[i]);
			// if it is a single digit, make sure it have 0 in front (proper padding)
			if (b <= 0xF) 
				m_szUniqueID+="0";
			// add number to string
			m_szUniqueID+=Integer.toHexString(b); 
			} // hex string to uppercase   
			
		return   m_szUniqueID.toUpperCase();
	}
	
	/**
	 * Since "35" is a String, each length % 10 is appended as one digit rather than summed, giving
	 * 15 characters. For example, a BOARD of length 12 adds "2". Only field lengths are used, so
	 * devices whose fields differ but have matching lengths get the same ID.
	 */
	protected String getUniqueID(){
		//we make this look like a valid IMEI 
		String m_szDevIDShort = "35" + 
			  Build.BOARD.length() % 10 + 
			  Build.BRAND.length() % 10 + 
			  Build.CPU_ABI.length() % 10 + 
			  Build.DEVICE.length() % 10 + 
			  Build.DISPLAY.length() % 10 + 
			  Build.HOST.length() % 10 + 
			  Build.ID.length() % 10  +
			  Build.MANUFACTURER.length() % 10 + 
			  Build.MODEL.length() % 10 + 
			  Build.PRODUCT.length() % 10 + 
			  Build.TAGS.length() % 10 + 
			  Build.TYPE.length() % 10 + 
			  Build.USER.length() % 10 ; // this chips/board dependent
		
		return   m_szDevIDShort;
	}
	
	/**
	 * Removes the phrase, value and sum from the file and both preference files, so later reads
	 * return the caller's default.
	 */
	public void clearData(String key){
		if(mPropertiesValue != null){
			try{
				mPropertiesValue.remove(key + "::phrase");
				mPropertiesValue.remove(key);
				mPropertiesValue.remove(key+ "::sum");
				FileOutputStream out = new FileOutputStream(mFileData);
				mPropertiesValue.save(out, null);
				out.close();
			}catch (Exception e) {
			}
		}
		
		SharedPreferences preferencesKey = mContext.getSharedPreferences(mName + "::key", Context.MODE_PRIVATE);
		SharedPreferences.Editor editorKey = preferencesKey.edit();
		editorKey.remove(key);
		
		SharedPreferences preferences = mContext.getSharedPreferences(mName, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.remove(key);
		editor.remove(key+ "::sum");
		editorKey.commit();
		editor.commit();
	}
	
	/**
	 * Only external storage is used; when it is missing or not writable, mPropertiesValue keeps
	 * whatever it held before, initially null, and reads use SharedPreferences alone.
	 */
	public void reloadProperties(){
		// first we check if we have the external storage (e.g. /sdcard)
		if(hasExtarnalStorage()){
			mFileData = getExternalFile();
			if(!mFileData.exists()){
				try{
					mFileData.getParentFile().mkdirs();
			       mFileData.createNewFile();
			    }catch(Exception e) {
			    	e.printStackTrace();
			    	// Returning here also leaves the earlier properties in place, not null.
			    	return;
			    }
			}
			
		    if(mFileData.exists()){
		    	mPropertiesValue = new Properties();
		    	try{
					FileInputStream in = new FileInputStream(mFileData);
					mPropertiesValue.load(in);
					in.close();
		    	}catch (Exception e) {
		    		// Setting null makes reads and saves skip the file for this load.
		    		mPropertiesValue = null;
		    	}
		    }
		}
	}
}
