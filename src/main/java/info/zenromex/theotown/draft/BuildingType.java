/*
 * Enumerates building categories, tying each to a name tag, a BuildingDraft list from Drafts, an
 * icon id from Resources, an RCI marker and a category id string. Seven constants are marked RCI,
 * including DECORATION. FARM, HARBOR_IND and HARBOR_PIER report INDUSTRIAL as their base type and
 * share its category id. fromTag maps a name tag back to its constant through a lazily built map,
 * and cachedValues hands out one shared copy of values().
 */
package info.zenromex.theotown.draft;

import info.zenromex.theotown.resources.Drafts;
import info.zenromex.theotown.resources.Resources;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public enum BuildingType {
	// have to have up-to-date category id
	RESIDENTIAL("residential", Drafts.RESIDENTIALS, Resources.ICON_RESIDENTIAL, true, "$cat_residential00"),
	COMMERCIAL("commercial", Drafts.COMMERCIALS, Resources.ICON_COMMERCIAL, true, "$cat_commercial00"),
	INDUSTRIAL("industrial", Drafts.INDUSTRIALS, Resources.ICON_INDUSTRIAL, true, "$cat_industrial00"),
	/**
	 * Shares INDUSTRIAL's category id as well as its base type, while keeping its own tag, list
	 * and icon.
	 */
	FARM("farm", Drafts.FARMS, Resources.ICON_FARM, true, "$cat_industrial00") {
		@Override
		public BuildingType getBaseType() {
			return INDUSTRIAL;
		}
	},
	HARBOR_IND("harbor ind", Drafts.HARBORS, Resources.ICON_HARBOR, true, "$cat_industrial00") {
		@Override
		public BuildingType getBaseType() {
			return INDUSTRIAL;
		}
	},
	HARBOR_PIER("harbor pier", Drafts.HARBOR_PIERS, Resources.ICON_HARBOR, true, "$cat_industrial00") {
		@Override
		public BuildingType getBaseType() {
			return INDUSTRIAL;
		}
	},
	PARK("park", Drafts.PARKS, Resources.ICON_PARK, "$cat_park00"),
	SPORT("sport", Drafts.SPORTS, Resources.ICON_SPORTS, "$cat_sport00"),
	PUBLIC("public", Drafts.PUBLICS, Resources.ICON_PUBLIC, "$cat_management00"),
	RELIGION("religion", Drafts.RELIGIONS, Resources.ICON_RELIGION, "$cat_religion00"),
	AWARD("award", Drafts.AWARDS, Resources.ICON_AWARD, "$cat_award00"),
	ENERGY("energy", Drafts.ENERGY, Resources.ICON_ENERGY, "$cat_energy00"),
	WATER("water", Drafts.WATER, Resources.ICON_WATER, "$cat_water00"),
	MEDIC("medic", Drafts.MEDIC, Resources.ICON_MEDIC, "$cat_medic00"),
	POLICE("police", Drafts.POLICE, Resources.ICON_POLICE, "$cat_police00"),
	SWAT("swat", Drafts.SWAT, Resources.ICON_POLICE, "$cat_police00"),
	FIRE_BRIGADE("fire brigade", Drafts.FIREBRIGADE, Resources.ICON_FIREDEPARTMENT, "$cat_firebrigade00"),
	EDUCATION("education", Drafts.EDUCATION, Resources.ICON_EDUCATION, "$cat_education00"),
	/**
	 * BUS_DEPOT, DESTROYED and OTHER pass a null list, so getList returns null for these three.
	 */
	BUS_DEPOT("bus depot", null, Resources.ICON_BUS_TRANSPORT, "$cat_road00"),
	/**
	 * DESTROYED and OTHER have no category id, so getCategoryId returns null for both.
	 */
	DESTROYED("destroyed", null, Resources.ICON_REMOVE, null),
	/**
	 * DECORATION is the one RCI-flagged constant outside the residential, commercial and
	 * industrial-based group.
	 */
	DECORATION("decoration", Drafts.DECORATION, Resources.ICON_DECORATION, true, "$cat_decoration00"),
	BUOY("buoy", Drafts.BUOY, Resources.ICON_HARBOR, "$cat_transport00"),
	RAILWAY_STATION("railway station", Drafts.RAILWAY_STATION, Resources.ICON_BUS_TRANSPORT, "$cat_road00"),
	WASTE_DISPOSAL("waste disposal", Drafts.WASTE_DISPOSAL, Resources.ICON_WASTE_DISPOSAL, "$cat_wastedisposal00"),
	BODY_DISPOSAL("body disposal", Drafts.BODY_DISPOSAL, Resources.ICON_BODY_DISPOSAL, "$cat_bodydisposal00"),
	MILITARY("military", Drafts.MILITARY, Resources.ICON_MILITARY, "$cat_military00"),
	AIRPORT("airport", Drafts.AIRPORT, Resources.ICON_AIRPORT, "$cat_airport00"),
	OTHER("building", null, Resources.ICON_CANCEL, null),
	TERRAIN("terrain", Drafts.TERRAIN, Resources.ICON_TERRAIN, "$cat_terrain00"),
	LANDMARK("landmark", Drafts.LANDMARK, Resources.ICON_LANDMARK, "$cat_landmark00");
	
	private final String nameTag;
	private final List<BuildingDraft> list;
	private final int icon;
	private final boolean rci;
	private final String categoryId;
	
	private BuildingType(String nameTag, List<BuildingDraft> list, int icon, boolean rci, String categoryId) {
		this.nameTag = nameTag;
		this.list = list;
		this.icon = icon;
		this.rci = rci;
		this.categoryId = categoryId;
	}
	
	/**
	 * This four-argument form serves the non-RCI constants and delegates with rci set to false.
	 */
	private BuildingType(String nameTag, List<BuildingDraft> list, int icon, String categoryId) {
		this(nameTag, list, icon, false, categoryId);
	}
	
	public String getNameTag() {
		return nameTag;
	}
	
	public List<BuildingDraft> getList() {
		return list;
	}
	
	public int getIcon() {
		return icon;
	}
	
	public boolean isRCI() {
		return rci;
	}
	
	public String getCategoryId() {
		return categoryId;
	}
	
	/**
	 * Returns the constant itself unless overridden. Only FARM, HARBOR_IND and HARBOR_PIER
	 * override it, and each returns INDUSTRIAL.
	 */
	public BuildingType getBaseType() {
		return this;
	}
	
	/**
	 * Stays null until fromTag first runs.
	 */
	private static Map<String, BuildingType> tagToType;
	/**
	 * On the first call, builds the map by putting every constant under its name tag, then answers
	 * each lookup from that map. The tags are all distinct, so no entry is overwritten. An unknown
	 * or null tag returns null; for example, "harbor pier" gives HARBOR_PIER, but "harbor_pier"
	 * gives null.
	 */
	public static BuildingType fromTag(String tag) {
		if (tagToType == null) {
			tagToType = new HashMap<String, BuildingType>();
			for (BuildingType type : BuildingType.values()) {
				tagToType.put(type.getNameTag(), type);
			}
		}
		if (tagToType.containsKey(tag))
			return tagToType.get(tag);
		return null;
	}
	
	private static BuildingType[] cachedValues;
	/**
	 * values() creates a new array on each call, so this keeps the first one and returns that same
	 * array every time. A write into it therefore shows up for all later callers.
	 */
	public static BuildingType[] cachedValues() {
		if (cachedValues == null)
			cachedValues = BuildingType.values();
		return cachedValues;
	}
}
