package com.lorvibex.fuse.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import com.google.android.vending.licensing.ValidationException;
import com.lorvibex.fuse.NativeLibrary;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.zip.CRC32;

@RunWith(RobolectricTestRunner.class)
public class BlowfishObfuscatorTest {
	static {
		System.loadLibrary(NativeLibrary.Name);
	}

	private final BlowfishObfuscator mObfuscator = new BlowfishObfuscator();

	@Test
	public void valueSurvivesAsChecksumAndEncryptedBase64() throws Exception {
		String value = "VT=1767225600;GT=été";
		String stored = mObfuscator.obfuscate(value, "key");
		String[] parts = stored.split(";");
		CRC32 crc = new CRC32();
		crc.update(value.getBytes(StandardCharsets.UTF_8));
		assertEquals(Long.toHexString(crc.getValue()), parts[0]);
		assertFalse(Arrays.equals(value.getBytes(StandardCharsets.UTF_8), Base64.getDecoder().decode(parts[1])));
		assertEquals(value, mObfuscator.unobfuscate(stored, "key"));
	}

	@Test
	public void damagedValuesAreRefused() {
		String stored = mObfuscator.obfuscate("licensed", "key");
		String body = stored.substring(stored.indexOf(';'));
		assertRefused("0" + body, "Checksum mismatch");
		assertRefused("abc", "Multiple delimiters detected");
		assertRefused(stored.substring(0, stored.indexOf(';') + 1), "Multiple delimiters detected");
		assertRefused(stored.substring(0, stored.indexOf(';') + 1) + "@@not base64@@", null);
	}

	private void assertRefused(String stored, String message) {
		try {
			mObfuscator.unobfuscate(stored, "key");
			fail(stored + " was accepted");
		} catch (ValidationException e) {
			if (message != null)
				assertEquals(message, e.getMessage());
		}
	}
}
