/*
 * Base for tile information providers about buildings: setContext caches the tile's building and
 * its draft, leaving both null when the tile has no building.
 */
package info.zenromex.theotown.stages.tiledialog;

import info.zenromex.theotown.draft.BuildingDraft;
import info.zenromex.theotown.map.City;
import info.zenromex.theotown.map.Tile;
import info.zenromex.theotown.map.objects.Building;

public abstract class AbstractBuildingInformation extends TileInformationProvider {
	protected Building building;
	protected BuildingDraft draft;

	@Override
	public void setContext(City city, Tile tile, int x, int y) {
		super.setContext(city, tile, x, y);
		this.building = tile.building;
		this.draft = building != null ? building.getDraft() : null;
	}
}
