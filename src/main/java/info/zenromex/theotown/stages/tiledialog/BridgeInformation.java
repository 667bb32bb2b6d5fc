/*
 * Treats a tile as a bridge when it carries a road on any layer from 16 down to 1, or a layer-0
 * road with nonzero dLevel. setContext recomputes the road and flag each time, and canHandle only
 * reports the flag.
 */
package info.zenromex.theotown.stages.tiledialog;

import info.zenromex.theotown.map.City;
import info.zenromex.theotown.map.Tile;
import info.zenromex.theotown.map.objects.Road;
import info.zenromex.theotown.ui.Dialog;

import io.fenvatix.stapel2d.gamestack.Stage;
import io.fenvatix.stapel2d.gamestack.Stapel2DGameContext;
import io.fenvatix.stapel2d.util.Setter;

public class BridgeInformation extends TileInformationProvider {
	private Road road;
	private boolean isBridge;

	@Override
	public void setContext(City city, Tile tile, int x, int y) {
		super.setContext(city, tile, x, y);
		road = null;

		// Topmost road layer first; a ground-level road on layer 0 is no bridge
		for (int i = 16; i >= 0 && road == null; i--) {
			road = tile.getRoad(i);
			if (road != null && i == 0 && road.dLevel == 0) {
				road = null;
			}
		}

		// False both for a tile with no road and for one with only a flat layer-0 road.
		isBridge = road != null;
	}

	@Override
	public boolean canHandle() {
		return isBridge;
	}

	@Override
	public boolean isMutualExclusive() {
		return false;
	}

	@Override
	public void finish(Dialog dialog, Stapel2DGameContext context,
			Setter<Stage> stageVisitor) {
		super.finish(dialog, context, stageVisitor);
	}
}
