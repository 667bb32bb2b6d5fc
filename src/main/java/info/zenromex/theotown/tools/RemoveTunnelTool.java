/*
 * Removes roads at one level, fixed at construction, across a dragged rectangle through the road
 * builder. Each removed tile gets its own animation and sound, and no budget call is made.
 * Drawing, animation handling and the 15-tile size limit come from RemoveTool.
 */
package info.zenromex.theotown.tools;

import info.zenromex.theotown.components.soundsource.TileSoundSource;
import info.zenromex.theotown.map.Tile;
import info.zenromex.theotown.map.modifier.RoadBuilder;
import info.zenromex.theotown.map.objects.Road;
import info.zenromex.theotown.resources.Resources;
import info.zenromex.theotown.resources.Settings;
import info.zenromex.theotown.resources.SoundType;
import info.zenromex.theotown.tools.marker.TrafficMarker;

public class RemoveTunnelTool extends RemoveTool {

	private int level;

	public RemoveTunnelTool(int level) {
		this.level = level;

		// The settings flag is read only once, when the tool is constructed.
		if (Settings.showTrafficMarkerInRoadTool) {
			setMarker(new TrafficMarker() {

				@Override
				public float overlayAlpha(Tile tile, int x, int y) {
					// Fully highlights tiles with a road at this tool's level and leaves the
					// others clear.
					return tile.getRoad(level) != null ? 1 : 0;
				}
			});
		}
		drawUndergroundRoad = true;
	}

	@Override
	protected void build(int sx, int sy, int tx, int ty) {
		RoadBuilder roadBuilder = modifier.getRoadBuilder();
		// Walks from the minimum corner across |ty - sy| + 1 rows and |tx - sx| + 1 columns.
		for (int iy = 0; iy <= Math.abs(ty - sy); iy++)
			for (int ix = 0; ix <= Math.abs(tx - sx); ix++) {
				final int x = Math.min(sx, tx) + ix;
				final int y = Math.min(sy, ty) + iy;

				Tile tile = city.getTile(x, y);
				Road road = tile.getRoad(level);
				if (road != null) {
					// Tiles without a road at this level are skipped.
					roadBuilder.remove(x, y, tile, level);
					addDestructionAnimation(x, y);
					soundManager.playOnce(Resources.SOUND_DESTROY, SoundType.GAME, new TileSoundSource(city, x, y));
				}
			}
	}

}
