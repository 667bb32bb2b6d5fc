/*
 * Plain data holder for a vehicle kind: capacity, colors, length, speed, flags, animation spots
 * and a chain of further CarDraft entries in tail.
 */
package info.zenromex.theotown.draft;

import io.fenvatix.stapel2d.drawing.Color;

import java.util.List;

public class CarDraft extends ViewportDraft {
	public int capacity;
	
	public int[] overlayFrames;
	
	public Color[] colors;
	public Color[] overlayColors;
	
	public float length;
	
	public List<CarAnimationSpot> animationSpots;
	
	public int flags;
	
	public float speed;
	
	public CarDraft[] tail;
}
