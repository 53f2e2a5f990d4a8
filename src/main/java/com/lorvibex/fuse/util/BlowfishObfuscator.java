package com.lorvibex.fuse.util;

import android.util.Log;

import com.google.android.vending.licensing.Obfuscator;
import com.google.android.vending.licensing.ValidationException;
import com.google.android.vending.licensing.util.Base64;
import com.google.android.vending.licensing.util.Base64DecoderException;
import com.lorvibex.fuse.Jni;

import java.io.UnsupportedEncodingException;
import java.util.zip.CRC32;

/**
 * The stored form is "<CRC32 hex of plaintext>;<Base64 of natively encrypted bytes>". The key
 * argument is ignored, and the keying is left entirely to Jni.
 */
public class BlowfishObfuscator implements Obfuscator {
	  private static final String PREFERRED_ENCODING = "UTF-8";
	  private static final String TAG = "Base64Obfuscator";

	  /**
	   * Get a CRC32 checksum of the string.
	   */
	  private String crc32(String s) {
	    CRC32 crc32 = new CRC32();
	    try {
	      crc32.update(s.getBytes(PREFERRED_ENCODING));
	    } catch (UnsupportedEncodingException e) {
	      // Log error but recover by using default encoding;
	      Log.w(TAG, "java.io.UnsupportedEncodingException while converting into " + PREFERRED_ENCODING);
	      crc32.update(s.getBytes());
	    }
	    // The hex has no leading zeros, so 0x0000abcd gives "abcd". Both sides must format it the
	    // same way for the comparison to match.
	    return Long.toHexString(crc32.getValue());
	  }
	  
	  private String crc32(byte[] b) {
		    CRC32 crc32 = new CRC32();
		    crc32.update(b);
		    return Long.toHexString(crc32.getValue());
		  }

	  /**
	   * Returns the natively encrypted string as a Base64 string, prefixed by the
	   * CRC32 of the original string to detect corruption.
	   * @param original The string to be obfuscated
	   * @return a string, prefixed by its CRC32 to detect corruption.
	   */
	  @Override
	  public String obfuscate(String original, String key) {
	    // The CRC covers the plaintext, so corruption shows up only after decryption.
	    return crc32(original) + ";" + Base64.encode(Jni.FuseEncrypt(original));
	  }

	  /**
	   * Unobfuscate a string that was obfuscated by this obfuscator.
	   * @param obfuscated The obfuscated representation of a string
	   * @return The original raw string
	   * @throws ValidationException Thrown if the checksum of the obfuscated string
	   *     does not match its content.
	   */
	  @Override
	  public String unobfuscate(String obfuscated, String key) throws ValidationException {
	    // Base64 never contains ';'. split drops trailing empty strings, so "abc;" yields one part
	    // and is rejected.
	    String[] parts = obfuscated.split(";");
	    if (parts.length != 2) {
	      throw new ValidationException("Multiple delimiters detected");
	    }

	    String checksum = parts[0];
	    byte[] b = null;
	    try {
	      b = Base64.decode(parts[1]);
	    } catch (Base64DecoderException e) {
	      throw new ValidationException(e.getMessage());
	    }
	    
	    String unobfuscated = Jni.FuseDecrypt(b);

	    // The comparison is case-sensitive and relies on the lowercase output of Long.toHexString.
	    if (!crc32(unobfuscated).equals(checksum)) {
	      throw new ValidationException("Checksum mismatch");
	    }
	    return unobfuscated;
	  }
	}
