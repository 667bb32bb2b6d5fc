/*
 * Builds random names one letter at a time. The first letter is drawn with the firstP weights and
 * capitalized, and each later letter is drawn with the p weights. For later letters a filter
 * zeroes out any letter that would make two consonants in a row or repeat the letter two places
 * back. getProbIndex turns the weights into a pick using Resources.RND. generateFiltered keeps
 * drawing names until one contains none of its blocked substrings.
 */
package info.zenromex.theotown.util;

import info.zenromex.theotown.resources.Resources;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class NameGenerator {

	private static char[] chars = new char[] {'a','b','c','d','e','f','g','h','i','j','k','l','m','n','o','p','q','r','s','t','u','v','w','x','y','z'};
	/**
	 * Marks a, e, i, o and u as vowels. One index addresses chars, isVocal, p and firstP alike, so
	 * all four arrays must stay 26 long and in the same order.
	 */
	private static boolean[] isVocal = new boolean[] {true,false,false,false,true,false,false,false,true,false,false,false,false,false,true,false,false,false,false,false,true,false,false,false,false,false};
	/**
	 * Relative weights for every letter after the first. They need not add up to 1, because
	 * getProbIndex scales its random point by their total.
	 */
	private static float[] p = new float[] {0.08f,0.015f,0.027f,0.043f,0.127f,0.022f,0.02f,0.06f,0.07f,0.015f,0.077f,0.04f,0.024f,0.067f,0.075f,0.019f,0.0009f,0.06f,0.063f,0.09f,0.027f,0.098f,0.024f,0.015f,0.02f,0.00074f};
	/**
	 * Weights used only for the first letter, so names start with a different letter mix than the
	 * rest.
	 */
	private static float[] firstP = new float[] {0.11f,0.047f,0.035f,0.027f,0.02f,0.038f,0.02f,0.07f,0.06f,0.006f,0.006f,0.027f,0.044f,0.024f,0.063f,0.025f,0.0017f,0.017f,0.078f,0.17f,0.015f,0.006f,0.068f,0.0001f,0.016f,0.003f};

	/**
	 * Each rejection throws away the whole name and draws a new one, so this returns only a name
	 * that passes every check. The blocked list is rebuilt on each call.
	 */
	public static String generateFiltered() {
		List<String> notAllowed = new ArrayList<String>();
		notAllowed.add("sex");
		notAllowed.add("hitler");
		notAllowed.add("adolf");
		notAllowed.add("suck");
		notAllowed.add("dick");
		notAllowed.add("cock");
		notAllowed.add("porn");
		notAllowed.add("fuck");
		notAllowed.add("jew");
		notAllowed.add("homo");
		notAllowed.add("god");
		notAllowed.add("allah");
		notAllowed.add("lesbian");
		notAllowed.add("tits");
		notAllowed.add("poop");
		notAllowed.add("penis");
		notAllowed.add("vagina");
		notAllowed.add("orgasm");
		notAllowed.add("sperm");
		notAllowed.add("squirt");
		notAllowed.add("hoe");
		notAllowed.add("slut");
		notAllowed.add("shit");
		notAllowed.add("fick");
		notAllowed.add("scheis");
		notAllowed.add("clit");
		notAllowed.add("drug");

		while (true) {
			String name = generate();

			boolean forbidden = false;
			for (String ext : notAllowed) {
				// Lowercasing with a fixed locale also catches the capitalized first letter and
				// avoids locale-specific case rules.
				if (name.toLowerCase(Locale.ENGLISH).contains(ext)) {
                        forbidden = true;
                        break;
                    }
			}

			if (!forbidden) {
                return name;
            }
		}
	}

	public static String generate() {
		String result = "";

		// nextInt(5) yields 0 to 4, so names are 3 to 7 letters long.
		int length = Resources.RND.nextInt(5) + 3;

		int index = getProbIndex(new ProbFilter() {

			@Override
			public float prob(int i) {
				return firstP[i];
			}
		}, chars.length);

		result += Character.toUpperCase(chars[index]);
		// One-element arrays let the anonymous filter see indices that change on each loop pass,
		// since captured locals must be effectively final.
		final int[] lastIndex = new int[]{index};
		final int[] lastLastIndex = new int[]{index};

		for (int i = 1; i < length; i++) {
			// The history shifts before each draw: lastIndex becomes the letter just placed and
			// lastLastIndex the one before it. At i = 1 both hold the first letter, so the second
			// letter never equals the first.
			lastLastIndex[0] = lastIndex[0];
			lastIndex[0] = index;

			index = getProbIndex(new ProbFilter() {

				@Override
				public float prob(int i) {
					// prevent two consonants in a row
					if (isVocal[i] == isVocal[lastIndex[0]] && !isVocal[i]) {
                        return 0f;
                    }

					// prevent repeating the letter from two positions back
					if (lastLastIndex[0] == i) {
                        return 0f;
                    }
					return p[i];
				}
			}, chars.length);
			result += chars[index];
		}

		return result;
	}

	/**
	 * Roulette-wheel pick: sums all weights, takes a random point in [0, sum) and returns the
	 * first index whose running total passes it. With weights 0.2, 0, 0.6 the sum is 0.8; a point
	 * of 0.5 is passed at index 2, and index 1 can never win. The filter is called twice per
	 * index, so it must give the same value both times.
	 */
	private static int getProbIndex(ProbFilter filter, int length) {
		float sum = 0;
		for (int i = 0; i < length; i++) {
			sum += filter.prob(i);
		}

		float rnd = Resources.RND.nextFloat() * sum;
		sum = 0;
		for (int i = 0; i < length; i++) {
			sum += filter.prob(i);
			if (sum > rnd) {
                return i;
            }
		}

		// Reached only when no running total exceeds the random point, for example when every
		// weight is zero.
		return length - 1;
	}

	interface ProbFilter {
		float prob(int index);
	}
}
