/*
 * Stand-in for the licensing library's ValidationException: only the members
 * BlowfishObfuscator uses.
 */
package com.google.android.vending.licensing;

public class ValidationException extends Exception {
	public ValidationException(String message) {
		super(message);
	}
}
