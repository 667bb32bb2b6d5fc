/*
 * Extends the default tile color with a highlight for the active build-tool marker, leaving the
 * default color unchanged when no marker is set. A building the marker marks turns white. Zoned or
 * built tiles under the overlay take the full overlay color, and other overlaid tiles average the
 * overlay with their default color.
 */
package info.zenromex.theotown.map.miniatureview;

import info.zenromex.theotown.map.Tile;
import info.zenromex.theotown.map.objects.Building;
import info.zenromex.theotown.tools.marker.BuildToolMarker;

import io.fenvatix.stapel2d.drawing.Color;
import io.fenvatix.stapel2d.drawing.Colors;

public class MarkerMiniatureViewColoring extends DefaultMiniatureViewColoring {

	private BuildToolMarker marker;
	
	public BuildToolMarker getMarker() {
		return marker;
	}

	public void setMarker(BuildToolMarker marker) {
		this.marker = marker;
	}

	@Override
	public void getMiniatureColor(int[] colors, Tile tile, int tileX, int tileY, int rotate) {
		super.getMiniatureColor(colors, tile, tileX, tileY, rotate);
		
		// Read once into a local so every check in this call uses the same marker.
		BuildToolMarker marker = this.marker;
		if(marker != null) {
			int r, g, b;
			r = colors[MiniatureViewColoring.COMPONENT_RED];
			g = colors[MiniatureViewColoring.COMPONENT_GREEN];
			b = colors[MiniatureViewColoring.COMPONENT_BLUE];
			
			Building building = tile.building;
			
			if(building != null && marker.markBuilding(tile, tileX, tileY)) {
				r = g = b = 0xff;
			} else if((tile.zone != null || building != null) && (building == null || !marker.ignoreBuilding(tile, tileX, tileY)) && marker.useOverlay(tile, tileX, tileY)) {
				float intensity = marker.overlayAlpha(tile, tileX, tileY);
				float I = Math.min(1f, marker.getIntensity(tile, tileX, tileY));
				Color markColor = marker.getColor();
				Color bgColor = Colors.RED;
				// K1 weights the marker color and K2 the red background: I = 0.25 gives K1 0.5 and
				// K2 1, I = 0.5 gives both 1, and I = 1 gives K1 1 and K2 0, so low intensity
				// leans red and full intensity shows only the marker color.
				float K1 = Math.min(1f, 2f * I);
				float K2 = Math.min(1f, 2f - 2f * I);
				// The alpha mixes the result toward white: alpha 0 gives 255 in every channel and
				// alpha 1 gives the unmixed sum, which can exceed 255.
				r = Math.round(intensity * (K1 * markColor.getRed() + K2 * bgColor.getRed()) + (1f - intensity) * 255f);
				g = Math.round(intensity * (K1 * markColor.getGreen() + K2 * bgColor.getGreen()) + (1f - intensity) * 255f);
				b = Math.round(intensity * (K1 * markColor.getBlue() + K2 * bgColor.getBlue()) + (1f - intensity) * 255f);
			} else if(marker.useOverlay(tile, tileX, tileY)) {
				float intensity = marker.overlayAlpha(tile, tileX, tileY);
				float I = Math.min(1f, marker.getIntensity(tile, tileX, tileY));
				Color markColor = marker.getColor();
				Color bgColor = Colors.RED;
				float K1 = Math.min(1f, 2f * I);
				float K2 = Math.min(1f, 2f - 2f * I);
				// Averaging with the default color keeps the map beneath visible, e.g. default 100
				// and overlay 200 give 150.
				r = (r + Math.round(intensity * (K1 * markColor.getRed() + K2 * bgColor.getRed()) + (1f - intensity) * 255f)) / 2;
				g = (g + Math.round(intensity * (K1 * markColor.getGreen() + K2 * bgColor.getGreen()) + (1f - intensity) * 255f)) / 2;
				b = (b + Math.round(intensity * (K1 * markColor.getBlue() + K2 * bgColor.getBlue()) + (1f - intensity) * 255f)) / 2;
			}
			
			// These values are clamped to 255 so a mix above 255 cannot carry into the next byte
			// when packed.
			colors[MiniatureViewColoring.COMPONENT_RED] = Math.min(255, r);
			colors[MiniatureViewColoring.COMPONENT_GREEN] = Math.min(255, g);
			colors[MiniatureViewColoring.COMPONENT_BLUE] = Math.min(255, b);
		}
	}

}
