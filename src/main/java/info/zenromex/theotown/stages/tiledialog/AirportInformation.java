/*
 * Adds airport city statistics to a tile dialog when the tile holds an airport building, without
 * excluding other providers. For the single tower draft "$ap_tower00", finishImmediately also
 * returns a task; every other airport draft gets null. When run, that task builds a city info
 * stage preset to airport info and passes it to the stage setter.
 */
package info.zenromex.theotown.stages.tiledialog;

import info.zenromex.theotown.draft.BuildingType;
import info.zenromex.theotown.stages.CityInfoStage;
import info.zenromex.theotown.stages.cityinfo.AirportCityInfo;
import info.zenromex.theotown.stages.cityinfo.CityInfo;

import io.fenvatix.stapel2d.gamestack.Stage;
import io.fenvatix.stapel2d.gamestack.Stapel2DGameContext;
import io.fenvatix.stapel2d.util.Setter;

public class AirportInformation extends AbstractBuildingInformation {

	@Override
	public boolean isMutualExclusive() {
		return false;
	}

	@Override
	public boolean canHandle() {
		return building != null && building.getDraft().buildingType == BuildingType.AIRPORT;
	}

	@Override
	public CityInfo[] getCityInfos() {
		return new CityInfo[] { new AirportCityInfo() };
	}

	@Override
	public Runnable finishImmediately(final Stapel2DGameContext context, final Setter<Stage> stageVisitor) {
		if (draft.id.equals("$ap_tower00")) {
			return new Runnable() {
				@Override
				public void run() {
					// The stage is created only when the task runs, using the context and setter
					// captured by finishImmediately.
					CityInfoStage stage = new CityInfoStage(city, context);
					stage.setOwnBackgroundCity(city);
					stage.selectCityInfo(new AirportCityInfo());
					stageVisitor.set(stage);
				}
			};
		} else
			return null;
	}
}
