/*
 * Reports the inhabitants at level index 1 through people.getPeople(1); the sibling items use
 * indices 0 and 2, and InhabitantsAllItem the total.
 */
package info.zenromex.theotown.components.statistics;

import info.zenromex.theotown.stages.cityinfo.RCICityInfo;

import io.fenvatix.stapel2d.drawing.Color;

public class InhabitantsLvl2Item extends AbstractPopulationItem {

	@Override
	public String getTag() {
		return "inhabitants2";
	}

	@Override
	public int evaluate() {
		return people.getPeople(1);
	}

	@Override
	public int getNameId() {
		return 445;
	}

	@Override
	public Color getColor() {
		return RCICityInfo.COLOR_RES2;
	}
	
}
