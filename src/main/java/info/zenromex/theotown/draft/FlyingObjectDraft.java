/*
 * Describes a flying object: its animation spots, type, prices, draw radius, flight height, speed
 * and capacity.
 */
package info.zenromex.theotown.draft;

import java.util.List;

public class FlyingObjectDraft extends ViewportDraft {
	/**
	 * The possible values of flyingType.
	 */
	public static final int TYPE_HELICOPTER = 0;
	public static final int TYPE_ROCKET = 1;
	public static final int TYPE_AIRPLANE = 2;
	
	public List<AnimationSpot> animation;
	public int flyingType;
	public int price;
	public int diamondPrice;
	public int drawRadius;
	public int flyHeight;
	public float speed = 1f;
	public int capacity;
}
