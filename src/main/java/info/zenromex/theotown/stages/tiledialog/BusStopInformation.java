package info.zenromex.theotown.stages.tiledialog;

import info.zenromex.theotown.map.City;
import info.zenromex.theotown.map.Tile;
import info.zenromex.theotown.map.objects.BusStop;
import info.zenromex.theotown.map.objects.Road;
import info.zenromex.theotown.resources.Resources;
import info.zenromex.theotown.util.DraftLocalizer;
import info.zenromex.theotown.util.StringFormatter;

/**
 * A bus stop on one of the tile's roads: its kind, how full it is on average and how many people
 * wait right now.
 */
public class BusStopInformation extends TileInformationProvider {
	private BusStop busStop;

	@Override
	public void setContext(City city, Tile tile, int x, int y) {
		super.setContext(city, tile, x, y);
		busStop = null;
		for (int i = Tile.MAX_ROAD_LEVEL; i >= Tile.MIN_ROAD_LEVEL && busStop == null; i--) {
			Road road = tile.getRoad(i);
			if (road != null)
				busStop = road.getBusStop();
		}
	}

	@Override
	public boolean canHandle() {
		return busStop != null;
	}

	@Override
	public boolean isMutualExclusive() {
		return false;
	}

	@Override
	public int getIcon() {
		return Resources.ICON_BUS_STOP;
	}

	@Override
	public String getTitle() {
		return translator.translate(732);
	}

	@Override
	public String getText() {
		// The smoothed usage of 0.42 is shown as 42, like the water usage.
		return new DraftLocalizer(city).getTitle(busStop.getDraft()) + "\n"
				+ StringFormatter.format(translator.translate(1167), 100 * busStop.getOverallUsage(), busStop.getWaiting()) + "\n";
	}
}
