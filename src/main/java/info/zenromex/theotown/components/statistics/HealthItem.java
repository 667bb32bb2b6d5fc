/*
 * Turns the coverage calculator's value at index 2 into a whole percentage; for example, 0.125
 * becomes 12.5, which Math.round rounds up to 13.
 */
package info.zenromex.theotown.components.statistics;

import io.fenvatix.stapel2d.drawing.Color;
import io.fenvatix.stapel2d.drawing.Colors;

public class HealthItem extends AbstractPopulationItem {

	@Override
	public String getTag() {
		return "health";
	}

	@Override
	public int evaluate() {
		return Math.round(100f * management.getCoverageCalculator().getCoverage(2));
	}

	@Override
	public int getNameId() {
		return 1556;
	}

	@Override
	public Color getColor() {
		return Colors.RED;
	}

}
