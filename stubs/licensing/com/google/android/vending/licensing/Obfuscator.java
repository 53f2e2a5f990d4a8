/*
 * Stand-in for the licensing library's Obfuscator type (no registry here serves that library):
 * only the members BlowfishObfuscator uses.
 */
package com.google.android.vending.licensing;

public interface Obfuscator {
	String obfuscate(String original, String key);

	String unobfuscate(String obfuscated, String key) throws ValidationException;
}
