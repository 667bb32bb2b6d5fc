/*
 * Reports level-three shopping places through getShoppingPlaces(2, 0); the level-one and level-two
 * items use 0 and 1 as the first argument instead.
 */
package info.zenromex.theotown.components.statistics;

import info.zenromex.theotown.stages.cityinfo.RCICityInfo;

import io.fenvatix.stapel2d.drawing.Color;

public class CommercialLvl3Item extends AbstractPopulationItem {

	@Override
	public String getTag() {
		return "com3";
	}

	@Override
	public int evaluate() {
		return management.getBuildingSurvey().getShoppingPlaces(2, 0);
	}

	@Override
	public int getNameId() {
		return 755;
	}

	@Override
	public Color getColor() {
		return RCICityInfo.COLOR_COM3;
	}
	
}
