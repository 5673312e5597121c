/*
 * Builds a time-salted checksum for an install report. It makes an MD5 hex ID from the token and
 * the current time. It then DES-encrypts the user name, device ID, product ID and that ID, under a
 * key built from the ID, device ID and product ID. Last, it SHA-hashes the ciphertext. Unlike the
 * score variant, only the hash is returned.
 */
package vn.alvirix.util.security;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class SecurityInstallManager
{
	private final String KEY_16 = "MIIBIjANBgkqhki";
	private final String KEY_32 = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8";
	private final String UNIQUE_ID = "3482349334174a4871230945779243";
	
	private Encrypter mEncrypter;
	private SHAEncrypter mSHA;
	private String mKeyFirst = KEY_16;
	private String mKeyLast = KEY_32;
	
	public SecurityInstallManager()
	{
		mSHA = new SHAEncrypter();
	}
	
	public String getSHAHighscore(String strUserName, String strDeviceID, String strProductID, String token)
	{		
		// Appending the millisecond time makes the ID, and so the result, differ between calls
		// even with equal arguments.
		String expToken = token + System.currentTimeMillis();		
		MessageDigest digest = null;
		try {
			digest = java.security.MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		digest.update(expToken.getBytes(), 0, expToken.length());
		byte[] md5Data = digest.digest();
		// hex-encode the digest, two digits per byte
		String m_szUniqueID = new String();
		for (int i = 0; i < md5Data.length; ++i) {
			int value = ((md5Data[i]) & 0x00ff);
			if(value <= 15)
				m_szUniqueID += "0";
			m_szUniqueID += Integer.toHexString(value);
		}
		if(m_szUniqueID.length() > 90)
		{
			m_szUniqueID = m_szUniqueID.substring(0, 90);
		}
		if(m_szUniqueID.length() < 10)
		{
			m_szUniqueID += "3321343433";
		}
		// This is made only once, with the first call's ID; each later call only resets its key.
		if(mEncrypter == null)
			mEncrypter = new DESEncrypter(m_szUniqueID);
		String strNukeValue = KEY_16 + strUserName + KEY_32 + strDeviceID + KEY_16 + strProductID + KEY_32 + m_szUniqueID;
									
		String strNukeKey = KEY_16 + m_szUniqueID + KEY_32 + strDeviceID + KEY_16 + strProductID + KEY_32 + m_szUniqueID;
		mEncrypter.setKey(strNukeKey);
		
		String strEncodeValue = mEncrypter.encrypt(strNukeValue);
		
		// The ID is not prepended here, so it cannot be read back from the returned hash.
		String strCheckSumValue = mSHA.generateHash(strEncodeValue);
		
		return strCheckSumValue;
	}
	
	public String getDeviceID(String strDeviceID, String strToken)
	{
		return strDeviceID;
	}
}
