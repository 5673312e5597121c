/*
 * Stores string, int and boolean settings in encrypted, tamper-checked form, keeping each entry
 * both in a Properties file on external storage and in two private SharedPreferences files. Each
 * save draws a fresh phrase key and encrypts it with a DESEncrypter keyed by a device/partner ID.
 * It wraps the value in fixed pad strings, encrypts that with the phrase key, and stores phrase,
 * ciphertext and a SHA-256 checksum side by side. Reads reload the file, prefer a complete file
 * entry, fall back to SharedPreferences, strip the pads and verify the checksum. The ID joins
 * hashed build fields, the Android ID and a partner key kept in a separate per-device store.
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

import vn.alvirix.util.LoadParam;

public class AlvirixToPartnerPreferenceManager {

	/**
	 * Base name of both SharedPreferences files (the value file and the "::key" file holding
	 * encrypted phrases), and of the external data file.
	 */
	private String mName ;
	private Context mContext;
	private SHAEncrypter mSHA;
	/**
	 * Its key is replaced by a per-entry phrase key on every save and read, so each call sets it
	 * just before use; interleaved calls on one instance would clash.
	 */
	private Encrypter mEncrypter;
	/**
	 * Keeps the key derived from the unique ID at construction; it encrypts only the per-entry
	 * phrase keys and is never re-keyed here.
	 */
	private Encrypter mKeyEncrypter;
	private LoadParam mLoadParam;
	private String mstrPackageName = null;
	
	/**
	 * Set by reloadProperties; saveValue and clearData write the whole in-memory properties back
	 * over this file.
	 */
	private File mFileData;
	private String mstrPartnerKey = "";
	/**
	 * Null until a load succeeds, and set back to null on a load failure, which sends reads to
	 * SharedPreferences only.
	 */
	private Properties mPropertiesValue;
	/**
	 * Per-device store holding the partner key under "KEY"; created lazily by getUniqueID if a
	 * constructor has not already done so.
	 */
	private AlvirixPerdevicePreferenceManager mPartnerKeyManager;
	
	
	/**
	 * KEY_16 (15 characters) is prepended and KEY_32 (31 characters) appended to every value
	 * before encryption, so a decrypted entry must be at least 46 characters long.
	 */
	private final String KEY_16 = "MIIBIjANBgkqhki";
	private final String KEY_32 = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8";
	private final String KEY_64 = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAm9mNv0Xb1qhmXCA57kZ";
	private final String KEY_128 = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAm9mNv0Xb1qhmXCA57kZ8bJkj6/QIaiftUKnZalRQNOTpCJ3VJPsePT2G7fmPLjsfQ3V3/3iAqem3KRVEN2e";
	private final String KEY_256 = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAm9mNv0Xb1qhmXCA57kZ8bJkj6/QIaiftUKnZalRQNOTpCJ3VJPsePT2G7fmPLjsfQ3V3/3iAqem3KRVEN2ehNmLI6Fm04fGKEI6WFenaZfl4ZZqhLslF1wCfymM3GRY6HMhrO5PjznUMJ7Q6s/LSiRU1EapAVIlaQK4QrqE2MiKnTsgImyugZ7mGg9h33ictQ/x4coSqR61c/nKT/Ce";
	private final String KEY_DIGEST = "04fGKEI6WFenaZfl4ZZqhLslF1wCfymM3GRY6HMhrO5PjznUMJ7Q6s/LSiRU1Ea";

	private String mKeyFirst = KEY_16;
	private String mKeyLast = KEY_32;
	
	
	public AlvirixToPartnerPreferenceManager(Context ctx) {
		initValue(ctx);
	}
	
	/**
	 * The partner key is saved before initAlgorithm runs because getUniqueID reads it back from
	 * the per-device store, so the encrypters are keyed with this partner key.
	 */
	public AlvirixToPartnerPreferenceManager(Context ctx,String strPackageName,String strPartnerKey) {
		mContext = ctx;
		mstrPackageName = strPackageName;
		if (mPartnerKeyManager == null)
				mPartnerKeyManager = new AlvirixPerdevicePreferenceManager(mContext,
						"qstore/" + mstrPackageName,
						"REFPARTNERKEY", 1);
		mstrPartnerKey = strPartnerKey;
		mPartnerKeyManager.saveValue("KEY", mstrPartnerKey);
				
		mContext = ctx;
			mName = "REFPARTNERPAYMENTCONTENT";
			mLoadParam = new LoadParam(ctx);
		initAlgorithm(getUniqueID());
		reloadProperties();
	}
	
	/**
	 * Uses the context's own package name to place the external file and the partner key store.
	 */
	private void initValue(Context ctx){
		mContext = ctx;
		mName = "REFPARTNERPAYMENTCONTENT";
		mLoadParam = new LoadParam(ctx);
		mstrPackageName = ctx.getPackageName();
		initAlgorithm(getUniqueID());
		reloadProperties();
	}
	
	/**
	 * Both encrypters start from the same ID; only mEncrypter is later re-keyed, which is why two
	 * instances are needed.
	 */
	protected void initAlgorithm(String strUniqueID){
		mEncrypter = new DESEncrypter(strUniqueID);
		mKeyEncrypter = new DESEncrypter(strUniqueID);
		mSHA = new SHAEncrypter();
	}
	
	/**
	 * When no encrypted entry exists and no phrase is stored for the key, a plain int saved
	 * earlier under the same name in the value file is returned instead. If a phrase exists but
	 * decoding yields nothing, the default is returned; a non-numeric stored string makes
	 * Integer.parseInt throw.
	 */
	public int getIntValue(String key, int intDefault) throws InvalidChecksumException {
		String strValue = getStringValue(key, null);
		if (strValue==null) {
			SharedPreferences preferencesKey = mContext.getSharedPreferences(mName + "::key", Context.MODE_PRIVATE); 
			SharedPreferences preferences = mContext.getSharedPreferences(mName, Context.MODE_PRIVATE); 
			if (preferencesKey.getString(key, null)==null) intDefault = preferences.getInt(key, intDefault);
		} else {
			intDefault = Integer.parseInt(strValue);
		}
		return intDefault;		
	}

	public void saveValue(String key, int intValue) {
		String strValue = "" + intValue;
		saveValue(key,strValue);
	}
	
	/**
	 * Each getter below swallows InvalidChecksumException, so a tampered entry reads as null (or
	 * false) just like an unset one.
	 */
	public String getLinkDownloadHotGame(){
		String strValue =null;
		try {
			strValue = getStringValue("link_download_hot_game", null);
		} catch (InvalidChecksumException e) {
		}
		return strValue;
	}
	
	public void setLinkDownloadHotGame(String strLink){
		saveValue("link_download_hot_game", strLink);
	}

	public String getPaymentContentLevel1(){
		String strValue =null;
		try {
			strValue = getStringValue("payment_content_level1", null);
		} catch (InvalidChecksumException e) {
		}
		return strValue;
	}
	
	public void setPaymentContentLevel1(String strContent){
		saveValue("payment_content_level1", strContent);
	}

	public String getPaymentContentHighscoreLevel1(){
		String strValue =null;
		try {
			strValue = getStringValue("payment_content_highscore_level1", null);
		} catch (InvalidChecksumException e) {
		}
		return strValue;
	}

	public String getPaymentContentAchievementLevel1(){
		String strValue =null;
		try {
			strValue = getStringValue("payment_content_achievement_level1", null);
		} catch (InvalidChecksumException e) {
		}
		return strValue;
	}
	
