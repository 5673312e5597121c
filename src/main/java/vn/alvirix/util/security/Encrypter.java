package vn.alvirix.util.security;

import java.math.BigInteger;
import java.security.SecureRandom;

import javax.crypto.SecretKey;

public abstract class Encrypter {

	private static final SecureRandom RANDOM = new SecureRandom();

	public abstract String encrypt(String str);

	public abstract String decrypt(String str);

	public abstract SecretKey generateKey();

	public void setKey(String passphrase) {
		// A subclass that does not override createKey passes null to setKey.
		setKey(createKey(passphrase));
	}

	/**
	 * An encrypter that does not override this keeps the key it was made with.
	 */
	public void setKey(SecretKey key) {
	}

	protected SecretKey createKey(String passphrase) {
		return null;
	}

	/**
	 * A new random passphrase on each call.
	 */
	public String generatePhraseKey() {
		// 130 random bits in base 32 give at most 26 characters.
		return new BigInteger(130, RANDOM).toString(32);
	}
}
