/*
 * Enumerates the kinds of map influence, each carrying a name text id, a description text id, an
 * icon id, a string tag, a positive flag, a factor and a base value. Constants use one of three
 * chained constructors, and the shorter ones fill in defaults for the fields they leave out.
 * fromTag and cachedValues lazily build a shared tag lookup map and a shared array of all
 * constants. The map is filled from that array on its first use.
 */
package info.zenromex.theotown.map.components;

import info.zenromex.theotown.resources.Resources;

import java.util.HashMap;
import java.util.Map;

public enum InfluenceType{
	POLLUTION(1471, 296, Resources.ICON_POLLUTION, "influence pollution", false, 1, 0),
	NOISE(1269, 1290, Resources.ICON_NOISE, "influence noise", false, 1, 0),
	HEALTH(1857, 2011, Resources.ICON_MEDIC, "influence health"),
	POLICE(627, 996, Resources.ICON_POLICE, "influence police"),
	FIREDEPARTMENT(1225, 945, Resources.ICON_FIREDEPARTMENT, "influence fire department"),
	PARK(469, 1435, Resources.ICON_PARK, "influence park"),
	SPORT(1673, 486, Resources.ICON_SPORTS, "influence sport"),
	EDUCATION_LOW(1477, 767, Resources.ICON_EDUCATION_LOW, "influence education low"),
	EDUCATION_HIGH(1829, 556, Resources.ICON_EDUCATION_HIGH, "influence education high"),
	CULTURE(1939, 1912, Resources.ICON_PUBLIC, "influence culture"),
	MANAGEMENT(1928, 1280, Resources.ICON_PUBLIC, "influence management"),
	RELIGION(1963, 420, Resources.ICON_RELIGION, "influence religion"),
	PASSENGER_BUS(466, 1745, Resources.ICON_PUBLICTRANSPORT, "influence passenger bus"),
	PASSENGER_TRAIN(270, 1714, Resources.ICON_PUBLICTRANSPORT, "influence passenger train"),
	RESIDENTIAL(648, 752, Resources.ICON_RESIDENTIAL, "influence residential", .5f),
	COMMERCIAL(1024, 1824, Resources.ICON_COMMERCIAL, "influence commercial", .5f),
	INDUSTRIAL(1164, 1885, Resources.ICON_INDUSTRIAL, "influence industrial", .5f),
	LEVEL_LOW(1516, 1760, 0, "influence level0", 1),
	LEVEL_MIDDLE(1950, 1450, 0, "influence level1", 1),
	LEVEL_HIGH(1333, 1991, 0, "influence level2", 1),
	DENSITY(487, 1154, 0, "density", 1),
	RADIOACTIVITY(1949, 800, Resources.ICON_DISASTER_NUKE, "influence radioactive", false, 1, 0),
	NATURE(1072, 1784, 0, "influence nature"),
	WASTE_DISPOSAL(727, 309, Resources.ICON_WASTE_DISPOSAL, "influence waste disposal", true, 1, .5f),
	BODY_DISPOSAL(236, 1856, Resources.ICON_BODY_DISPOSAL, "influence body disposal", true, 1, .5f),
	TRAFFIC(1927, 1961, Resources.ICON_ROAD, "influence traffic", false, .05f, 0);
	
	private final int nameId, textId, iconId;
	private final String tag;
	private final boolean isPositive;
	private final float factor, base;
	
	private static Map<String, InfluenceType> tagToType;

	/**
	 * Shortest form: it passes factor 1 down, so the type ends up positive with base 0. HEALTH,
	 * for example, gets (true, 1, 0).
	 */
	private InfluenceType(int nameId, int textId, int iconId, String tag){
		this(nameId, textId, iconId, tag, 1);
	}
	
	/**
	 * Marks the type as positive with base 0. RESIDENTIAL passes .5f and so ends up as (true, .5,
	 * 0).
	 */
	private InfluenceType(int nameId, int textId, int iconId, String tag, float factor){
		this(nameId, textId, iconId, tag, true, factor, 0);
	}
	
	private InfluenceType(int nameId, int textId, int iconId, String tag, boolean isPositive, float factor, float base){
		this.nameId = nameId;
		this.textId = textId;
		this.iconId = iconId;
		this.tag = tag;
		this.isPositive = isPositive;
		this.factor = factor;
		this.base = base;
	}

	public int getNameId(){
		return nameId;
	}

	public int getTextId(){
		return textId;
	}

	public int getIconId(){
		return iconId;
	}

	public String getTag(){
		return tag;
	}

	public boolean isPositive(){
		return isPositive;
	}
	
	/**
	 * Returns a factor which is applied to every influence of this type.
	 */
	public float getFactor(){
		return factor;
	}
	
	public float getBase(){
		return base;
	}

	/**
	 * Hidden depends only on the name text id being zero; the icon id plays no part.
	 */
	public boolean isHidden(){
		return nameId == 0;
	}

	/**
	 * Matching is exact and case sensitive against the tag strings above, and an unknown tag
	 * yields null.
	 */
	public static InfluenceType fromTag(String s){
		if(tagToType == null){
			tagToType = new HashMap<String, InfluenceType>();
			for(InfluenceType type : cachedValues())
				tagToType.put(type.getTag(), type);
		}
		return tagToType.get(s);
	}

	/**
	 * The array is shared by every caller, so callers must not change its contents. values()
	 * returns a fresh copy on each call, and this cache avoids that copy.
	 */
	private static InfluenceType[] cached;

	public static InfluenceType[] cachedValues(){
		if(cached == null){
			cached = values();
		}
		return cached;
	}
}
