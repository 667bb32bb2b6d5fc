/*
 * Reports level-one shopping places from the management building survey by calling
 * getShoppingPlaces(0, 0); the level-two and level-three items pass 1 and 2 as the first argument.
 */
package info.zenromex.theotown.components.statistics;

import info.zenromex.theotown.stages.cityinfo.RCICityInfo;

import io.fenvatix.stapel2d.drawing.Color;

public class CommercialLvl1Item extends AbstractPopulationItem {

	@Override
	public String getTag() {
		return "com1";
	}

	@Override
	public int evaluate() {
		return management.getBuildingSurvey().getShoppingPlaces(0, 0);
	}

	@Override
	public int getNameId() {
		return 764;
	}

	@Override
	public Color getColor() {
		return RCICityInfo.COLOR_COM1;
	}
	
}
