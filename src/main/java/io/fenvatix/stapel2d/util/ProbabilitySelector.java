package io.fenvatix.stapel2d.util;

import java.util.Random;

/**
 * Of n given objects with given probability each, this class randomly chooses
 * one with respect to the distribution. The order in which the objects are
 * applied is irrelevant. Note that the class does NOT scale the given property
 * to adjust to the sum of all property. Thus the sum of all probabilities may
 * be greater than 1. In that case the properties account for their ratio to the
 * probability sum. Additionally an inner selector may be used to choose the
 * objects with the second, third, ... highest chance.
 * 
 * 
 */
public final class ProbabilitySelector<T> {

	/**
	 * Each level holds one pick, and the inner selector draws among the items this level rejected,
	 * giving second and third picks.
	 */
	private Random rnd;
	/**
	 * negProb is the product of (1 - p) with each p capped at 1, so 1 - negProb is the chance that
	 * at least one item fires.
	 */
	private float probSum, negProb;
	private int objCount;
	private T selected;
	private float selectedProb;
	private ProbabilitySelector<T> inner;
	private boolean useInner;

	/**
	 * Creates a new probability selector with a default Random object and
	 * a depth of 1.
	 */
	public ProbabilitySelector() {
		this(new Random());
	}

	/**
	 * Creates a new probability selector with the given Random object and
	 * a depth of 1.
	 */
	public ProbabilitySelector(Random random) {
		this(random, 1);
	}

	/**
	 * Creates a new probability selector with depth levels.
	 */
	public ProbabilitySelector(Random random, int depth) {
		rnd = random;
		if (depth > 1) {
			inner = new ProbabilitySelector<T>(random, depth - 1);
			useInner = true;
		}
		clear();
	}

	/**
	 * Sets the active depth of this ProbabilitySelector. A zero depth refers to
	 * inactive inner ProbabilitySelector. Each number higher than that allows
	 * the depth of the inner selector to remain unchanged. This means if an
	 * object was disregarded at depth 0, it will be discarded in any case.
	 * Objects disregarded at depth 3 will again be inserted in the inner
	 * selector and that might select another element in turn that would not
	 * have been selected at depth 2.
	 * 
	 * @param depth
	 */
	public void setDepth(int depth) {
		if (inner != null) {
			useInner = depth > 0;
			inner.setDepth(depth - 1);
		} else if (depth > 1) {
			inner = new ProbabilitySelector<T>(rnd, depth - 1);
			useInner = true;
		}
	}

	/**
	 * Returns the actual depth of this ProbabilitySelector. If a sub-selector
	 * is not active, it will not be added to the returned depth as it may be
	 * removed again.
	 * 
	 * @return
	 */
	public int getDepth() {
		if (useInner && inner != null)
			return 1 + inner.getDepth();
		else
			return 1;
	}

	/**
	 * Inserts the given object with given probability into the selection
	 * process. Returns the object that is not selected (anymore).
	 * 
	 * @param obj
	 * @param prob
	 * @return
	 */
	public T insert(T obj, float prob) {
		if (prob > 0) {
			T trash = null;
			float trashProb = 0;

			probSum += prob;
			// For example, inserting 0.5 and then 0.2 gives negProb = 0.5 * 0.8 = 0.4, so the
			// effective probability is 0.6.
			negProb *= 1 - Math.min(prob, 1);
			objCount++;

			// Reservoir style: the new item takes the pick with chance prob/probSum, which keeps
			// every item's final chance in proportion to its prob.
			if (rnd.nextFloat() * probSum <= prob) {
				trash = selected;
				trashProb = selectedProb;
				selected = obj;
				selectedProb = prob;
			} else {
				trash = obj;
				trashProb = prob;
			}

			// The first insert rejects nothing, so there is nothing to pass on. After that,
			// exactly one item is rejected and goes to the inner selector.
			if (inner != null && useInner && objCount > 1) {
				inner.insert(trash, trashProb);
			}
			return trash;
		}
		// A zero or negative probability is rejected at once and never reaches inner levels.
		return obj;
	}

	/**
	 * Resets the current selected objects and returns the selected object if
	 * one exists
	 * 
	 * @return The selected object
	 */
	public T clear() {
		T lastSelected = selected;
		probSum = 0;
		negProb = 1;
		selected = null;
		objCount = 0;
		if (inner != null)
			inner.clear();
		return lastSelected;
	}

	public int size() {
		return objCount;
	}

	public float getProbabilitySum() {
		return probSum;
	}

	public float getEffectiveProbability() {
		return 1 - negProb;
	}

	public boolean hasResult() {
		return objCount > 0;
	}

	public boolean hasResult(int index) {
		if (index < 0)
			throw new IllegalArgumentException(
					"Index may not be nagative but is " + index);
		if (index > 0 && inner == null)
			throw new IllegalArgumentException(
					"Tried to access index " + index
							+ " on selector of depth " + getDepth());
		if (index == 0 || inner == null)
			return hasResult();
		else
			return inner.hasResult(index - 1);
	}

	/**
	 * Counts active-or-not inner levels that hold a pick, stopping at the first empty level.
	 */
	public int getResultCount() {
		if (!hasResult())
			return 0;
		if (inner == null)
			return 1;
		else
			return 1 + inner.getResultCount();
	}

	public T getResult() {
		return selected;
	}

	public T getResult(T fallback) {
		if (hasResult())
			return selected;
		return fallback;
	}

	public T getResult(int index, T fallback) {
		if (hasResult(index))
			return getResult(index);
		return fallback;
	}

	public T getResult(int index) {
		if (index < 0)
			throw new IllegalArgumentException(
					"Index may not be nagative but is " + index);
		if (index > 0 && inner == null)
			throw new IllegalArgumentException(
					"Tried to access index " + index
							+ " on selector of depth " + getDepth());
		if (index == 0 || inner == null)
			return getResult();
		else
			return inner.getResult(index - 1);
	}

	@Override
	public String toString() {
		return "Probability selector selected "
				+ (hasResult() ? getResult().toString() : "NOTHING")
				+ " out of "
				+ objCount
				+ " objects. Probability sum is " + probSum;
	}
}
