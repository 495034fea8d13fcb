/*
 * Hashes a string's UTF-8 bytes with SHA-256 and returns the 32-byte digest as 64 uppercase hex
 * characters, wrapping any checked failure in a RuntimeException.
 */
package app.measure;

import java.security.MessageDigest;

public class HashUtils {

	private static String toHex(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			sb.append(String.format("%02X", b));
		}
		return sb.toString();
	}

	public static String sha256Hex(String s) {
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			digest.reset();
			byte[] bytes = digest.digest(s.getBytes("UTF-8"));
			return toHex(bytes);
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}
}
