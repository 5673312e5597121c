/*
 * Blowfish encrypter that turns strings into Base64 ciphertext and back, built from either a
 * SecretKey or a raw string key. The constructor prepares one encrypt and one decrypt Cipher with
 * the same key, and encrypt and decrypt each run a single doFinal. Failures are caught and surface
 * as null results.
 */
package vn.alvirix.util.security;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class BlowfishEncrypter extends Encrypter
{
	Cipher ecipher;
	Cipher dcipher;
	/**
	 * Setup exceptions are swallowed, leaving the ciphers possibly uninitialised; encrypt and
	 * decrypt then return null.
	 */
	BlowfishEncrypter(SecretKey key)
	{
		try 
		{
			ecipher = Cipher.getInstance("Blowfish");
			dcipher = Cipher.getInstance("Blowfish");
			
			byte[] raw = key.getEncoded();
			SecretKeySpec skeySpec = new SecretKeySpec(raw, "Blowfish");
			ecipher.init(Cipher.ENCRYPT_MODE, skeySpec);
			dcipher.init(Cipher.DECRYPT_MODE, skeySpec);
			
		} catch (NoSuchPaddingException e) {} 
		  catch (NoSuchAlgorithmException e) {} 
		  catch (InvalidKeyException e){}
	}
	
	/**
	 * The key bytes come from the string in the platform default charset.
	 */
	BlowfishEncrypter(String key)
	{
		try 
		{
			ecipher = Cipher.getInstance("Blowfish");
			dcipher = Cipher.getInstance("Blowfish");
			
			SecretKeySpec skeySpec = new SecretKeySpec(key.getBytes(),"Blowfish");
			ecipher.init(Cipher.ENCRYPT_MODE, skeySpec);
			dcipher.init(Cipher.DECRYPT_MODE, skeySpec);
			
		} catch (NoSuchPaddingException e) {} 
		  catch (NoSuchAlgorithmException e) {} 
		  catch (InvalidKeyException e){}
	}

	/**
	 * Returns null if the Blowfish algorithm is unavailable.
	 */
	@Override
	public SecretKey generateKey()
	{
		KeyGenerator keyGen;
		SecretKey key = null;
		try 
		{
			keyGen = KeyGenerator.getInstance("Blowfish");
			key = keyGen.generateKey();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return key;
	}


	@Override
	public String encrypt(String str)
	{
		String result = null;
		// Encode the string into bytes using utf-8
		try
		{
			byte[] utf8 = str.getBytes("UTF8");
		
			// Encrypt
			byte[] enc = ecipher.doFinal(utf8);
		
			// Encode bytes to base64 to get a string
			result = Base64.encode(enc);
		} catch (Exception e)
		{
			
		}
		return result;
	}

	/**
	 * Bad Base64, a wrong key or a padding error all return null rather than throwing.
	 */
	@Override
	public String decrypt(String str)
	{
		String result = null;
		
		try
		{
			// Decode base64 to get bytes
			byte[] dec = Base64.decode(str);
			
			// Decrypt
			byte[] utf8 = dcipher.doFinal(dec);
			
			// Decode using utf-8
			result = new String(utf8, "UTF8");
		} catch (Exception e)
		{
			
		}
		return result;
	}
}
