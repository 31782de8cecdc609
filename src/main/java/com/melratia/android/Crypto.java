package com.melratia.android;

import com.sellanex.Utils;
import com.sellanex.block_GOST;
import com.sellanex.hash_crc32;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

/**
 * The app's use of the com.sellanex ciphers: GOST 28147 in CFB mode with a random IV in front, and
 * a CRC-32 of the plain data inside, so a wrong key gives null instead of garbage.
 */
public class Crypto {
	static final SecureRandom random = new SecureRandom();
	/** Key of the fields kept in memory; Database.open sets a new one. */
	static byte[] field_key = newKey();

	static byte[] newKey() {
		byte[] key = new byte[32];
		random.nextBytes(key);
		return key;
	}

	/** A 256-bit key from a password and a salt (the device id, or "" for a portable key). */
	static byte[] key(String password, String salt) {
		try {
			return MessageDigest.getInstance("SHA-256").digest(
					Utils.StringToBytes_utf(password + "\n" + salt));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	static String check(byte[] data) {
		String crc = hash_crc32.getHashOfStr_utf(Utils.toHEX1(data));
		return ("00000000" + crc).substring(crc.length());
	}

	static byte[] encrypt(byte[] data, byte[] key) {
		byte[] plain = new byte[8 + data.length];
		System.arraycopy(Utils.StringToBytes_utf(check(data)), 0, plain, 0, 8);
		System.arraycopy(data, 0, plain, 8, data.length);
		byte[] iv = new byte[8];
		random.nextBytes(iv);
		block_GOST gost = new block_GOST();
		gost.setKey(key);
		byte[] cipher = gost.encrypt(plain, iv, "CFB", "PKCS");
		byte[] out = new byte[8 + cipher.length];
		System.arraycopy(iv, 0, out, 0, 8);
		System.arraycopy(cipher, 0, out, 8, cipher.length);
		return out;
	}

	/** The plain data, or null when the key is wrong or the data is not ours. */
	static byte[] decrypt(byte[] data, byte[] key) {
		if (data == null || data.length < 24 || data.length % 8 != 0) return null;
		byte[] iv = new byte[8];
		byte[] cipher = new byte[data.length - 8];
		System.arraycopy(data, 0, iv, 0, 8);
		System.arraycopy(data, 8, cipher, 0, cipher.length);
		block_GOST gost = new block_GOST();
		gost.setKey(key);
		byte[] plain;
		try {
			plain = gost.decrypt(cipher, iv, "CFB", "PKCS");
		} catch (RuntimeException e) {
			return null;	// a wrong key leaves a padding byte out of range
		}
		if (plain.length < 8) return null;
		byte[] out = new byte[plain.length - 8];
		System.arraycopy(plain, 8, out, 0, out.length);
		String stored = new String(plain, 0, 8);
		return stored.equals(check(out)) ? out : null;
	}

	public static String encryptField(String s) {
		if (s == null) return null;
		return Utils.toHEX1(encrypt(Utils.StringToBytes_utf(s), field_key));
	}

	public static String decryptField(String s) {
		if (s == null) return null;
		return new String(decrypt(Utils.hex2byte(s), field_key), StandardCharsets.UTF_8);
	}
}
