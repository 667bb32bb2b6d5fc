/*
 * Attaches an influence induce vector to a draft and has no logic of its own.
 */
package info.zenromex.theotown.draft;

public class InfluenceDraft extends Draft {
	public int[] induceVector;
}
