/*
 * Wraps String.format so that a bad pattern or argument never throws. The error is logged to
 * analytics together with the default locale, and the unformatted pattern is returned.
 */
package info.zenromex.theotown.util;

import info.zenromex.theotown.crossplatform.TheoTown;

import java.util.Locale;

public final class StringFormatter {

	public static String format(String format, Object... args) {
		try {
			return String.format(format, args);
		} catch (Exception e) {
			TheoTown.analytics.logException(e);
			TheoTown.analytics.logEvent("StringFormatter", "Exception", format + " in " + Locale.getDefault().toString() + " lead to: " + e.getMessage());
			return format;
		}
	}
	
}
