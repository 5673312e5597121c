/*
 * Seals and opens a phone number string. Both constructors settle on one trimmed unique ID, using
 * a built-in one when none is given, and key two DES encrypters with it. Encrypting makes a fresh
 * phrase, wraps it with the ID-keyed encrypter, re-keys the other from the phrase, encrypts the
 * padded number and adds a SHA checksum. Decrypting reverses these steps and then compares the
 * checksum.
 */
package vn.alvirix.util.security;

import vn.alvirix.util.LoadParam;

public class SecurityManifestManager
{
	private final String KEY_16 = "MIIBIjANBgkqhki";
	private final String KEY_32 = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8";
	private final String UNIQUE_ID = "a41230945734173482349347928743";
	
	private String mstrUniqueID;
	/**
	 * This one stays keyed by the unique ID and only wraps or unwraps the per-message phrase.
	 */
	private Encrypter mKeyEncrypter;
	/**
	 * Re-keyed from the phrase at the start of each encrypt and decrypt call, so all calls share
	 * and overwrite its key.
	 */
	private Encrypter mEncrypter;
	private SHAEncrypter mSHA;
	private String mKeyFirst = KEY_16;
	private String mKeyLast = KEY_32;
	
	public SecurityManifestManager(LoadParam loadParam)
	{
		mstrUniqueID = null;
		if(loadParam != null)
		{
			mstrUniqueID = loadParam.getUniqueID();
		}
		if(mstrUniqueID == null || mstrUniqueID.equals(""))
		{
			mstrUniqueID = UNIQUE_ID;
		}
		
		mstrUniqueID = mstrUniqueID.trim();
		mEncrypter = new DESEncrypter(mstrUniqueID);
		mKeyEncrypter = new DESEncrypter(mstrUniqueID);
		mSHA = new SHAEncrypter();
	}
	
	public SecurityManifestManager(String strUniqueID)
	{
		mstrUniqueID = strUniqueID;
		if(mstrUniqueID == null || mstrUniqueID.equals(""))
		{
			mstrUniqueID = UNIQUE_ID;
		}
		
		mstrUniqueID = mstrUniqueID.trim();
		mEncrypter = new DESEncrypter(mstrUniqueID);
		mKeyEncrypter = new DESEncrypter(mstrUniqueID);
		mSHA = new SHAEncrypter();
	}
		
	/**
	 * Returns null if any argument is empty, if the phrase or value decrypts to null or empty, if
	 * the value is too short, or if the checksum differs. A different unique ID is one case that
	 * changes the checksum.
	 */
	public String decryptSMSNumber(String strEncodeValue, String keyEncodePhrase, String strGetCheckSumValue)
	{
		
		if(keyEncodePhrase == null || keyEncodePhrase.equals(""))
		{
			return null;
		}
		if(strEncodeValue == null || strEncodeValue.equals(""))
		{
			return null;
		}
		if (strGetCheckSumValue == null || strGetCheckSumValue.equals(""))
		{
			return null;
		}
		String keyPhrase = mKeyEncrypter.decrypt(keyEncodePhrase);
		if(keyPhrase == null || keyPhrase.equals(""))
		{
			return null;
		}
		
		mEncrypter.setKey(mEncrypter.createKey(keyPhrase));
		String strNukeValue = mEncrypter.decrypt(strEncodeValue);
		
		if(strNukeValue == null || strNukeValue.equals(""))
		{
			return null;
		}
		
		if(strNukeValue.length() <= (KEY_16.length() + KEY_32.length()))
		{
			return null;
		}
		
		// Strips the 15-character prefix and the 31-character suffix. For example, "12345" was
		// sealed as 51 characters, and substring(15, 20) returns it.
		String smsNumberEncode = strNukeValue.substring(KEY_16.length(), strNukeValue.length() - KEY_32.length());
		
		//check xem string doc ve co khop voi nhu luc ma hoa ko		
		String strCheckSumValue = mSHA.generateHash(strNukeValue + ":::" + mstrUniqueID + ":::" + strEncodeValue);
		
		if(!strCheckSumValue.equals(strGetCheckSumValue))
		{
			return null;
		}
		
		return smsNumberEncode;
	}
	
	public String encryptSMSNumber(String smsNumber)
	{
		String strReturn = "";
		String keyPhrase = mEncrypter.generatePhraseKey();		
		String keyEncodePhrase = mKeyEncrypter.encrypt(keyPhrase);
		
		// The result has three newline-ended lines, tagged "phrase_encode::", "encode::" and
		// "check_sum::", each followed by the value that decryptSMSNumber takes back.
		strReturn += "phrase_encode::" + keyEncodePhrase + "\n";
		
		String strNukeValue = KEY_16 + smsNumber + KEY_32;
		
		mEncrypter.setKey(mEncrypter.createKey(keyPhrase));
		String strEncodeValue = mEncrypter.encrypt(strNukeValue);
		
		strReturn += "encode::" + strEncodeValue + "\n";
		
		String strCheckSumValue = mSHA.generateHash(strNukeValue + ":::" + mstrUniqueID + ":::" + strEncodeValue);
		
		strReturn += "check_sum::" + strCheckSumValue + "\n";
		
		return strReturn;
	}
}
