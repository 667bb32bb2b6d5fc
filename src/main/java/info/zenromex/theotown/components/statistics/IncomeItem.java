/*
 * Reports the budget's monthly income as an int, passing it through Functions.castToIntClamped
 * because evaluate has to return an int.
 */
package info.zenromex.theotown.components.statistics;

import info.zenromex.theotown.util.Functions;

import io.fenvatix.stapel2d.drawing.Color;
import io.fenvatix.stapel2d.drawing.Colors;

public class IncomeItem extends AbstractBudgetItem {

	@Override
	public String getTag() {
		return "income";
	}

	@Override
	public int evaluate() {
		return Functions.castToIntClamped(budget.getMonthlyIncome());
	}

	@Override
	public int getNameId() {
		return 407;
	}

	@Override
	public Color getColor() {
		return Colors.MARINE_BLUE;
	}

}
