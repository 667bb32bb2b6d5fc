package info.zenromex.theotown.util;

import java.util.Locale;

/**
 * Random names for files.
 */
public final class RandomUtil {
	private RandomUtil() {
	}

	/**
	 * length random letters and digits.
	 */
	public static String generateRandomString(int length) {
		return IdGenerator.generateId(length);
	}

	/**
	 * length random lowercase letters and digits, for names that must not differ only in case.
	 */
	public static String generateRandomLowercaseString(int length) {
		return generateRandomString(length).toLowerCase(Locale.ENGLISH);
	}
}
