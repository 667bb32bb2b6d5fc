/*
 * Describes the rail on a tile. setContext picks the rail on level 1 if there is one, else level
 * 0, and the getters read that rail's draft for the title and the monthly upkeep.
 */
package info.zenromex.theotown.stages.tiledialog;

import info.zenromex.theotown.map.City;
import info.zenromex.theotown.map.Tile;
import info.zenromex.theotown.map.objects.Rail;
import info.zenromex.theotown.util.DraftLocalizer;
import info.zenromex.theotown.util.Localizer;
import info.zenromex.theotown.util.StringFormatter;

/**
 * The rail of a tile, the upper of the two rail levels first: its kind and monthly upkeep.
 */
public class RailwayInformation extends TileInformationProvider {
	private Rail rail;

	@Override
	public void setContext(City city, Tile tile, int x, int y) {
		super.setContext(city, tile, x, y);
		rail = tile.getRail(1) != null ? tile.getRail(1) : tile.getRail(0);
	}

	@Override
	public boolean canHandle() {
		// rail is null when neither level has one. getTitle and getText dereference it, so they
		// depend on canHandle being true.
		return rail != null;
	}

	@Override
	public boolean isMutualExclusive() {
		return false;
	}

	@Override
	public String getTitle() {
		return new DraftLocalizer(city).getTitle(rail.getDraft());
	}

	@Override
	public String getText() {
		int monthlyPrice = rail.getDraft().monthlyPrice;
		// No upkeep line is shown when the draft costs nothing per month or the game mode has
		// infinite money; an empty string is returned instead.
		if (monthlyPrice <= 0 || city.getGameMode().hasInfinityMoney())
			return "";
		return StringFormatter.format(translator.translate(224), Localizer.localizeMoney(monthlyPrice)) + "\n";
	}
}
