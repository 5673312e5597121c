/*
 * Encrypts and decrypts strings with a password-based DES cipher, PBEWithMD5AndDES, keyed from a
 * passphrase. The constructor derives the key and makes one cipher for each direction, both set up
 * with the same salt and iteration count. Text encrypted by one instance therefore decrypts with
 * any instance built from the same passphrase. Cipher text travels as Base64 without line breaks,
 * and encrypt and decrypt return null on any failure.
 */
package vn.alvirix.util.security;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

public class DESEncrypter extends Encrypter {
	/**
	 * The fixed salt and iteration count make a passphrase always yield the same key.
	 */
	private final static byte[] salt = { (byte) 0xA9, (byte) 0x9B, (byte) 0xC8, (byte) 0x32,
			(byte) 0x56, (byte) 0x35, (byte) 0xE3, (byte) 0x03 };
	private final static int iterations = 19;
	/**
	 * Both ciphers take the salt and iteration count from this spec when they are initialised.
	 */
	private final static PBEParameterSpec paramSpec = new PBEParameterSpec(salt, iterations);
	Cipher ecipher;
	Cipher dcipher;

	DESEncrypter(String passphrase) {
		try {
			SecretKey key = createKey(passphrase);
			ecipher = Cipher.getInstance(key.getAlgorithm());
			dcipher = Cipher.getInstance(key.getAlgorithm());
			// If createKey fails it returns null, and the NullPointerException from getAlgorithm
			// above leaves the constructor before this line runs.
			this.setKey(key);
		} catch (NoSuchPaddingException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void setKey(SecretKey key) {
		try {
			this.ecipher.init(Cipher.ENCRYPT_MODE, key, paramSpec);
			this.dcipher.init(Cipher.DECRYPT_MODE, key, paramSpec);
		} catch (InvalidKeyException e) {
			e.printStackTrace();
		} catch (InvalidAlgorithmParameterException e) {
			e.printStackTrace();
		}
	}

	@Override
	public String encrypt(String plainText) {
		String encryptedText = null;
		try {
			// UTF-8 bytes go in and Base64 text comes out; a null input throws inside the try, so
			// null is returned.
			byte[] enc = ecipher.doFinal(plainText.getBytes("UTF8"));
			encryptedText = Base64.encode(enc);
		} catch (Exception e) {}
		return encryptedText;
	}

	@Override
	public String decrypt(String encryptedText) {
		String text = null;
		try {
			// Reverses encrypt. Bad Base64, a wrong key or bad padding all give null.
			byte[] utf8 = dcipher.doFinal(Base64.decode(encryptedText));
			text = new String(utf8, "UTF8");
		} catch (Exception e) {}
		return text;
	}

	@Override
	public SecretKey generateKey() {
		SecretKey secret = null;
		try {
			// A random plain DES key, not derived from any passphrase.
			secret = KeyGenerator.getInstance("DES").generateKey();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return secret;
	}

	@Override
	protected SecretKey createKey(String passphrase) {
		SecretKey secretKey = null;
		try {
			secretKey = SecretKeyFactory.getInstance("PBEWithMD5AndDES")
					.generateSecret(new PBEKeySpec(passphrase.toCharArray(), salt, iterations));
		} catch (InvalidKeySpecException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return secretKey;
	}
}
