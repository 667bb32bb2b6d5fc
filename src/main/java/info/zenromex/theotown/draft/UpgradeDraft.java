/*
 * Extends ViewportDraft with upgrade costs and aspect data; the sign of each neededAspectAmount
 * entry encodes need or supply.
 */
package info.zenromex.theotown.draft;

import java.util.List;

public class UpgradeDraft extends ViewportDraft {
	public long price;
	public int diamondPrice;
	public long monthlyPrice;
	public int[] influenceInduceVector;
	public int water, power;
	public boolean onlyOne;
	public Draft parent;
	public List<AnimationSpot> animationSpots;
	public int[][] animationSpotIndices;
	public int[] neededAspectAmount;
	public int[] aspectCapacity;
	public long buildTime;
	
	/**
	 * Only positive entries count as need: 3 gives 3, -2 gives 0.
	 */
	public int getNeededAmount(int coverageAspect) {
		int amount = neededAspectAmount[coverageAspect];
		return amount >= 0 ? amount : 0;
	}
	
	/**
	 * Negates the entry: -2 gives 2, 3 gives 0, and 0 gives 0 from both methods.
	 */
	public int getProvidedAmount(int coverageAspect) {
		int amount = -neededAspectAmount[coverageAspect];
		return amount >= 0 ? amount : 0;
	}
}
