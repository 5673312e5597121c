/*
 * A key is derived from a passphrase with PBE, using a constant salt, 2000 iterations and a
 * 256-bit length. One encrypt cipher and one decrypt cipher are kept initialised with that key.
 * Text goes from UTF-8 bytes through the cipher to Base64, and back the same way. Failures are
 * printed or swallowed, so encrypt and decrypt return null on any error.
 */
package vn.alvirix.util.security;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

public class AESEncrypter extends Encrypter {
	private final static String salt = "A long, but constant phrase that will be used each time as the salt.";
	private final static int iterations = 2000;
	private final static int keyLength = 256;
	/**
	 * Both ciphers are created in the constructor with the key's algorithm. Each setKey call
	 * re-initialises both ciphers with the same key.
	 */
	Cipher ecipher;
	Cipher dcipher;

	AESEncrypter(String passphrase) {
		try {
			SecretKey key = createKey(passphrase);
			ecipher = Cipher.getInstance(key.getAlgorithm());
			dcipher = Cipher.getInstance(key.getAlgorithm());
			// The ciphers must exist before this call, because setKey initialises them.
			this.setKey(key);			
		} catch (NoSuchPaddingException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void setKey(String passphrase) {
		this.setKey(createKey(passphrase));
	}
	
	@Override
	public void setKey(SecretKey key) {
		try {
			this.ecipher.init(Cipher.ENCRYPT_MODE, key);
			this.dcipher.init(Cipher.DECRYPT_MODE, key);
		} catch (InvalidKeyException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public String encrypt(String plainText) {
		// Stays null if any step fails, such as a null input or a cipher that was never
		// initialised.
		String encryptedText = null;
		try {
			// Encode the string into bytes using utf-8
			byte[] utf8 = plainText.getBytes("UTF8");
			// Encrypt
			byte[] enc = ecipher.doFinal(utf8);
			// Encode bytes to base64 to get a string
			encryptedText = Base64.encode(enc);
		} catch (Exception e) {}
		return encryptedText;
	}

	@Override
	public String decrypt(String encryptedText) {
		String text = null;
		try {
			// Decode base64 to get bytes
			byte[] dec = Base64.decode(encryptedText);
			// Decrypt
			byte[] utf8 = dcipher.doFinal(dec);
			//Decode to text
			text = new String(utf8, "UTF8");
		} catch (Exception e) {}
		return text;
	}

	@Override
	public SecretKey generateKey() {
		// This produces a random 128-bit AES key that is not derived from a passphrase. It has no
		// effect until it is passed to setKey, and it is null if AES is unavailable.
		SecretKey secret = null;
		try {
			KeyGenerator keyGen = KeyGenerator.getInstance("AES");
			keyGen.init(128);
			secret = keyGen.generateKey();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return secret;
	}

	@Override
	protected SecretKey createKey(String passphrase) {
		// The same passphrase and salt always give the same key. Here salt.getBytes uses the
		// platform default charset.
		PBEKeySpec pbeKeySpec = new PBEKeySpec(passphrase.toCharArray(), salt.getBytes(), iterations, keyLength);
		SecretKey secretKey = null;
	    SecretKeyFactory factory;
		try {
			// This is a Bouncy Castle algorithm name. If the provider lacks it, null is returned.
			factory = SecretKeyFactory.getInstance("PBEWITHSHA256AND256BITAES-CBC-BC");
			secretKey = factory.generateSecret(pbeKeySpec);
		} catch (InvalidKeySpecException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return secretKey;
	}	
}
