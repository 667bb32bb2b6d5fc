/*
 * Reports the total inhabitant count from the People component bound in AbstractPopulationItem,
 * read fresh on each evaluate call.
 */
package info.zenromex.theotown.components.statistics;

import io.fenvatix.stapel2d.drawing.Color;
import io.fenvatix.stapel2d.drawing.Colors;

public class InhabitantsAllItem extends AbstractPopulationItem {
	
	@Override
	public String getTag() {
		return "inhabitants all";
	}

	@Override
	public int evaluate() {
		return people.getPeople();
	}

	@Override
	public int getNameId() {
		return 1187;
	}

	@Override
	public Color getColor() {
		return Colors.MARINE_BLUE;
	}
}
