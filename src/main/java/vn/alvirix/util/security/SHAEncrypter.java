package vn.alvirix.util.security;

import java.security.MessageDigest;

/**
 * SHA-256 hashing returned as Base64 text. The one digest is shared, so concurrent calls would mix
 * input.
 */
public class SHAEncrypter {
	private MessageDigest md;
	
	SHAEncrypter()
	{
		try
		{
			md = MessageDigest.getInstance("SHA-256");
		} catch (Exception e)
		{
		} 
	}
	
	/**
	 * digest() resets the digest, so separate calls do not mix. Returns null if SHA-256 was
	 * unavailable.
	 */
	public String generateHash(String str)
	{
		String result = null;

		// Encode the string into bytes using utf-8
		try
		{
			byte[] utf8 = str.getBytes("UTF8");
			md.update(utf8);
			// Hash
			byte[] enc = md.digest();
		
			// Encode bytes to base64 to get a string
			result = Base64.encode(enc);
		} catch (Exception e)
		{
			
		}
		return result;
	}

	/**
	 * Hashes whatever was fed since the last digest, or empty input if nothing was fed.
	 */
	public String generateHash()
	{
		String result = null;
		try
		{
			// Hash
			byte[] enc = md.digest();
		
			// Encode bytes to base64 to get a string
			result = Base64.encode(enc);
		} catch (Exception e)	{}
		
		return result;
	}
}
