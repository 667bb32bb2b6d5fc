/*
 * Computes the city's residential, commercial and industrial demand for three levels each, and
 * keeps it in the save data. calculate(BuildingSurvey) reads happiness, space, jobs and shopping
 * figures from the survey, population from the People component, neighbor jobs and airport
 * passengers. It turns these into a target-minus-having gap per slot, boosts and compresses it,
 * and modulates it by day. It then applies the stored multipliers and offsets. Per-slot work
 * arrays are indexed 3 * level + type (type 0 residential, 1 commercial, 2 industrial), while
 * offset, multiplier and VAR_OFFSET_NAMES are type-major, level + 3 * type.
 */
package info.zenromex.theotown.components;

import info.zenromex.theotown.components.airport.DefaultAirport;
import info.zenromex.theotown.map.NeighborCity;
import info.zenromex.theotown.map.components.BuildingSurvey;
import info.zenromex.theotown.map.components.Demand;
import info.zenromex.theotown.map.components.People;

import io.fenvatix.stapel2d.util.json.JsonReader;
import io.fenvatix.stapel2d.util.json.JsonWriter;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

public final class DefaultDemand extends Demand {
	
	/**
	 * Names of transition variables added on top of the stored offsets, in the same type-major
	 * order as offset and multiplier.
	 */
	private static final String[] VAR_OFFSET_NAMES = {
			"demand_res0_offset",
			"demand_res1_offset", 
			"demand_res2_offset",
			
			"demand_com0_offset", 
			"demand_com1_offset",
			"demand_com2_offset",
			
			"demand_ind0_offset",
			"demand_ind1_offset",
			"demand_ind2_offset"
	};
	
	private float[] residential = new float[3];
	private float[] commercial = new float[3];
	private float[] industrial = new float[3];
	
	private float[] resBuilding = new float[3];
	private float[] comBuilding = new float[3];
	private float[] indBuilding = new float[3];

	/**
	 * Type-major: index 4 is commercial level 1; see getOverallOffset for the mapping from the
	 * level-major work arrays.
	 */
	private int[] offset = new int[9];
	private int[] multiplier = new int[9];
	private float[] happinesses = new float[9];
	private float[] amount = new float[9];
	private float[] newDemands = new float[9];
	private float[] badHappinessFactors = new float[9];
	
	private BuildingSurvey survey;
	private DefaultAirport airport;
	
	public DefaultDemand(JsonReader src) throws IOException {
		// Sets every multiplier to 1 first, so a save without a "multiplier" entry leaves demand
		// unscaled.
		this();
		
		while (src.hasNext()) {
			switch (src.nextName()) {
			case "demands":
				src.beginArray();
				// Values are read type-major, the order save writes them: res0..2, com0..2,
				// ind0..2; extra entries are skipped.
				for (int i = 0; i < 3; i++)
					residential[i] = src.nextFloat();
				for (int i = 0; i < 3; i++)
					commercial[i] = src.nextFloat();
				for (int i = 0; i < 3; i++)
					industrial[i] = src.nextFloat();
				while (src.hasNext())
					src.skipValue();
				src.endArray();
				break;
			case "offset":
				src.beginArray();
				for (int i = 0; i < 9; i++)
					offset[i] = src.nextInt();
				while (src.hasNext())
					src.skipValue();
				src.endArray();
				break;
			case "multiplier":
				src.beginArray();
				for (int i = 0; i < 9; i++)
					multiplier[i] = src.nextInt();
				while (src.hasNext())
					src.skipValue();
				src.endArray();
				break;
				
			default:
				src.skipValue();
			}
		}
	}
	
	public DefaultDemand() {
		Arrays.fill(multiplier, 1);
	}
	
	@Override
	public void prepare() {
		super.prepare();
	}

	public void save(JsonWriter dest) throws IOException {
		dest.name("demands");
		dest.beginArray();
		for (float[] arr : new float[][]{residential, commercial, industrial})
			for (int i = 0; i < 3; i++)
				dest.value(arr[i]);
		dest.endArray();
		
		dest.name("offset");
		dest.beginArray();
		for (int i = 0; i < 9; i++)
			dest.value(offset[i]);
		dest.endArray();
		
		dest.name("multiplier");
		dest.beginArray();
		for (int i = 0; i < 9; i++)
			dest.value(multiplier[i]);
		dest.endArray();

	}

