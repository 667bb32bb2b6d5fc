/*
 * Shades road tiles by how free their traffic is: alpha is 1 on tiles with a road and 0 elsewhere,
 * and intensity reflects the busiest road on the tile. Buildings are never skipped or highlighted.
 */
package info.zenromex.theotown.tools.marker;

import info.zenromex.theotown.map.Tile;
import info.zenromex.theotown.map.objects.Road;
import info.zenromex.theotown.resources.Resources;

import io.fenvatix.stapel2d.drawing.Color;
import io.fenvatix.stapel2d.drawing.Colors;

public class TrafficMarker implements BuildToolMarker {
	@Override
	public Color getColor() {
		return Colors.GREEN;
	}

	@Override
	public boolean useOverlay(Tile t, int x, int y) {
		return true;
	}

	@Override
	public float overlayAlpha(Tile t, int x, int y) {
		return t.hasRoad() ? 1 : 0;
	}

	@Override
	public float overlayTempAlpha(Tile t, int x, int y) {
		return overlayAlpha(t, x, y);
	}

	@Override
	public float getIntensity(Tile t, int x, int y) {
		float amount = 1;
		// Scans road indices -2 through 16 and keeps the smallest 1 - trafficAmount, starting from
		// 1. Roads with amounts 0.2 and 0.7 give 0.3, and a tile with no road gives 1.
		for (int i = -2; i <= 16; i++) {
			Road r = t.getRoad(i);
			if (r != null)
				amount = Math.min(1 - r.trafficAmount, amount);
		}
		
		return amount;
	}

	@Override
	public float getTempIntensity(Tile t, int x, int y) {
		return getIntensity(t, x, y);
	}

	@Override
	public boolean ignoreBuilding(Tile t, int x, int y) {
		return false;
	}

	@Override
	public boolean markBuilding(Tile t, int x, int y) {
		return false;
	}

	@Override
	public float getBuildingIntensity(Tile t, int x, int y) {
		return 0;
	}

	@Override
	public int getIcon() {
		return Resources.ICON_BUS_TRANSPORT;
	}

	@Override
	public String getTag() {
		return "TrafficMarker";
	}
}
