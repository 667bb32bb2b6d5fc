/*
 * Waiting screen for loading a city: it passes the worker, the callback and the keeper's progress
 * to the base stage under the load icon, and fills the inherited infos with the city's details.
 */
package info.zenromex.theotown.stages;

import info.zenromex.theotown.maploader.CityKeeper;
import info.zenromex.theotown.resources.Resources;
import info.zenromex.theotown.stages.cityinfo.GeneralCityInfo;

import io.fenvatix.stapel2d.gamestack.Stapel2DGameContext;

public class LoadWaitingStage extends WaitingStage {
	
	public LoadWaitingStage(Stapel2DGameContext context, Thread worker, Runnable finished, CityKeeper keeper) {
		super(context, Resources.ICON_LOAD, context.translate(517), worker, finished, keeper.getProgress());
		GeneralCityInfo.buildCityInfos(infos, context, keeper.getInfo());
	}
	
	@Override
	public String toString() {
		return "LoadWaitingStage";
	}

}
