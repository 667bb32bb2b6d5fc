package info.zenromex.theotown.util;

import info.zenromex.theotown.resources.Settings;

import java.util.ArrayList;
import java.util.List;

public class Localizer {


	public static final String CURRENCY_SYMBOL = "Ͳ";
	
	/** Solid list of units to use. */
	private static final String[] UNITS;
	
	static {
		// Entry n is the suffix for 10^(3n): no suffix, k, M, G, then the two-letter codes aa to
		// zz, 680 entries in total.
		List<String> units = new ArrayList<String>();
		units.add("");
		units.add("k");
		units.add("M");
		units.add("G");
		
		String alphabet = "abcdefghijklmnopqrstuvwxyz";
		for (int i = 0; i < alphabet.length(); i++) {
			for (int j = 0; j < alphabet.length(); j++) {
				units.add("" + alphabet.charAt(i) + alphabet.charAt(j));
			}
		}

		UNITS = units.toArray(new String[0]);
	}

	// hide private constructor
	private Localizer() {}
	
	
	public static String localizeDiamonds(long amount) {
		// Grouping separators follow the default locale.
		return String.format("%,d", amount);
	}

	
	public static String localizeMoney(long amount) {
		return localizeMoney(amount, false);
	}
	

	public static String localizeMoney(long amount, boolean signed) {
		if (Settings.shortMoney) {
			return localizeBigNumber(amount, signed) + CURRENCY_SYMBOL;
		}
		return String.format(signed ? "%+,d" : "%,d", amount) + CURRENCY_SYMBOL;
	}


	public static String localizeBigNumber(double amount) {
		return localizeBigNumber(amount, false);
	}

	/**
	 * Converts a number into a shorter format. E.g. 120.000 becomes 120k
	 * @param amount
	 * @return the amount converted to a 3-digit for maxima.
	 */
	public static String localizeBigNumber(double amount, boolean signed) {
		String unit = UNITS[0];
		int tenth = 0;
		int tripleCount = 0;

		// length of digits
		if (amount != 0) {
			// Clamped at 0 so amounts below 1 keep tripleCount 0 and no suffix. E.g. 123456 gives
			// tenth 5, tripleCount 1, unit "k" and amount 123.456, printed as "123k"; 12345 prints
			// "12.3k".
			tenth = Math.max((int)Math.floor(Math.log10(Math.abs(amount))), 0);
			tripleCount = tenth / 3;
			unit = tripleCount < UNITS.length ? UNITS[tripleCount] : "#";
			amount /= Math.pow(10.0, 3 * tripleCount);
		}

		// Whole amounts below 1000 print without decimals, so 42 gives "42" but 42.5 gives "42.5"
		// and 0.5 gives "0.50".
		if (Math.abs(amount) >= 100f || (tripleCount == 0 && Math.abs(amount) % 1f < 0.005)) {
			// do not print digits after decimal point
			return String.format(signed ? "%+d" : "%d", Math.round(amount)) + unit;
		} else if (Math.abs(amount) >= 10f) {
			// print a single digit after decimal point
			return String.format(signed ? "%+.1f" : "%.1f", amount) + unit;
		} else {
			// print 2 digits after decimal point
			return String.format(signed ? "%+.2f" : "%.2f", amount) + unit;
		}
	}
}
