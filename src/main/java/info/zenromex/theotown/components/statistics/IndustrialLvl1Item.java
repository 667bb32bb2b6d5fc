/*
 * Reports level-one producers from the management building survey by calling getProducers(0, 0);
 * the level-two and level-three items pass 1 and 2 as the first argument.
 */
package info.zenromex.theotown.components.statistics;

import info.zenromex.theotown.stages.cityinfo.RCICityInfo;

import io.fenvatix.stapel2d.drawing.Color;

public class IndustrialLvl1Item extends AbstractPopulationItem {

	@Override
	public String getTag() {
		return "ind1";
	}

	@Override
	public int evaluate() {
		return management.getBuildingSurvey().getProducers(0, 0);
	}

	@Override
	public int getNameId() {
		return 1125;
	}

	@Override
	public Color getColor() {
		return RCICityInfo.COLOR_IND1;
	}
	
}
