/*
 * Reports the city's estate from the budget as an int.
 */
package info.zenromex.theotown.components.statistics;

import info.zenromex.theotown.util.Functions;

import io.fenvatix.stapel2d.drawing.Color;
import io.fenvatix.stapel2d.drawing.Colors;

public class MoneyItem extends AbstractBudgetItem {
	
	@Override
	public String getTag() {
		return "money";
	}

	@Override
	public int evaluate() {
		// The estate is held as a long, so it passes through Functions.castToIntClamped before
		// evaluate can return it.
		long estate = budget.getEstate();
		return Functions.castToIntClamped(estate);
	}

	@Override
	public int getNameId() {
		return 859;
	}

	@Override
	public Color getColor() {
		return Colors.MARINE_BLUE;
	}
	
}
