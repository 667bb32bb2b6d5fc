package io.fenvatix.stapel2d.util;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 digests, handed on to {@link MessageDigest}.
 */
public final class Hashing {

	private Hashing() {
	}

	/**
	 * The raw 16-byte MD5 digest of data.
	 */
	public static byte[] md5(byte[] data) {
		// A fresh MessageDigest per call, since a digest keeps state between updates and must not
		// be shared between threads.
		return md5Digest().digest(data);
	}

	/**
	 * The MD5 digest of the UTF-8 bytes of text, as 32 lowercase hex digits.
	 */
	public static String md5(String text) {
		// UTF-8 fixes the bytes, so the hash does not depend on the platform's default charset.
		return Hex.bin2hex(md5(text.getBytes(StandardCharsets.UTF_8)));
	}

	/**
	 * The raw MD5 digest of everything left in the stream; the stream is not closed.
	 */
	public static byte[] md5(InputStream in) throws IOException {
		MessageDigest md = md5Digest();
		byte[] buffer = new byte[8192];
		int n;
		// Reads until read returns -1; a read of 0 bytes just loops again.
		while ((n = in.read(buffer)) >= 0)
			md.update(buffer, 0, n);
		return md.digest();
	}

	private static MessageDigest md5Digest() {
		try {
			return MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform must provide MD5.
			throw new IllegalStateException(e);
		}
	}
}
