/*
 * Reports level-three producers through getProducers(2, 0); the level-one and level-two items use
 * 0 and 1 as the first argument instead.
 */
package info.zenromex.theotown.components.statistics;

import info.zenromex.theotown.stages.cityinfo.RCICityInfo;

import io.fenvatix.stapel2d.drawing.Color;

public class IndustrialLvl3Item extends AbstractPopulationItem {
	
	@Override
	public String getTag() {
		return "ind3";
	}

	@Override
	public int evaluate() {
		return management.getBuildingSurvey().getProducers(2, 0);
	}

	@Override
	public int getNameId() {
		return 1130;
	}

	@Override
	public Color getColor() {
		return RCICityInfo.COLOR_IND3;
	}
	
}
