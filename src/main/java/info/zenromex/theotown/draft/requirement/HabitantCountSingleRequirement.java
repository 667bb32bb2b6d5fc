/*
 * Sets a weighted population threshold: each of three people groups is multiplied by its factor,
 * and the sum is compared with count. Localization has wordings only for the case where all
 * factors are 1, or where the largest factor is 1 and the factors sum to 1.
 */
package info.zenromex.theotown.draft.requirement;

import info.zenromex.theotown.map.City;
import info.zenromex.theotown.map.components.People;
import info.zenromex.theotown.resources.Constants;

import io.fenvatix.stapel2d.gamestack.Translator;
import io.fenvatix.stapel2d.util.json.JSONException;
import io.fenvatix.stapel2d.util.json.JSONObject;

public class HabitantCountSingleRequirement extends SingleRequirement {
	private int count;
	/**
	 * Per-group weights read from "factor0" to "factor2", each defaulting to 1.
	 */
	private int[] factors;
	
	public HabitantCountSingleRequirement(JSONObject src) throws JSONException {
		count = src.getInt("count");
		
		factors = new int[3];
		for (int i = 0; i < 3; i++)
			factors[i] = src.optInt("factor" + i, 1);
	}

	@Override
	public boolean isFulfilled(City city) {
		if (Constants.NO_REQUIREMENTS) return true;
		
		// Component 9 is the people component
		People people = (People) city.getComponent(9);
		
		int sum = 0;
		for (int i = 0; i < 3; i++) {
			// With factors 1,0,0 and groups of 120, 50 and 10 people, the sum is 120, so a count
			// of 100 passes.
			sum += factors[i] * people.getPeople(i);
		}
		
		return sum >= count;
	}

	@Override
	public String localize(Translator translator, City city) {
		int sum = 0;
		int maxFactor = Integer.MIN_VALUE;
		int minFactor = Integer.MAX_VALUE;
		for (int i = 0; i < 3; i++) {
			sum += factors[i];
			maxFactor = Math.max(maxFactor, factors[i]);
			minFactor = Math.min(minFactor, factors[i]);
		}
		
		// With every factor at most 1, a sum of 3 is reached only when all three are 1. For a sum
		// of 1, factors 0 and 1 are tested in order, and the last wording is used otherwise.
		if (maxFactor == 1) {
			if (sum == 3)
				return String.format(translator.translate(1819), count);
			if (sum == 1) {
				if (factors[0] == 1)
					return String.format(translator.translate(1486), count);
				if (factors[1] == 1)
					return String.format(translator.translate(1354), count);
				return String.format(translator.translate(1090), count);
			}
		}
		
		// Any other combination of factors gets this fixed text.
		return "May not localize requirement :'(";
	}

	/**
	 * Lets DraftRequirement pass this requirement when the game mode has no requirements.
	 */
	@Override
	public boolean autoFulfilledInSandboxMode() {
		return true;
	}
	
}
