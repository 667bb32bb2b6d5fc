/*
 * Supplies tool-based action buttons to the tile dialog. It accepts any tile that has a building,
 * but returns actions only for a working building. A working building with the rocket launcher
 * draft gets a rocket launch action; fire brigade, police, medic and SWAT buildings get their
 * matching alert tool.
 */
package info.zenromex.theotown.stages.tiledialog;

import info.zenromex.theotown.map.City;
import info.zenromex.theotown.map.Tile;
import info.zenromex.theotown.map.objects.Building;
import info.zenromex.theotown.resources.Resources;
import info.zenromex.theotown.tools.FireBrigadeAlertTool;
import info.zenromex.theotown.tools.MedicAlertTool;
import info.zenromex.theotown.tools.PoliceAlertTool;
import info.zenromex.theotown.tools.RocketAimTool;
import info.zenromex.theotown.tools.SWATAlertTool;

public class ToolActionProvider extends TileInformationProvider {
	
	/**
	 * Cached from the tile in setContext and read by canHandle and getActions.
	 */
	private Building building;

	@Override
	public void setContext(City city, Tile tile, int x, int y) {
		super.setContext(city, tile, x, y);
		this.building = tile.building;
	}

	@Override
	public boolean isMutualExclusive() {
		return false;
	}

	@Override
	public boolean canHandle() {
		// True for any building, so the provider joins the list even when getActions will return
		// null.
		return building != null;
	}
	
	@Override
	public Action[] getActions() {
		// The draft id is checked before the type switch, so that launcher gets the rocket action
		// whatever its building type.
		if (building != null && building.isWorking()) {
			if (building.getDraft().id.equals("$mltry_rocketlauncher00"))
			{
				RocketAimTool rocketAimTool = new RocketAimTool();
				// The building is registered as a launcher on the aim tool before the tool is
				// wrapped in the action.
				rocketAimTool.addLauncher(building);
				return new Action[] { new ToolAction(Resources.ICON_RED_BUTTON, "launch_rocket", rocketAimTool, city) };
			} 
			switch (building.getBuildingType()) {
			case FIRE_BRIGADE:
				return new Action[] {new ToolAction(Resources.ICON_CALL_FIREDEPARTMENT, FireBrigadeAlertTool.getId(), new FireBrigadeAlertTool(), city)};
			case POLICE:
				return new Action[] {new ToolAction(Resources.ICON_CALL_POLICE, PoliceAlertTool.getId(), new PoliceAlertTool(), city)};
			case MEDIC:
				return new Action[] {new ToolAction(Resources.ICON_CALL_MEDIC, MedicAlertTool.getId(), new MedicAlertTool(), city)};
			case SWAT:
				return new Action[] {new ToolAction(Resources.FRAME_LOCATE_SWAT_ALERT, SWATAlertTool.getId(), new SWATAlertTool(), city)};
			// Other building types add no action buttons.
			default:
				return null;
			}
		}
		return null;
	}

}
