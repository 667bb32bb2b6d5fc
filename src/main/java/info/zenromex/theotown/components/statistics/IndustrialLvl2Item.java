/*
 * Reports level-two producers through getProducers(1, 0), the middle of three industrial items
 * that differ only in the first argument, 0, 1 or 2.
 */
package info.zenromex.theotown.components.statistics;

import info.zenromex.theotown.stages.cityinfo.RCICityInfo;

import io.fenvatix.stapel2d.drawing.Color;

public class IndustrialLvl2Item extends AbstractPopulationItem {

	@Override
	public String getTag() {
		return "ind2";
	}

	@Override
	public int evaluate() {
		return management.getBuildingSurvey().getProducers(1, 0);
	}

	@Override
	public int getNameId() {
		return 1131;
	}

	@Override
	public Color getColor() {
		return RCICityInfo.COLOR_IND2;
	}
	
}
