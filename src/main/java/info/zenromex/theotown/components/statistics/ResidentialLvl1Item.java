/*
 * Reports level-one residential space from the management building survey through
 * getResidentialSpace(0, 0); the level-two and level-three items pass 1 and 2 as the first
 * argument.
 */
package info.zenromex.theotown.components.statistics;

import info.zenromex.theotown.stages.cityinfo.RCICityInfo;

import io.fenvatix.stapel2d.drawing.Color;

public class ResidentialLvl1Item extends AbstractPopulationItem {

	@Override
	public String getTag() {
		return "res1";
	}

	@Override
	public int evaluate() {
		return management.getBuildingSurvey().getResidentialSpace(0, 0);
	}

	@Override
	public int getNameId() {
		return 138;
	}

	@Override
	public Color getColor() {
		return RCICityInfo.COLOR_RES1;
	}
	
}
