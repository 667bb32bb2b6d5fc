/*
 * Summarises residential, commercial and industrial buildings over three levels. Each zone type
 * has a 9-entry count array and a 3-entry array of happiness sums, plus a shared rating value and
 * delta. The getters turn these into average happiness, housing space, jobs and places, adding
 * entries 6 to 8 scaled by inProgress. save and the JsonReader constructor store the arrays and
 * rating as JSON arrays, while the BuildingProperty slots are only reset or copied through set.
 */
package info.zenromex.theotown.map.components;

import io.fenvatix.stapel2d.util.json.JsonReader;
import io.fenvatix.stapel2d.util.json.JsonWriter;

import java.io.IOException;

public class BuildingSurvey {

	public static final int PROPERTY_NOENERGY = 0;
	public static final int PROPERTY_NOWATER = 1;
	public static final int PROPERTY_NOROAD = 2;
	public static final int PROPERTY_NOPARK = 3;
	public static final int PROPERTY_NOSPORT = 4;
	public static final int PROPERTY_NOPD = 5;
	public static final int PROPERTY_NOFD = 6;
	public static final int PROPERTY_NOMEDIC = 7;
	public static final int PROPERTY_NORELIGION = 8;
	public static final int PROPERTY_POLLUTION = 9;
	public static final int PROPERTY_NOISE = 10;
	public static final int PROPERTY_NOCLEARWATER = 11;
	public static final int PROPERTY_HEALTH = 12;
	public static final int PROPERTY_POLICE = 13;
	public static final int PROPERTY_COUNT = 16;
	/**
	 * One slot per property index, created unset by the main constructor; save and load never
	 * touch them.
	 */
	public BuildingProperty[] properties = new BuildingProperty[PROPERTY_COUNT];

	private int[] residential, commercial, industrial;
	private float[] residentialHappiness, commercialHappiness, industrialHappiness;
	private float ratingValue, ratingDelta;

	/**
	 * Row level gives the weights of the level 0, 1 and 2 counts in that level's jobs; each row
	 * sums to 1.
	 */
	private static final float[][] commercialFactors = { { 0.9f, 0.1f, 0f }, { 0.1f, 0.7f, 0.2f }, { 0f, 0.2f, 0.8f } };
	private static final float[][] industrialFactors = { { 0.9f, 0.1f, 0f }, { 0.1f, 0.7f, 0.2f }, { 0f, 0.2f, 0.8f } };

	public BuildingSurvey(JsonReader src) throws IOException {
		// Starts from zeroed arrays and rating 0.5, so keys missing from the JSON keep those
		// defaults.
		this();

		while (src.hasNext()) {
			switch (src.nextName()) {
			case "rci":
				src.beginArray();
				
				int[][] rci = {residential, commercial, industrial};
				float[][] happiness = {residentialHappiness, commercialHappiness, industrialHappiness};
				
				// Reads 18 ints, entries 0 to 5 of residential, commercial and then industrial, in
				// the order save writes them.
				for (int[] data : rci)
					for (int i = 0; i < 6; i++)
						data[i] = src.nextInt();
				
				// The happiness sums are optional: if the array ends after the ints, they stay 0.
				if (src.hasNext())
					for (float[] data : happiness)
						for (int i = 0; i < 3; i++)
							data[i] = src.nextFloat();
				
				src.endArray();
				break;
				
			case "rci space":
				src.beginArray();
				
				int[][] rci2 = {residential, commercial, industrial};
				
				for (int[] data : rci2)
					for (int i = 6; i < 9; i++)
						data[i] = src.nextInt();
				
				src.endArray();
				break;

			case "rating":
				src.beginArray();

				// Ratings are stored as whole thousandths, e.g. 500 reads as 0.5.
				ratingValue = src.nextInt() / 1000.0f;
				ratingDelta = src.nextInt() / 1000.0f;

				src.endArray();
				break;

			default:
				src.skipValue();
			}
		}
	}
	
	public BuildingSurvey(BuildingSurvey other) {
		// Passes the other survey's array references, so both surveys share their counts and
		// happiness sums and see each other's writes; only the properties are new and unset.
		this(other.residential, other.commercial, other.industrial, other.residentialHappiness, other.commercialHappiness, other.industrialHappiness, other.ratingValue, other.ratingDelta);
	}

	public BuildingSurvey() {
		this(new int[9], new int[9], new int[9], new float[3], new float[3], new float[3], 0.5f, 0);
	}

	public BuildingSurvey(int[] residential, int[] commercial, int[] industrial, float[] residentialHappiness, float[] commercialHappiness, float[] industrialHappiness, float ratingValue, float ratingDelta) {
		this.residential = residential;
		this.commercial = commercial;
		this.industrial = industrial;

		this.residentialHappiness = residentialHappiness;
		this.commercialHappiness = commercialHappiness;
		this.industrialHappiness = industrialHappiness;

		this.ratingValue = ratingValue;
		this.ratingDelta = ratingDelta;

		for (int i = 0; i < PROPERTY_COUNT; i++)
			properties[i] = new BuildingProperty();
	}