public String getPaymentContentQplayLevel1(){
	String strValue =null;
		try {
			strValue = getStringValue("payment_content_qplay_level1", null);
		} catch (InvalidChecksumException e) {
		}
		return strValue;
	}

	public void setPaymentContentHighscoreLevel1(String strContent){
		saveValue("payment_content_highscore_level1", strContent);
	}

	public void setPaymentContentAchievementLevel1(String strContent){
		saveValue("payment_content_achievement_level1", strContent);
	}

	
	public String getPaymentContentYociLevel1(){
		String strValue =null;
		try {
			strValue = getStringValue("payment_content_yocy_level1", null);
		} catch (InvalidChecksumException e) {
		}
		return strValue;
	}
	
	public void setUserInstall(String strContent){
		saveValue("payment_content_user_install", strContent);
	}
	public String getUserInstall(){
		String strValue =null;
		try {
			strValue = getStringValue("payment_content_user_install", null);
		} catch (InvalidChecksumException e) {
		}
		return strValue;
	}
	
	public void setPaymentContentYociLevel1(String strContent){
		saveValue("payment_content_yocy_level1", strContent);
	}

	public void setTraceVersion(boolean blnIsTrace){
		saveValue("trace_version_name",blnIsTrace);
	}
	
	/**
	 * Returns the stored flag, or false when it is unset or fails its checksum.
	 */
	public boolean isTraceVersion(boolean blnIsTrace){
		boolean blnValue = false;
		try {
			blnValue = getBooleanValue("trace_version_name", false);
		} catch (InvalidChecksumException e) {
		}
		return blnValue;
	}
	
	public boolean getBooleanValue(String key, boolean blnDefault) throws InvalidChecksumException {
		String strValue = getStringValue(key, null);
		// Only the exact string "true" counts as true; any other stored text yields false.
		if (strValue!=null) blnDefault = strValue.equals("true")?true:false;
		return blnDefault;		
	}

	public void saveValue(String key, boolean blnValue) {
		saveValue(key,blnValue?"true":"false");
	}

	/**
	 * Reloads the file first, then uses a file entry only if its phrase, value and sum are all
	 * present and the phrase decrypts. Such an entry is final: a decrypted text shorter than the
	 * pads returns the default without checking SharedPreferences. Example: stored "42" decrypts
	 * to KEY_16 + "42" + KEY_32, and cutting 15 characters from the front and 31 from the end
	 * leaves "42".
	 */
	public String getStringValue(String key, String strDefault) throws InvalidChecksumException{
		String keyPhrase = null,keyEncodePhrase,strEncodeValue,strGetCheckSumValue;
		String strValue, strNukeValue,strCheckSumValue;

		SharedPreferences preferencesKey;
		SharedPreferences preferences;
		
		reloadProperties();
		if (mPropertiesValue!=null) {
			keyEncodePhrase = (String) mPropertiesValue.get(key + "::phrase");
			if (keyEncodePhrase!=null) keyPhrase = mKeyEncrypter.decrypt(keyEncodePhrase);
			strEncodeValue = (String) mPropertiesValue.get(key);
			strGetCheckSumValue = (String) mPropertiesValue.get(key + "::sum");
			if (keyEncodePhrase!=null && keyPhrase!=null && strEncodeValue!=null && strGetCheckSumValue!=null) {
				mEncrypter.setKey(mEncrypter.createKey(keyPhrase));
				strNukeValue = mEncrypter.decrypt(strEncodeValue);
				if (strNukeValue!=null && strNukeValue.length()>=(KEY_16.length()+KEY_32.length())) 
				{
					strValue = strNukeValue.substring(KEY_16.length(),strNukeValue.length() - KEY_32.length());
					// The checksum covers the padded plaintext, the current unique ID and the
					// ciphertext; a changed partner key therefore breaks the match for entries
					// written before.
					strCheckSumValue = mSHA.generateHash(strNukeValue + ":::" + getUniqueID() + ":::" + strEncodeValue);
					if (strCheckSumValue.equals(strGetCheckSumValue)) {
						strDefault = strValue;						
					} else {
						throw new InvalidChecksumException();
					}			
				}
				return strDefault;
			}
		}
		// Fall back to shared preferences when the properties file has no complete entry
		preferencesKey = mContext.getSharedPreferences(mName + "::key", Context.MODE_PRIVATE); 
		keyEncodePhrase = preferencesKey.getString(key, null);
		if (keyEncodePhrase!=null) {
			keyPhrase = mKeyEncrypter.decrypt(keyEncodePhrase);
			if (keyPhrase!=null) {				
				preferences = mContext.getSharedPreferences(mName, Context.MODE_PRIVATE); 
				strEncodeValue = preferences.getString(key, null);
				if (strEncodeValue!=null) {
					mEncrypter.setKey(mEncrypter.createKey(keyPhrase));					
					strNukeValue = mEncrypter.decrypt(strEncodeValue);
					if (strNukeValue!=null && strNukeValue.length()>=(KEY_16.length()+KEY_32.length())) 
					{
						strValue = strNukeValue.substring(KEY_16.length(),strNukeValue.length() - KEY_32.length());
						strCheckSumValue = mSHA.generateHash(strNukeValue + ":::" + getUniqueID() + ":::" + strEncodeValue);
						strGetCheckSumValue = preferences.getString(key + "::sum", strDefault);
						if (strCheckSumValue.equals(strGetCheckSumValue)) {
							strDefault = strValue;
						} else {
							throw new InvalidChecksumException();
						}
					}	
				}
			}
		}
		return strDefault;
	}

	/**
	 * A new phrase key per save means saving the same value twice produces different ciphertexts
	 * and checksums.
	 */
	public void saveValue(String key, String strValue){
		String keyPhrase = mEncrypter.generatePhraseKey();
		String strEncodeValue;
		String strNukeValue;
		String keyEncodePhrase = mKeyEncrypter.encrypt(keyPhrase);
		mEncrypter.setKey(mEncrypter.createKey(keyPhrase));					
		strNukeValue = KEY_16 + strValue + KEY_32;
		strEncodeValue = mEncrypter.encrypt(strNukeValue);
		String strCheckSumValue = mSHA.generateHash(strNukeValue + ":::" + getUniqueID() + ":::" + strEncodeValue);
		
		// The file is written only when the last reloadProperties loaded it; write errors are
		// swallowed, and SharedPreferences are written in every case.
		if (mPropertiesValue!=null) {
			try{				
				mPropertiesValue.setProperty(key + "::phrase",keyEncodePhrase);
				mPropertiesValue.setProperty(key,strEncodeValue);
				mPropertiesValue.setProperty(key + "::sum",strCheckSumValue);
				FileOutputStream out = new FileOutputStream(mFileData);
				mPropertiesValue.save(out, null);
				out.close();
			} catch (Exception e){}
		}
		saveValueToPreference(key,keyEncodePhrase,strEncodeValue,strCheckSumValue);
	}

	
	/**
	 * Commits the phrase before the value and checksum; a read needs the phrase first to find
	 * anything.
	 */
	private void saveValueToPreference(String key,String keyEncodePhrase,String strEncodeValue,String strCheckSumValue){
		SharedPreferences preferencesKey = 
				mContext.getSharedPreferences(mName + "::key", Context.MODE_PRIVATE); 
		SharedPreferences.Editor editorKey = preferencesKey.edit();
		editorKey.putString(key, keyEncodePhrase);
			
		SharedPreferences preferences = 
				mContext.getSharedPreferences(mName, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(key, strEncodeValue);
		editor.putString(key + "::sum", strCheckSumValue);
		editorKey.commit();
		editor.commit();	
	}
	
	private boolean hasDataDir(){
		File root = Environment.getDataDirectory();
		if (root.exists() && root.canWrite()) return true;
		return false;
	}
	
	private File getDataFile(){
		return new File(Environment.getDataDirectory() + "/" + mstrPackageName + "/" +  mName + ".properties");
	}

	private boolean hasExtarnalStorage(){
		File root = Environment.getExternalStorageDirectory();
		if (root.exists() && root.canWrite()) return true;
		return false;
	}
	
	/**
	 * Path is <external storage>/data/qstore/<package>/<mName>, without a file extension.
	 */
	private File getExternalFile(){
			return new File(Environment.getExternalStorageDirectory() + "/data/qstore/" + mstrPackageName + "/" +  mName);
	}
	
	/**
	 * Example of the hex step: a digest byte 0x0A gives b = 10, which is at most 0xF, so "0" + "a"
	 * is appended; byte -1 gives 255 and "ff". Sixteen MD5 bytes give 32 hex characters, then
	 * upper-cased.
	 */
	public String getDeviceID() {
		String m_szDevIDShort = "35" + Build.BOARD + Build.BRAND +
				Build.CPU_ABI + Build.DEVICE + Build.DISPLAY + Build.HOST +
				Build.ID + Build.MANUFACTURER + Build.MODEL + Build.PRODUCT +
				Build.TAGS + Build.TYPE + Build.USER; 
		String m_szAndroidID = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID); 
		String m_szLongID = m_szDevIDShort + m_szAndroidID;  
		MessageDigest m = null;
		try {
			m = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} 
		m.update(m_szLongID.getBytes(),0,m_szLongID.length()); 
		byte p_md5Data[] = m.digest(); 
		String m_szUniqueID = new String();

		int b;
		for (int i=0;i<p_md5Data.length;i++) {
			b = (0xFF & p_md5Data[i]);
			if (b <= 0xF)
				m_szUniqueID+="0";
			m_szUniqueID+=Integer.toHexString(b); 
		}
		return m_szUniqueID.toUpperCase();
	}

	/**
	 * Any failure reading the partner key falls back to "", leaving the ID as the device hash
	 * alone.
	 */
	private String getUniqueID() {
		if (mPartnerKeyManager == null)
			mPartnerKeyManager = new AlvirixPerdevicePreferenceManager(mContext,
					"qstore/" + mstrPackageName,
					"REFPARTNERKEY", 1);
		mstrPartnerKey = "";
		try {
			mstrPartnerKey = mPartnerKeyManager.getStringValue("KEY", "");
		} catch (Exception e) {mstrPartnerKey="";}
		return getDeviceID()+mstrPartnerKey;	
	}
	
	/**
	 * Removes the phrase, value and checksum for the key from the file and from both
	 * SharedPreferences files.
	 */
	public void clearData(String key){
		if (mPropertiesValue!=null) {
			try{				
				mPropertiesValue.remove(key + "::phrase");
				mPropertiesValue.remove(key);
				mPropertiesValue.remove(key + "::sum");
				FileOutputStream out = new FileOutputStream(mFileData);
				mPropertiesValue.save(out, null);
				out.close();
			} catch (Exception e){}
		}
		SharedPreferences preferencesKey = 
				mContext.getSharedPreferences(mName + "::key", Context.MODE_PRIVATE); 
		SharedPreferences.Editor editorKey = preferencesKey.edit();
		editorKey.remove(key);
			
		SharedPreferences preferences = 
				mContext.getSharedPreferences(mName, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.remove(key);
		editor.remove(key + "::sum");
		editorKey.commit();
		editor.commit();
	}
	
	
	/**
	 * Does nothing unless external storage exists and is writable, so the previous
	 * mPropertiesValue is kept. If the file cannot be created it returns early, also keeping the
	 * old state.
	 */
	public void reloadProperties(){
		if (hasExtarnalStorage()) { 
			mFileData = getExternalFile();
			if (!mFileData.exists()) {
				try {
					mFileData.getParentFile().mkdirs();
					mFileData.createNewFile();
				} catch (Exception e){
					e.printStackTrace();
					return;
				}
			}
			if (mFileData.exists()) {
				mPropertiesValue = new Properties();
				try{
					FileInputStream in = new FileInputStream(mFileData);
					mPropertiesValue.load(in);
					in.close();
				} catch (Exception e){
					mPropertiesValue = null;
				}				
			}
		}
	}
	
	
}
