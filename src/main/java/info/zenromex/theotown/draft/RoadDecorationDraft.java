/*
 * Describes a decoration placed on roads: animation spots with their index tables, transitions
 * grouped by trigger, speeds, flag masks, direction and level limits, and an optional preview
 * road.
 */
package info.zenromex.theotown.draft;

import java.util.List;

public class RoadDecorationDraft extends Draft {
	public List<AnimationSpot> animationSpots;
	public int[][] animationSpotIndices;
	public List<AnimationSpot> animationFGSpots;
	public int[][] animationFGSpotIndices;
	public int price;
	public List<Transition> transitions;
	public List<Transition> onClickTransitions;
	public List<Transition> randomTransitions;
	public List<Transition> onEventTransitions;
	public float speed;
	public float enterSpeed;
	public int flags;
	public int xFlags;
	public int requiredFlags;
	/**
	 * By default the direction limits span 0 to 4, and symmetricDirs and lineTool are off.
	 */
	public int minDirs = 0;
	public int maxDirs = 4;
	public boolean symmetricDirs = false;
	public int minLevel;
	public int maxLevel;
	public RoadDraft previewRoad;
	public boolean lineTool = false;
}