	public void calculate() {
		// Re-runs with the last survey passed to calculate(BuildingSurvey); does nothing until one
		// has been given.
		if (survey != null)
			calculate(survey);
	}
	
	public void calculate(BuildingSurvey survey) {
		this.survey = survey;
		People people = (People) city.getComponent(9);
		
		for (int i = 0; i < 3; i++) {
			happinesses[3 * i] = survey.getResidentialBuildingHappiness(i, (i == 0 ? 1f : 0.5f)) - 0.5f;
			happinesses[3 * i + 1] = survey.getCommercialBuildingHappiness(i, 0.5f) - 0.5f;
			happinesses[3 * i + 2] = survey.getIndustrialBuildingHappiness(i, (i == 0 ? 1f : 0.5f)) - 0.5f;
			
			amount[3 * i] = people.getPeople(i);
			amount[3 * i + 1] = survey.getCommercialJobs(i, 0);
			amount[3 * i + 2] = survey.getIndustrialJobs(i, 0);			
		}
		
		final List<NeighborCity> neighborCities = city.getNeighbors();
		// Neighbors without infinite money add 10% of their surplus jobs over inhabitants to the
		// job amount, floored at -100, so one neighbor lowers it by at most 10.
		for (int i = 0; i < neighborCities.size(); i++) {
			NeighborCity neighborCity = neighborCities.get(i);
			BuildingSurvey neighborSurvey = neighborCity.getSurvey();
			if (!neighborCity.hasInfinityMoney())
				for (int j = 0; j < 3; j++) {
					amount[3 * j + 1] += 0.1f * Math.max(neighborSurvey.getCommercialJobs(j, 0) - neighborCity.getInhabitants(j), -100);
					amount[3 * j + 2] += 0.1f * Math.max(neighborSurvey.getIndustrialJobs(j, 0) - neighborCity.getInhabitants(j), -100);
				}
		}
		
		for (int i = 0; i < 9; i++)
			badHappinessFactors[i] = (happinesses[i] < 0f ? 1f + 2f * happinesses[i] : 1f);

		final float[] target = new float[9];
		final float[] having = new float[9];
		
		for (int level = 0; level < 3; level++) {
			target[3 * level + 0] = survey.getResidentialSpace(level, 1) + people.getPeopleNeededSpace(level);
			having[3 * level + 0] = survey.getResidentialSpace(level, 1);
			
			target[3 * level + 1] = 0.33333f
					* (people.getPeople(level) + (level < 2 ? people.getPeople(level + 1) : 0) * badHappinessFactors[3 * level + 1]);
			having[3 * level + 1] = survey.getShoppingPlaces(level, 1);
			
			target[3 * level + 2] = 2 * survey.getShoppingPlaces(level, 1) * badHappinessFactors[3 * level + 2];
			having[3 * level + 2] = survey.getProducers(level, 1);
		}
		
		airport = (DefaultAirport) city.getComponent(19);
		int airportPassengers = airport.countActivePassengerTransport();
		// Index 7 is commercial level 2, so 50 active passengers add 5 to its target.
		target[7] += airportPassengers / 10f;
		
		for (int i = 0; i < 9; i++)
			newDemands[i] = target[i] - having[i];

		// boost
		for (int i = 0; i < newDemands.length; i++) {
			// Only commercial and industrial slots get the happiness boost, which grows with the
			// job amount: happiness 0.2 with 1000 jobs adds 0.2 * (10 + 10) = 4.
			if (i % 3 > 0)
				newDemands[i] += happinesses[i] * (10f + 0.01f * amount[i]);
			newDemands[i] = relax(newDemands[i]);
		}
		
		if (city.getGameMode().hasInfinityMoney())
			for (int i = 0; i < newDemands.length; i++)
				newDemands[i] = Math.max(0f, newDemands[i]);

		long day = ((DefaultDate) city.getComponent(1)).getAbsoluteDay();
		for (int i = 0; i < 3; i++) {
			newDemands[3 * i] *= getFactor(i, 0, day, newDemands[3 * i]);
			newDemands[3 * i + 1] *= getFactor(i, 1, day, newDemands[3 * i + 1]);
			newDemands[3 * i + 2] *= getFactor(i, 2, day, newDemands[3 * i + 2]);
		}
		
		// apply modifications
		for (int i = 0; i < 9; i++) {
			// Maps level-major i to type-major: i = 5 (industrial level 1) gives 1 + 3 * 2 = 7.
			int altIndex = i / 3 + 3 * (i % 3);
			newDemands[i] = newDemands[i] * multiplier[altIndex] + getOverallOffset(i);
			
			// Recomputes target from the final demand, which the building demands below rely on.
			target[i] = having[i] + newDemands[i];
		}
		
		// write to arrays
		for (int i = 0; i < 3; i++) {
			residential[i] = newDemands[3 * i];
			commercial[i] = newDemands[3 * i + 1];
			industrial[i] = newDemands[3 * i + 2];
			
			// A negative demand only becomes a negative building demand past 20% of existing
			// space: having 100 and demand -30 give -30 + 100 - 80 = -10, while demand -10 gives
			// +10 and thus 0.
			resBuilding[i] = residential[i] >= 0 ? residential[i] : Math.min(0, target[3 * i] - 0.8f * having[3 * i]);
			comBuilding[i] = commercial[i] >= 0 ? commercial[i] : Math.min(0, target[3 * i + 1] - 0.8f * having[3 * i + 1]);
			indBuilding[i] = industrial[i] >= 0 ? industrial[i] : Math.min(0, target[3 * i + 2] - 0.8f * having[3 * i + 2]);
		}
	}
	
