/*
 * Reports level-two residential space through getResidentialSpace(1, 0), the middle of three
 * residential items that differ only in the first argument, 0, 1 or 2.
 */
package info.zenromex.theotown.components.statistics;

import info.zenromex.theotown.stages.cityinfo.RCICityInfo;

import io.fenvatix.stapel2d.drawing.Color;

public class ResidentialLvl2Item extends AbstractPopulationItem {

	@Override
	public String getTag() {
		return "res2";
	}

	@Override
	public int evaluate() {
		return management.getBuildingSurvey().getResidentialSpace(1, 0);
	}

	@Override
	public int getNameId() {
		return 136;
	}

	@Override
	public Color getColor() {
		return RCICityInfo.COLOR_RES2;
	}
	
}
