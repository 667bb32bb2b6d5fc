package io.fenvatix.stapel2d.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class HashingTest {

	/** The backend, SSP and the command checks compare these digests with stored values. */
	@Test
	public void md5MatchesKnownDigestInAllForms() throws IOException {
		byte[] abc = "abc".getBytes(StandardCharsets.UTF_8);
		// The String form gives the digest as lowercase hex.
		assertEquals("900150983cd24fb0d6963f7d28e17f72", Hashing.md5("abc"));
		assertEquals("900150983cd24fb0d6963f7d28e17f72", Hex.bin2hex(Hashing.md5(abc)));
		// The stream form must give the same bytes as the array form.
		assertArrayEquals(Hashing.md5(abc), Hashing.md5(new ByteArrayInputStream(abc)));
	}

	/** Keys and sign colours are read back with hex2bin, in either case. */
	@Test
	public void hexRoundTrip() {
		byte[] data = {0, 15, 16, (byte) 0xab, (byte) 0xff};
		// Two lowercase digits per byte: 0 gives "00", 15 gives "0f".
		assertEquals("000f10abff", Hex.bin2hex(data));
		// hex2bin accepts upper, lower and mixed case.
		assertArrayEquals(data, Hex.hex2bin("000F10ABff"));
	}
}