	public long getOverallOffset(int i) {
		int altIndex = i / 3 + 3 * (i % 3);
		return offset[altIndex] + getVarOffset(altIndex);
	}
	
	private long getVarOffset(int i) {
		return getVarValue(VAR_OFFSET_NAMES[i]);
	}
	
	private long getVarValue(String name) {
		// Missing variables count as 0.
		Long value = (Long) city.getTransitionVars().get(name);
		return value != null ? value : 0;
	}
	
	@Override
	public float getResidential(int level) {
		return residential[level];
	}

	@Override
	public float getCommercial(int level) {
		return commercial[level];
	}

	@Override
	public float getIndustrial(int level) {
		return industrial[level];
	}

	@Override
	public float getBuildingDemand(int type, int level) {
		switch (type) {
		case 0:
			return resBuilding[level];
		case 1:
			return comBuilding[level];
		case 2:
			return indBuilding[level];
			default: throw new IllegalArgumentException("Type " + type + " is unknown");
		}
	}

	public void setOffset(int type, int o) {
		offset[type] = o;
	}
	
	public int getOffset(int type) {
		return offset[type];
	}

	public void setMultiplier(int type, int m) {
		multiplier[type] = m;
	}
	
	public int getMultiplier(int type) {
		return multiplier[type];
	}
	
	/**
	 * Logarithmic compression that keeps the sign and is near linear for small values: 200 becomes
	 * 200 * ln 2 ≈ 138.6, and 0 stays 0.
	 */
	private float relax(float v) {
		float alpha = 200.0f;
		return Math.signum(v) * alpha * (float) Math.log(Math.abs(v) / alpha + 1f);
	}
	
	private float getFactor(int level, int type, long day, float value) {
		// Small demands are left as they are.
		if (Math.abs(value) < 10)
			return 1f;

		// The cycle lasts 60, 67 or 74 days by type and is shifted 10 days per level.
		int periodDays = 60 + 7 * type;
		int offsetDays = level * 10;
		float time = (float) (day % periodDays - offsetDays) / ((float) periodDays) * 2f * (float) Math.PI;
		float result = 0.5f * (float) Math.cos(time) + 0.5f;
		result *= result;
		result *= (Math.abs(value) - 10f) / Math.abs(value);
		// With c the squared cosine term in [0, 1], the factor is c * (|v| - 10) / |v| + 10 / |v|,
		// so the scaled value swings between ±10 and v: v = 50 at c = 0 gives 0.2, hence 10.
		result += 10f / Math.abs(value);
		return result;
	}
}
