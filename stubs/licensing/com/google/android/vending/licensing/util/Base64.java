/*
 * Stand-in for the licensing library's Base64 helper: only the members BlowfishObfuscator uses,
 * handing on to java.util.Base64.
 */
package com.google.android.vending.licensing.util;

public class Base64 {
	public static String encode(byte[] source) {
		return java.util.Base64.getEncoder().encodeToString(source);
	}

	public static byte[] decode(String s) throws Base64DecoderException {
		try {
			return java.util.Base64.getDecoder().decode(s);
		} catch (IllegalArgumentException e) {
			throw new Base64DecoderException(e.getMessage());
		}
	}
}