	public void save(JsonWriter dest) throws IOException {

		int[][] rci = { residential, commercial, industrial };
		float[][] happiness = { residentialHappiness, commercialHappiness, industrialHappiness };

		dest.name("rci");
		dest.beginArray();
		for (int[] data : rci)
			for (int i = 0; i < 6; i++)
				dest.value(data[i]);
		for (float[] data : happiness)
			for (float value : data)
				dest.value(value);
		dest.endArray();

		dest.name("rci space");
		dest.beginArray();
		for (int[] data : rci)
			for (int i = 6; i < 9; i++)
				dest.value(data[i]);
		dest.endArray();
		
		dest.name("rating");
		dest.beginArray();
		// Truncates to thousandths, so 0.5006 is saved as 500 and loads back as 0.5.
		dest.value((int) (1000 * ratingValue));
		dest.value((int) (1000 * ratingDelta));
		dest.endArray();
	}

	/**
	 * @return the overall mood factor for buildings
	 */
	public float getBuildingHappiness() {
		float happiness = 1;
		// Takes the lowest average happiness over the residential levels that have buildings,
		// starting from 1. No residents gives 1, and the result never exceeds 1; e.g. count 2 with
		// sum 1.2 gives 0.6.
		for (int i = 0; i < 3; i++) {
			if (residential[i] > 0)
				happiness = Math.min(happiness, residentialHappiness[i] / (float) residential[i]);
		}

		return happiness;
	}

	public float getResidentialBuildingHappiness(int level, float fallback) {
		// Average for one level, or the fallback when that level has no buildings to divide by.
		return (residential[level] > 0 ? residentialHappiness[level] / (float) residential[level] : fallback);
	}

	public float getCommercialBuildingHappiness(int level, float fallback) {
		return (commercial[level] > 0 ? commercialHappiness[level] / (float) commercial[level] : fallback);
	}

	public float getIndustrialBuildingHappiness(int level, float fallback) {
		return (industrial[level] > 0 ? industrialHappiness[level] / (float) industrial[level] : fallback);
	}

	public int getResidentialSpace(int level, int inProgress) {
		// level must be 0 to 2, and inProgress scales the entry 6 higher. For example, counts 10
		// and 4 give 14 with inProgress 1 and 10 with inProgress 0.
		return residential[level] + inProgress * residential[level + 6];
	}

	public int getCommercialJobs(int level, int inProgress) {
		// Mixes all three levels by the weight row of level. For example, level 1 with counts 10,
		// 20 and 0 and inProgress 0 gives round(1 + 14 + 0) = 15.
		return Math.round(commercialFactors[level][0] * (commercial[0] + inProgress * commercial[6]) + commercialFactors[level][1] * (commercial[1] + inProgress * commercial[7]) + commercialFactors[level][2] * (commercial[2] + inProgress * commercial[8]));
	}

	public int getIndustrialJobs(int level, int inProgress) {
		return Math.round(industrialFactors[level][0] * (industrial[0] + inProgress * industrial[6]) + industrialFactors[level][1] * (industrial[1] + inProgress * industrial[7]) + industrialFactors[level][2] * (industrial[2] + inProgress * industrial[8]));
	}

	public int getJobs(int level, int inProgress) {
		return getCommercialJobs(level, inProgress) + getIndustrialJobs(level, inProgress);
	}

	public int getShoppingPlaces(int level, int inProgress) {
		return commercial[level] + inProgress * commercial[level + 6];
	}

	public int getProducers(int level, int inProgress) {
		return industrial[level] + inProgress * industrial[level + 6];
	}

	public void set(BuildingSurvey src) {
		// Copies values into this survey's own arrays, unlike the copy constructor, so later
		// changes to src are not seen here.
		System.arraycopy(src.residential, 0, residential, 0, residential.length);
		System.arraycopy(src.commercial, 0, commercial, 0, commercial.length);
		System.arraycopy(src.industrial, 0, industrial, 0, industrial.length);

		System.arraycopy(src.residentialHappiness, 0, residentialHappiness, 0, residentialHappiness.length);
		System.arraycopy(src.commercialHappiness, 0, commercialHappiness, 0, commercialHappiness.length);
		System.arraycopy(src.industrialHappiness, 0, industrialHappiness, 0, industrialHappiness.length);

		ratingValue = src.ratingValue;
		ratingDelta = src.ratingDelta;
		
		for (int i = 0; i < PROPERTY_COUNT; i++)
			properties[i].setTo(src.properties[i]);
	}
	
	public float getRatingValue() {
		return ratingValue;
	}
	
	public float getRatingDelta() {
		return ratingDelta;
	}
}
