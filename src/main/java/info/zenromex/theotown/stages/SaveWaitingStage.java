/*
 * A waiting stage shown while a worker saves a city, using the save icon, translated text 416 and
 * the keeper's progress, with the inherited info list filled from the keeper's general city info.
 */
package info.zenromex.theotown.stages;

import info.zenromex.theotown.maploader.CityKeeper;
import info.zenromex.theotown.resources.Resources;
import info.zenromex.theotown.stages.cityinfo.GeneralCityInfo;

import io.fenvatix.stapel2d.gamestack.Stapel2DGameContext;

public class SaveWaitingStage extends WaitingStage {

	public SaveWaitingStage(Stapel2DGameContext context, Thread worker, Runnable finished, CityKeeper keeper) {
		super(context, Resources.ICON_SAVE, context.translate(416), worker, finished, keeper.getProgress());
		
		GeneralCityInfo.buildCityInfos(infos, context, keeper.getInfo());
	}
	
	@Override
	public String toString() {
		return "SaveWaitingStage";
	}
}
