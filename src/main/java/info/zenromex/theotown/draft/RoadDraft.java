package info.zenromex.theotown.draft;

import info.zenromex.theotown.resources.Resources;

import io.fenvatix.stapel2d.drawing.Color;

import java.util.List;

/**
 * Definition of a road type. The FLAG_* values are single bits meant to be OR-ed together in
 * flags, with bit 0 unused.
 */
public class RoadDraft extends ViewportDraft {
	public static final int FLAG_MILITARY     =  1 << 1; // Allowed for military units
	public static final int FLAG_PEDESTRIAN   =  1 << 2; // Allowed for pedestrians
	public static final int FLAG_TRAM         =  1 << 3; // Allowed for trams
	public static final int FLAG_AIRPORT      =  1 << 4; // Allowed for airplanes
	public static final int FLAG_PKW          =  1 << 5; // Allowed for cars
	public static final int FLAG_LKW          =  1 << 6; // Allowed for trucks
	public static final int FLAG_BUS          =  1 << 7; // Allowed for buses
	public static final int FLAG_TRAIN        =  1 << 8; // Allowed for trains
	public static final int FLAG_MAGLEV       =  1 << 9; // Allowed for MagLev
	public static final int FLAG_MONORAIL     =  1 << 10; // Allowed for MonoRail
	public static final int FLAG_HIGH_SPEED   =  1 << 11; // Allowed for High-Speed Trains	
	public static final int FLAG_SUBWAY       =  1 << 12; // Allowed for Subway trains	
	public static final int FLAG_USER0        =  1 << 13; // Custom flag for more unit types
	public static final int FLAG_USER1        =  1 << 14; // Custom flag for more unit types
	public static final int FLAG_USER2        =  1 << 15; // Custom flag for more unit types
	public static final int FLAG_USER3        =  1 << 16; // Custom flag for more unit types
	public static final int FLAG_USER4        =  1 << 17; // Custom flag for more unit types
	public static final int FLAG_USER5        =  1 << 18; // Custom flag for more unit types
	public static final int FLAG_USER6        =  1 << 19; // Custom flag for more unit types
	public static final int FLAG_USER7        =  1 << 20; // Custom flag for more unit types
	public static final int FLAG_USER8        =  1 << 21; // Custom flag for more unit types
	public static final int FLAG_USER9        =  1 << 22; // Custom flag for more unit types
	/**
	 * Sharing bit 19 means a road that allows tractors also matches FLAG_USER6, and the reverse
	 * holds too.
	 */
	public static final int FLAG_TRACTOR      =  1 << 19; // Same bit as FLAG_USER6
		
	public int level;
	public int[] trafficLights;
	public int greenPhase;
	public int yellowPhase;
	public float speed = 1f;
	public float speedWinter;
	public float enterSpeed = 1f;
	public int framesPerBridge;
	public int[] bridgeFrames;
	public int[] tunnelFrames;
	public int[] slopeFrames;
	public int minLevel;
	public int maxLevel;
	public int minSupportedLevel;
	public int maxSupportedLevel;
	public int bridgeHeight = 12;
	public int pileDistant = 1;
	public int[] influenceInduceVector;
	public int price;
	public int tunnelPrice;
	public int bridgePrice;
	public int tunnelDiamondPrice = 2;
	public int monthlyPrice;
	public boolean autoJoin = true;
	public boolean allowBusStop = true;
	public boolean allowTransfer = true;
	public boolean allowCrossing = true;
	public boolean oneWay;
	public int flags;
	public int xFlags;
	public boolean connectable = true;
	public int[] oneWayFrames;
	public boolean devoted;
	public int[] dirs; 
	public int[][] dirsRightLeftSide;
	public int[][] pathfindingMarkers; // Where and in which direction may a unit walk around this tile (e. g. if this is a crossing)
	
	/**
	 * A null frame array means the road has no bridge. An empty array still counts as having one.
	 */
	public boolean hasBridge() {
		return bridgeFrames != null;
	}
	
	public boolean hasTunnel() {
		return tunnelFrames != null;
	}
	
	/**
	 * This is integer division, so any leftover frames are dropped. For example, 10 frames with
	 * framesPerBridge 4 gives 2 bridges. A framesPerBridge of 0 with non-null frames throws
	 * ArithmeticException.
	 */
	public int countBridges() {
		return bridgeFrames != null ? bridgeFrames.length / framesPerBridge : 0;
	}
	
	public int width = 1;
	public List<String> decorationBuildingIds;
	
	public boolean overrunnable;
	public float priceFactor = -1f;
	public List<AnimationSpot> animationSpots;
	public int[][] animationSpotIndices;
	public List<AnimationSpot> animationFGSpots;
	public int[][] animationFGSpotIndices;
	public boolean drawGround;
	public List<Transition> transitions;
	public List<Transition> onClickTransitions;
	public List<Transition> randomTransitions;
	public List<Transition> onEventTransitions;
	public List<Transition> onBuiltTransitions;
	
	public boolean hiddenOnClick;
	public ZoneDraft zone;
	public boolean buildZone;
	public boolean pickable = true;
	public boolean supportsSlope = true;
	public boolean drawInFront = false;
	public Color mapColor;
	
	/**
	 * The first icon frame is used when there is one, and the shared road icon otherwise. An empty
	 * iconFrames array throws.
	 */
	public int getIcon() {
		if (iconFrames != null) {
			return iconFrames[0];
		}
		return Resources.ICON_ROAD;
	}
	
	/**
	 * Index 1 holds the left-side traffic dirs and index 0 the right-side ones. dirsRightLeftSide
	 * must hold at least two entries before this is called.
	 */
	public void setLeftSideTraffic(boolean value) {
		dirs = dirsRightLeftSide[value ? 1 : 0];
	}
	
	/**
	 * A road counts as click-sensitive only when onClickTransitions is non-null, even if that list
	 * is empty.
	 */
	public boolean isClickSensitive() {
		return onClickTransitions != null;
	}
}
