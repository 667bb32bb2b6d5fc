package info.zenromex.theotown.map.components;

import info.zenromex.theotown.util.Saveable;

/**
 * A saveable condition that can be evaluated.
 */

public interface AbstractCondition extends Saveable {

	/**
	 * Returns whether the condition currently holds, judged on the implementation's own state.
	 */
	public boolean evaluate();
}
