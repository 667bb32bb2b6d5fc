/*
 * Base type for one requirement check, its display text and its sandbox behaviour. The context is
 * an arbitrary object that the caller sets before checking.
 */
package info.zenromex.theotown.draft.requirement;

import info.zenromex.theotown.map.City;

import io.fenvatix.stapel2d.gamestack.Translator;

public abstract class SingleRequirement {
	/**
	 * Read only by ConditionRequirement and UpgradeRequirement; it is null until setContext is
	 * called.
	 */
	protected Object context;
	
	public abstract boolean isFulfilled(City city);
	
	public void setContext(Object context) {
		this.context = context;
	}
	
	public abstract boolean autoFulfilledInSandboxMode();
	
	public abstract String localize(Translator translator, City city);
	
	public boolean isImportant() {
		return false;
	}
}
