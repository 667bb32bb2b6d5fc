/*
 * Turns the coverage calculator's value at index 0 into a whole percentage; for example, a
 * coverage of 0.5 becomes 50 and stays 50 after rounding.
 */
package info.zenromex.theotown.components.statistics;

import io.fenvatix.stapel2d.drawing.Color;
import io.fenvatix.stapel2d.drawing.Colors;

public class EducationLowItem extends AbstractPopulationItem {

	@Override
	public String getTag() {
		return "education low";
	}

	@Override
	public int evaluate() {
		return Math.round(100f * management.getCoverageCalculator().getCoverage(0));
	}

	@Override
	public int getNameId() {
		return 995;
	}

	@Override
	public Color getColor() {
		return Colors.GREEN;
	}

}
