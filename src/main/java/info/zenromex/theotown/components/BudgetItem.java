/*
 * Base for a single budget line, which reports an amount and a name and may expose a value the
 * player can step up or down. The default is a fixed item, and subclasses that return true from
 * isModifyable supply the value, its bounds and the step.
 */
package info.zenromex.theotown.components;

public abstract class BudgetItem {
	private DefaultBudget budget;
	
	public BudgetItem(DefaultBudget budget) {
		this.budget = budget;
	}
	
	public DefaultBudget getBudget() {
		return budget;
	}
	
	public abstract long getAmount();
	
	public abstract int getNameId();
	
	public abstract String getNameRaw();
	
	public boolean isModifyable() {
		return false;
	}
	
	/**
	 * The four modifiable accessors throw unless a subclass overrides them.
	 */
	public int getModifyable() {
		throw new UnsupportedOperationException();
	}
	
	public void setModifyable(int value) {
		throw new UnsupportedOperationException();
	}
	
	public int getMinModifyableValue() {
		throw new UnsupportedOperationException();
	}
	
	public int getMaxModifyableValue() {
		throw new UnsupportedOperationException();
	}
	
	public int getModifyStep() {
		return 1;
	}
	
	public void incrementModifyable() {
		int step = getModifyStep();
		// Clamped at the bounds: at 9 with step 2 and max 10 the new value is 10.
		setModifyable(Math.min(getModifyable()+step,
				getMaxModifyableValue()));
	}
	
	public void decrementModifyable() {
		int step = getModifyStep();
		setModifyable(Math.max(getModifyable()-step,
				getMinModifyableValue()));
	}

	public int getExtra() {
		return 0;
	}
	
	public boolean isVisible() {
		return true;
	}
}
