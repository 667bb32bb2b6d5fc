/*
 * Reports the inhabitants at level index 0 through people.getPeople(0); the level-two and
 * level-three items ask for indices 1 and 2.
 */
package info.zenromex.theotown.components.statistics;

import info.zenromex.theotown.stages.cityinfo.RCICityInfo;

import io.fenvatix.stapel2d.drawing.Color;

public class InhabitantsLvl1Item extends AbstractPopulationItem {

	@Override
	public String getTag() {
		return "inhabitants1";
	}

	@Override
	public int evaluate() {
		return people.getPeople(0);
	}

	@Override
	public int getNameId() {
		return 446;
	}

	@Override
	public Color getColor() {
		return RCICityInfo.COLOR_RES1;
	}
	
}
