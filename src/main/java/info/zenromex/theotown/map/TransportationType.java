/*
 * Maps transport modes to int constants and names. Each constant equals its index in values, and
 * names holds its label at the same index.
 */
package info.zenromex.theotown.map;

/**
 * Transportation types as int constants.
 */

public final class TransportationType {
	public static final int WALK = 0;
	public static final int CAR = 1;
	public static final int BUS = 2;
	public static final int TRAIN = 3;
	
	public static final int[] values = {WALK, CAR, BUS, TRAIN};
	public static final String[] names = {"WALK", "CAR", "BUS", "TRAIN"};
	
	/**
	 * Returns -1 for an unknown or null name, and matching is case sensitive, so "train" gives -1.
	 */
	public static int valueOf(String name) {
		for (int i = 0; i < values.length; i++)
			if (names[i].equals(name))
				return values[i];
		return -1;
	}
	
	private TransportationType() {}
}
