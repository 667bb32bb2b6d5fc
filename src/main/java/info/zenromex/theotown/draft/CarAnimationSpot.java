/*
 * Pairs an AnimationDraft with a position list, an importance flag and an optional frame filter.
 */
package info.zenromex.theotown.draft;

import io.fenvatix.stapel2d.util.IntList;

public class CarAnimationSpot {
	public AnimationDraft draft;
	public IntList pos;
	public boolean important;
	public int[] frames;
	
	public CarAnimationSpot(AnimationDraft draft, IntList pos, boolean important, int[] frames) {
		this.draft = draft;
		this.pos = pos;
		this.important = important;
		this.frames = frames;
	}
	
	/**
	 * A null frames array matches any f. Otherwise the result is true only if f appears in the
	 * array, so an empty array matches nothing.
	 */
	public boolean targetsFrame(int f) {
		if (frames == null)
			return true;
		for (int i = 0; i < frames.length; i++) {
			if (frames[i] == f)
				return true;
		}
		return false;
	}
}
