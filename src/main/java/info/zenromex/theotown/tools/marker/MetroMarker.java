/*
 * Shows in blue the tiles that carry a road at index -2, with full intensity where that road's
 * draft has a metro meta tag. Buildings whose draft has that tag are highlighted and destroyed
 * buildings are skipped. The overlay applies only to tiles with a road at -2, and its alpha there
 * is always 1.
 */
package info.zenromex.theotown.tools.marker;

import info.zenromex.theotown.draft.BuildingType;
import info.zenromex.theotown.draft.CategoryDraft;
import info.zenromex.theotown.map.Tile;
import info.zenromex.theotown.map.objects.Building;
import info.zenromex.theotown.map.objects.Road;
import info.zenromex.theotown.resources.Drafts;

import io.fenvatix.stapel2d.drawing.Color;
import io.fenvatix.stapel2d.drawing.Colors;

public class MetroMarker implements BuildToolMarker {

	@Override
	public Color getColor() {
		return Colors.BLUE;
	}

	@Override
	public boolean useOverlay(Tile t, int x, int y) {
		// Index -2 is the road layer checked here and in getIntensity; tiles without a road there
		// get no overlay at all.
		return t.getRoad(-2) != null;
	}

	@Override
	public float overlayTempAlpha(Tile t, int x, int y) {
		return overlayAlpha(t, x, y);
	}

	@Override
	public float overlayAlpha(Tile t, int x, int y) {
		return 1;
	}

	@Override
	public float getIntensity(Tile t, int x, int y) {
		Road metro = t.getRoad(-2);
		return metro != null && metro.draft.getMetaTag("metro") != null ? 1 : 0;
	}

	@Override
	public float getTempIntensity(Tile t, int x, int y) {
		return getIntensity(t, x, y);
	}

	@Override
	public boolean ignoreBuilding(Tile t, int x, int y) {
		Building building = t.building;
		return building != null && building.getDraft().buildingType == BuildingType.DESTROYED;
	}

	@Override
	public boolean markBuilding(Tile t, int x, int y) {
		Building building = t.building;
		return building != null && building.getDraft().getMetaTag("metro") != null;
	}

	@Override
	public float getBuildingIntensity(Tile t, int x, int y) {
		// The intensity is constant, so whether a building shows is decided by markBuilding alone.
		return 1;
	}

	@Override
	public int getIcon() {
		// The icon is the first frame of the $cat_train00 category draft, looked up on each call.
		return Drafts.get("$cat_train00", CategoryDraft.class).frames[0];
	}

	@Override
	public String getTag() {
		return "MetroMarker";
	}

}
