package com.lorvolia.keepsecret.utils;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Class contains utility methods
 * 
 */
public final class CryptoUtils {

	/**
	 * Generate a random salt with 8 bytes
	 * 
	 * @return data.
	 */

	public static byte[] generateSalt() {
		byte[] data = null;
		try {
			SecureRandom random = SecureRandom.getInstance("SHA1PRNG");
			data = new byte[8];
			random.nextBytes(data);
		} catch (NoSuchAlgorithmException exception) {
			exception.printStackTrace();
		}

		return data;
	}

	/**
	 * Hashes a password with the given salt and returns it Base64 encoded
	 * 
	 * @param password
	 * @param salt
	 * @return base64Hash
	 */

	public static String hashWithSalt(String password, byte[] salt) {
		byte[] hash = null;

		MessageDigest digester = null;
		try {
			digester = MessageDigest.getInstance("SHA-256");
		} catch (NoSuchAlgorithmException nsae) {
			// fallback SHA-1
			try {
				digester = MessageDigest.getInstance("SHA-1");
			} catch (NoSuchAlgorithmException nsae2) {
				// fall back MD5
				try {
					digester = MessageDigest.getInstance("MD5");
				} catch (NoSuchAlgorithmException nsae3) {
					// do nothing
				}
			}
		}

		digester.reset();

		digester.update(salt);

		try {
			hash = digester.digest(password.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException uee) {
			// abort!
		}

		return CryptoUtils.toBase64(hash);

	}

	/**
	 * Utility method to encode bytes as a Base64 string
	 * 
	 * @param hash
	 * @return string
	 */
	public static String toBase64(byte[] hash) {
		return new String(Base64Codec.encode(hash));
	}

	/**
	 * Create the AES encryption and decryption ciphers for the given key
	 * 
	 * @param key
	 * @return Cipher
	 */

	protected static Cipher[] createCiphers(byte[] key) {
		Cipher[] pair = new Cipher[2];

		Cipher aesEncrypter = null;
		Cipher aesDecrypter = null;

		SecretKeySpec skey = new SecretKeySpec(key, "AES");
		IvParameterSpec paramSpec = new IvParameterSpec(new byte[] { 0,
				1, 15, 3, 4, 5, 6, 10, 8, 9, 7, 11, 12, 13, 14, 2 });
		try {
			aesEncrypter = Cipher.getInstance("AES/CBC/PKCS5Padding");
			aesDecrypter = Cipher.getInstance("AES/CBC/PKCS5Padding");
			aesEncrypter.init(Cipher.ENCRYPT_MODE, skey, paramSpec);
			aesDecrypter.init(Cipher.DECRYPT_MODE, skey, paramSpec);
			pair[0] = aesEncrypter;
			pair[1] = aesDecrypter;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return pair;
	}
}
