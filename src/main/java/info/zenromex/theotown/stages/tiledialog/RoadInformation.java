package info.zenromex.theotown.stages.tiledialog;

import info.zenromex.theotown.map.City;
import info.zenromex.theotown.map.Tile;
import info.zenromex.theotown.map.modifier.CityModifier;
import info.zenromex.theotown.map.objects.Road;
import info.zenromex.theotown.resources.Resources;
import info.zenromex.theotown.util.DraftLocalizer;
import info.zenromex.theotown.util.StringFormatter;

import java.util.ArrayList;
import java.util.List;

/**
 * The topmost road on or above the ground: its kind, bridge style and traffic lights, with actions
 * to switch the lights and to cycle the bridge style.
 */
public class RoadInformation extends TileInformationProvider {
	private Road road;

	@Override
	public void setContext(City city, Tile tile, int x, int y) {
		super.setContext(city, tile, x, y);
		road = null;
		for (int i = Tile.MAX_ROAD_LEVEL; i >= 0 && road == null; i--)
			road = tile.getRoad(i);
	}

	@Override
	public boolean canHandle() {
		return road != null;
	}

	@Override
	public boolean isMutualExclusive() {
		return false;
	}

	@Override
	public int getIcon() {
		return Resources.ICON_ROAD;
	}

	@Override
	public String getTitle() {
		return translator.translate(44);
	}

	@Override
	public String getText() {
		String txt = new DraftLocalizer(city).getTitle(road.draft) + "\n";
		if (isBridge())
			txt += StringFormatter.format(translator.translate(6), road.bridgeType + 1) + "\n";
		if (road.mayHaveTrafficLights())
			txt += translator.translate(road.hasTrafficLights() ? 850 : 1625) + "\n";
		return txt;
	}

	@Override
	public Action[] getActions() {
		final Road road = this.road;
		final City city = this.city;
		List<Action> actions = new ArrayList<Action>();
		if (road.mayHaveTrafficLights()) {
			// The icon shows the state a click switches to.
			actions.add(new Action() {
				@Override
				public int getIcon() {
					return road.hasTrafficLights() ? Resources.ICON_TRAFFIC_LIGHTS_OFF : Resources.ICON_TRAFFIC_LIGHTS_ON;
				}

				@Override
				public String getText() {
					return translator.translate(road.hasTrafficLights() ? 1625 : 850);
				}

				@Override
				public void onClick() {
					road.setTrafficLights(!road.hasTrafficLights());
				}
			});
		}
		if (isBridge() && road.draft.countBridges() > 1) {
			actions.add(new Action() {
				@Override
				public int getIcon() {
					return Resources.ICON_ROAD_BRIDGE;
				}

				@Override
				public String getText() {
					return translator.translate(6);
				}

				@Override
				public void onClick() {
					// Restyles the whole connected bridge; the type wraps around.
					new CityModifier(city).setBridge(road, road.bridgeType + 1);
				}
			});
		}
		return actions.isEmpty() ? null : actions.toArray(new Action[0]);
	}

	/**
	 * Raised roads and ramps at ground level, as in BridgeInformation.
	 */
	private boolean isBridge() {
		return road.level > 0 || road.dLevel != 0;
	}
}
