/*
 * Gives each kind of crime a numeric id and an icon frame. resolveId maps an id back to its
 * constant through a lookup table that is built on first use.
 */
package info.zenromex.theotown.map.objects;

import com.badlogic.gdx.utils.IntMap;

import info.zenromex.theotown.resources.Resources;

public enum CrimeType {
	GRAFFITI(0, Resources.FRAME_ZONE_CRIME_GRAFFITI),
	BURGLARY(1, Resources.FRAME_ZONE_CRIME_BURGLARY),
	MURDER(2, Resources.FRAME_ZONE_CRIME_MURDER),
	RIOT(3, Resources.FRAME_ZONE_CRIME_RIOT);
	
	private int id;
	private int icon;
	private static CrimeType[] cachedValues = null;
	private static IntMap<CrimeType> idToCrime = null;

	private CrimeType(int id, int icon) {
		this.id = id;
		this.icon = icon;
	}

	public int getId() {
		return id;
	}
	
	public int getIcon() {
		return icon;
	}
	
	/**
	 * Returns one shared array instead of the fresh copy that values() makes on each call. Any
	 * write into it is seen by all later callers.
	 */
	public static CrimeType[] cachedValues() {
		if (cachedValues == null)
			cachedValues = CrimeType.values();
		return cachedValues;
	}
	
	/**
	 * Fills the map on the first call only. resolveId(3) gives RIOT, and an id with no constant,
	 * such as 7, gives null.
	 */
	public static CrimeType resolveId(int id) {
		if (idToCrime == null) {
			idToCrime = new IntMap<CrimeType>();
			for (int i = 0; i < cachedValues().length; i++) {
				idToCrime.put(cachedValues()[i].id, cachedValues()[i]);
			}
		}
		
		if (idToCrime.containsKey(id))
			return idToCrime.get(id);
		else
			return null;
	}
}
