/*
 * Stand-in for the licensing library's Base64DecoderException: only the members
 * BlowfishObfuscator uses.
 */
package com.google.android.vending.licensing.util;

public class Base64DecoderException extends Exception {
	public Base64DecoderException(String message) {
		super(message);
	}
}
