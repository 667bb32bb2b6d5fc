/*
 * Turns the coverage calculator's value at index 1 into a whole percentage; for example, a
 * coverage of 0.456 becomes 45.6 and rounds to 46.
 */
package info.zenromex.theotown.components.statistics;

import io.fenvatix.stapel2d.drawing.Color;
import io.fenvatix.stapel2d.drawing.Colors;

public class EducationHighItem extends AbstractPopulationItem {

	@Override
	public String getTag() {
		return "education high";
	}

	@Override
	public int evaluate() {
		return Math.round(100f * management.getCoverageCalculator().getCoverage(1));
	}

	@Override
	public int getNameId() {
		return 1374;
	}

	@Override
	public Color getColor() {
		return Colors.BLUE;
	}

}
