package io.fenvatix.stapel2d.util;

/**
 * Converts between bytes and hex strings.
 */
public final class Hex {

	private static final char[] DIGITS = "0123456789abcdef".toCharArray();

	private Hex() {
	}

	/**
	 * Two lowercase hex digits per byte, e.g. {0x0f, 0xa0} gives "0fa0".
	 */
	public static String bin2hex(byte[] data) {
		char[] chars = new char[2 * data.length];
		for (int i = 0; i < data.length; i++) {
			// The mask is needed because bytes are signed: 0xa0 is -96, -96 >> 4 is -6, and -6 &
			// 15 is 10, giving 'a'.
			chars[2 * i] = DIGITS[(data[i] >> 4) & 15];
			chars[2 * i + 1] = DIGITS[data[i] & 15];
		}
		return new String(chars);
	}

	/**
	 * Inverse of bin2hex; accepts either case. Non-hex input throws a NumberFormatException.
	 */
	public static byte[] hex2bin(String hex) {
		// An odd last digit is dropped, e.g. "0fa" gives {0x0f}; "" gives an empty array.
		byte[] data = new byte[hex.length() / 2];
		for (int i = 0; i < data.length; i++)
			data[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		return data;
	}
}
