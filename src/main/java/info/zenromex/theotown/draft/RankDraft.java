/*
 * Describes a rank reached at an xp value, with its money award, diamond award and achievement id.
 */
package info.zenromex.theotown.draft;

public class RankDraft extends ViewportDraft {
	public int xp;
	public int award;
	public int awardDiamonds;
	public String achievementId;
}
