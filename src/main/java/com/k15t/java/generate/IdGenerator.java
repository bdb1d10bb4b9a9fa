package com.k15t.java.generate;

import java.security.SecureRandom;
import java.util.Random;

/**
 * Generates random ids.
 */
public class IdGenerator {

	private static final Random RANDOM = new Random();
	private static final SecureRandom SECURE_RANDOM = new SecureRandom();

	/**
	 * Returns the given number of random bytes as lowercase hex, i.e. twice as many characters. The
	 * bytes come from a SecureRandom if secure is true.
	 */
	public static String newRandomHexEncodedId(int numberOfBytes, boolean secure) {
		byte[] bytes = new byte[numberOfBytes];
		(secure ? SECURE_RANDOM : RANDOM).nextBytes(bytes);
		StringBuilder sb = new StringBuilder(numberOfBytes * 2);
		for (byte b : bytes) {
			sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
		}
		return sb.toString();
	}

}
