package jp.valdelix.sdk.common.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Deterministic AES-128 for the values and preference keys the SDK stores itself. The same
 * (key, data) always gives the same output, also across restarts, so outputs can serve as
 * preference keys. Null in, null out; failures return null and never throw.
 */
public final class EncryptionUtils {

	/** Fixed IV; deterministic output is required, see the class comment. */
	private static final byte[] IV = "VdxSdkPrefsIv_16".getBytes(StandardCharsets.US_ASCII);

	private static final int B64 = Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING;

	private EncryptionUtils() {
	}

	/**
	 * @param key any string; the AES key is the first 16 bytes of its SHA-256
	 * @param plain the data
	 * @return URL-safe Base64 without padding or line breaks, or null
	 */
	public static String encryptAES128(String key, String plain) {
		if (key == null || plain == null) {
			return null;
		}
		try {
			return Base64.encodeToString(cipher(Cipher.ENCRYPT_MODE, key).doFinal(plain.getBytes(StandardCharsets.UTF_8)), B64);
		} catch (Exception e) {
			LogUtils.printStackTrace(e);
			return null;
		}
	}

	/**
	 * Inverse of encryptAES128 for the same key; null for null or undecodable input.
	 */
	public static String decryptAES128(String key, String encrypted) {
		if (key == null || encrypted == null) {
			return null;
		}
		try {
			return new String(cipher(Cipher.DECRYPT_MODE, key).doFinal(Base64.decode(encrypted, B64)), StandardCharsets.UTF_8);
		} catch (Exception e) {
			LogUtils.printStackTrace(e);
			return null;
		}
	}

	/**
	 * Decodes nothing and always returns null. Its only caller is ValdelixSession.makeLoginParams,
	 * which passes the login key embedded there in hidden form; that key is deliberately left
	 * undecoded, so the reward-login signature is computed without it.
	 */
	public static String decryptAES128ECB(String key, String hexCipher) {
		return null;
	}

	/**
	 * ROT13 of the ASCII letters; other characters unchanged; null gives null.
	 */
	public static String rot13(String s) {
		if (s == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(s.length());
		for (char c : s.toCharArray()) {
			if (c >= 'a' && c <= 'z') {
				c = (char) ('a' + (c - 'a' + 13) % 26);
			} else if (c >= 'A' && c <= 'Z') {
				c = (char) ('A' + (c - 'A' + 13) % 26);
			}
			sb.append(c);
		}
		return sb.toString();
	}

	private static Cipher cipher(int mode, String key) throws Exception {
		byte[] k = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8)), 16);
		Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
		c.init(mode, new SecretKeySpec(k, "AES"), new IvParameterSpec(IV));
		return c;
	}
}
