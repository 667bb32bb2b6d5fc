/*
 * Numbers the kinds of city components that getType returns. Each constant equals its index in
 * values, and names holds its display label at that index, e.g. values[14] is BUILD_MASK, labelled
 * "Build mask". A new type needs entries at the same position in both arrays.
 */
package info.zenromex.theotown.map.components;

public interface ComponentType {
	
	public static final int BUDGET = 0;
	public static final int DATE = 1;
	public static final int INFLUENCE = 2;
	public static final int MANAGEMENT = 3;
	public static final int NOTIFICATOR = 4;
	public static final int POWER = 5;
	public static final int CATASTROPHE = 6;
	public static final int TRAFFIC = 7;
	public static final int WATER = 8;
	public static final int PEOPLE = 9;
	public static final int DEMAND = 10;
	public static final int REQUIREMENT = 11;
	public static final int WEATHER = 12;
	public static final int TOOL = 13;
	public static final int BUILD_MASK = 14;
	public static final int SOUND = 15;
	public static final int TRANSPORTATION = 16;
	public static final int STATISTICS = 17;
	public static final int SIGNS = 18;
	public static final int AIRPORT = 19;
	public static final int IDLE_GAME = 20;
	
	public static final int[] values = {BUDGET, DATE, INFLUENCE, MANAGEMENT, NOTIFICATOR, POWER, CATASTROPHE, TRAFFIC, WATER, PEOPLE, DEMAND, REQUIREMENT, WEATHER, TOOL, BUILD_MASK, SOUND, TRANSPORTATION, STATISTICS, SIGNS, AIRPORT, IDLE_GAME};
	public static final String[] names = {"Budget", "Date", "Influence", "Management", "Notificator", "Power", "Catastrophe", "Traffic", "Water", "People", "Demand", "Requirement", "Weather", "Tool", "Build mask", "Sound", "Transportation", "Statistics", "Signs", "Airport", "Idle game"};
}
