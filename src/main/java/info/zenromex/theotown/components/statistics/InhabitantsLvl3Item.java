/*
 * Reports the inhabitants at level index 2 through people.getPeople(2); the level-one and
 * level-two items use indices 0 and 1.
 */
package info.zenromex.theotown.components.statistics;

import info.zenromex.theotown.stages.cityinfo.RCICityInfo;

import io.fenvatix.stapel2d.drawing.Color;

public class InhabitantsLvl3Item extends AbstractPopulationItem {

	@Override
	public String getTag() {
		return "inhabitants3";
	}

	@Override
	public int evaluate() {
		return people.getPeople(2);
	}

	@Override
	public int getNameId() {
		return 448;
	}

	@Override
	public Color getColor() {
		return RCICityInfo.COLOR_RES3;
	}
	
}
