/*
 * Encodes a string as Base64 of its UTF-8 bytes and then swaps the characters '+', '/' and '=' for
 * the word tokens below, so the result holds only letters and digits. decodeSaveBase64 swaps the
 * tokens back before Base64 decoding and rebuilds the string from UTF-8 bytes. Example: a one-byte
 * input encodes to four characters ending in "==", which becomes two EQUALSCHARACTER tokens.
 */
package com.k15t.scroll.core.util;

import java.io.UnsupportedEncodingException;

import org.apache.commons.codec.binary.Base64;

public class SaveBase64 {

	private static final String UTF_8				= "UTF-8";

	private static final String PLUSCHARACTER		= "PLUSCHARACTER";
	private static final String SLASHCHARACTER		= "SLASHCHARACTER";
	private static final String EQUALSCHARACTER	    = "EQUALSCHARACTER";

	public static String encodeSaveBase64(String s) {

		String encoded = null;

		try {
			encoded = new String(Base64.encodeBase64(s.getBytes(UTF_8)),UTF_8);
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is always supported by the JRE
			throw new RuntimeException("WTF!? No UTF-8 supported?",e);
		}

		// replaceAll takes a regex, so '+' must be escaped here; '/' and '=' need no escaping.
		encoded = encoded.replaceAll("\\+",PLUSCHARACTER);
		encoded = encoded.replaceAll("/",SLASHCHARACTER);
		encoded = encoded.replaceAll("=",EQUALSCHARACTER);

		return encoded;
	}

	public static String decodeSaveBase64(String s) {

		// In a replaceAll replacement string a backslash escapes the next character, so "\\+"
		// inserts a plain '+'.
		s = s.replaceAll(PLUSCHARACTER,"\\+");
		s = s.replaceAll(SLASHCHARACTER,"/");
		s = s.replaceAll(EQUALSCHARACTER,"=");

		try {
			return new String(Base64.decodeBase64(s.getBytes(UTF_8)),UTF_8);
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is always supported by the JRE
			throw new RuntimeException("WTF!? No UTF-8 supported?",e);
		}
	}
}
