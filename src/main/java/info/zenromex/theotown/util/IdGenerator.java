package info.zenromex.theotown.util;

import java.security.SecureRandom;
import java.util.Random;

public final class IdGenerator {
	private IdGenerator() {
	}

	/**
	 * Each of the length chars is drawn uniformly from 62 letters and digits; length 0 gives an
	 * empty string.
	 */
	public static String generateId(int length) {
		Random rnd = new SecureRandom();
		StringBuilder builder = new StringBuilder(length);
		String charBuf = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
		for (int i = 0; i < length; i++) {
			builder.append(charBuf.charAt(rnd.nextInt(charBuf.length())));
		}
		return builder.toString();
	}
}
