/*
 * Places an AnimationDraft at an x/y position with a shift, a bit set of flags, an optional frame
 * filter and day counters.
 */
package info.zenromex.theotown.draft;

public class AnimationSpot {
	/**
	 * Each flag is a distinct power of two, so several can be OR-ed into flags; for example, 1 | 8
	 * gives 9.
	 */
	public static final int FLAG_ONFIRE = 1;
	public static final int FLAG_ONCRIME = 2;
	public static final int FLAG_IS_BURNING = 4;
	public static final int FLAG_SUMMER = 8;
	public static final int FLAG_WINTER = 16;

	public AnimationDraft draft;
	public int x;
	public int y;
	public int shift;
	public int flags;
	public int[] targetFrames;
	public int startDay;
	
	public int days;
	public int daysTotal;
	
	public AnimationSpot(AnimationDraft draft, int x, int y, int shift, int flags, int[] targetFrames) {
		super();
		this.draft = draft;
		this.x = x;
		this.y = y;
		this.shift = shift;
		this.flags = flags;
		this.targetFrames = targetFrames;
	}
	
	/**
	 * A null targetFrames matches every frame. Otherwise a linear scan looks for the frame, so an
	 * empty array matches none; for example, {2, 5} matches frame 5 but not frame 3.
	 */
	public boolean isTargeted(int frame) {
		if (targetFrames != null) {
			for (int i = 0; i < targetFrames.length; i++) {
				if (targetFrames[i] == frame)
					return true;
			}
			return false;
		}
		return true;
	}
}
