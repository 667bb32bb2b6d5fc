/*
 * Describes one building kind as a large set of public fields on top of ViewportDraft, covering
 * size, demand, costs, placement rules, overlays, spawners, transitions and drawing options. Most
 * fields are filled from outside, and several carry non-zero defaults, such as needsRoad,
 * needsLand, removable and an explosionRadius of 16. The few methods derive answers from these
 * fields: they check whether the upgrade and on-click lists are present, take the size from the
 * width, look up an icon with a fallback to the BuildingType, and check a diamond purchase against
 * a City.
 */
package info.zenromex.theotown.draft;

import info.zenromex.theotown.draft.requirement.FeatureRequirement;
import info.zenromex.theotown.draft.requirement.SingleRequirement;
import info.zenromex.theotown.map.City;

import io.fenvatix.stapel2d.drawing.Color;

import java.util.List;

public class BuildingDraft extends ViewportDraft {
	/**
	 * Plain data for one car spawner: car drafts and tags, a radius and count, target ids, car
	 * flags and a level.
	 */
	public static class CarSpawnerDraft {
		public String id;
		public CarDraft[] cars;
		public String[] tags;
		public int radius;
		public int count;
		public String[] targetIds;
		public int carFlags;
		public int level;
	}
	
	/**
	 * Plain data for a helicopter spawner: an id, a radius and an x/y pair.
	 */
	public static class HelicopterSpawnerDraft {
		public String id;
		public int radius;
		public int x;
		public int y;
	}
	
	public ZoneDraft zone; // optional
	public BuildingType buildingType;
	public int width;
	public int height;
	public boolean animation;
	public int[] decoFrames;
	
	public boolean needsRoad = true;
	
	public int level = 1;
	
	// demand
	public float density = -1f;
	public int densityLevel;
	public int habitants;
	public int workers; // how many workers are needed
	public int rciCars;
	public int buildHeight;
	public int buildTime;
	public boolean freeBuildTimeSkip;
	
	// overlays
	public List<SmokeSpot> smokeSpots;
	public List<AnimationSpot> animationSpots;
	public int[][] animationSpotIndices;
	public List<AnimationSpot> animationFGSpots;
	public int[][] animationFGSpotIndices;
	
	public int[] influenceInduceVector;
	
	// resources & balancing
	// price of building
	public long price;
	public long monthlyPrice;
	public int diamondPrice;
	public long bulldozePrice = Integer.MIN_VALUE;
	// power consumed
	public int power;
	// water consumed
	public int water;
	// capacity of thingy
	public int capacity;
	
	// gameplay
	public boolean burnable;
	public boolean destroyable = true;
	public boolean destroyableByFun = true;
	
	// upgrades
	public int maxCount = -1;
	public List<UpgradeDraft> upgrades;
	
	// special building settings
	public int[] neededAspectAmount;
	public int[] aspectCapacity;
	
	// location based restrictions
	public boolean needsLand = true;
	public boolean needsWater;
	public int minWaterTiles = -1;
	
	// special features
	public boolean autoBuild;
	public boolean drawGround;
	public boolean rotationAware;
	
	public float waterWaste;
	public boolean selectableFrames;
	public boolean frameAlignment;
	public boolean frameAlignmentArea;
	
	/**
	 * Only checks for a non-null list, so an empty upgrades list still counts as having upgrades.
	 */
	public boolean hasUpgrades() {
		return upgrades != null;
	}
	
	// transportation
	public CarSpawnerDraft[] carSpawners;
	public HelicopterSpawnerDraft helicopterSpawner;
	public Spawner spawn;
	
	// electric stuff
	public boolean conductive;
	public boolean superConductive;
	
	// water stuff
	public boolean liquid;
	
	public float priceFactor = -1;
	public boolean randomFrame = true;
	
	// ship stuff (e.g. buoys)
	public ShipDraft[] ships;
	public int shipRadius;
	public int shipCount;
	
	// explosives
	public boolean explodes;
	public int explosionRadius = 16;
	
	// nuke
	public boolean nuclear;
	
	// transitions
	public List<Transition> transitions;
	public List<Transition> onClickTransitions;
	public List<Transition> randomTransitions;

    public List<Transition> onEventTransitions;

    public List<Transition> onBuiltTransitions;
    public List<Transition> onDestroyTransitions;
	
	// misc
	public boolean hiddenOnClick;
	public boolean drawZone;
	public boolean alignable;
	public boolean disaster;
	public boolean buildZone;
	public boolean removable = true;
	public boolean easyRemove; // no confirmation needed to remove
	
	// map building
	public Color mapColor;
	public boolean pickable = true;
	public boolean moveable;
	
	// performance
	public boolean performance;
	public float performanceMin = 0.001f;
	public float performanceMax = 1.2f;
	
	// power
	public int powerRadius = 5;
	
	// other
	public boolean rebuild;
	public boolean influencePreview;
	public boolean drawWaterBorders = true;
	public boolean idleBuildTime = true;
	
	// composition
	public Composition composition;
	
	public boolean supportsSlope;
	public boolean supportsTerrain = true;

	/**
	 * Reports the width alone and ignores the height; a draft 2 wide and 3 high gives 2.
	 */
	public int getSize() {
		return width;
	}
	
	/**
	 * Any non-null onClickTransitions list, even an empty one, makes the draft click sensitive.
	 */
	public boolean isClickSensitive() {
		return onClickTransitions != null;
	}
	
	/**
	 * True only when diamondPrice is above zero, a requirement exists, and the first single
	 * requirement is a FeatureRequirement fulfilled for the given city. Later single requirements
	 * are not consulted, and every other case yields false.
	 */
	public boolean isBoughtInFeature(City city) {
		if (diamondPrice > 0 && hasRequirement()) {
			// ugly - easy - TODO: replace!
			SingleRequirement singleRequirement = getRequirement().getSingleRequirements().get(0);
			return (singleRequirement instanceof FeatureRequirement) && singleRequirement.isFulfilled(city);
		}
		return false;
	}
	
	/**
	 * Prefers the first entry of iconFrames, then the icon of buildingType, then 0. For example,
	 * with iconFrames null and buildingType PARK it returns Resources.ICON_PARK.
	 */
	public int getIcon() {
		if (iconFrames != null)
			return iconFrames[0];
		return buildingType != null ? buildingType.getIcon() : 0;
	}
}
