/*
 * Clears zones in a dragged rectangle. Each unlocked building on a zoned tile is removed with an
 * animation over its footprint and a sound, with no budget call. The zone mark is then cleared
 * wherever the tile no longer holds a building.
 */
package info.zenromex.theotown.tools;

import info.zenromex.theotown.components.soundsource.BuildingSoundSource;
import info.zenromex.theotown.map.Tile;
import info.zenromex.theotown.map.objects.Building;
import info.zenromex.theotown.resources.Resources;
import info.zenromex.theotown.resources.SoundType;

public class RemoveZoneTool extends RemoveTool {

	@Override
	protected void build(int sx, int sy, int tx, int ty) {
		for (int iy = 0; iy <= Math.abs(ty - sy); iy++)
			for (int ix = 0; ix <= Math.abs(tx - sx); ix++) {
				final int x = Math.min(sx, tx) + ix;
				final int y = Math.min(sy, ty) + iy;

				Tile tile = city.getTile(x, y);
				if (tile.zone != null) {
					Building building = tile.building;
					// Locked buildings are left alone.
					if (building != null && !building.isLocked()) {
						modifier.remove(building);
						addDestructionAnimation(building.getX(), building.getY(), building.getWidth(),
								building.getHeight());
						soundManager.playOnce(Resources.SOUND_DESTROY, SoundType.GAME, new BuildingSoundSource(city,
								building));
					}
					// tile.building is read again after the removal. A locked building that stays
					// therefore keeps its zone.
					if (tile.building == null)
						modifier.markZone(null, x, y);
				}
			}
	}

	@Override
	protected boolean isValid(int x, int y) {
		return true;
	}

	@Override
	protected boolean isValid(int sx, int sy, int tx, int ty) {
		// Uses the same 15-tile limit on the longer side as RemoveTool.
		return Math.max(Math.abs(tx - sx), Math.abs(ty - sy)) + 1 <= 15;
	}

	@Override
	public int getIcon() {
		return Resources.ICON_REMOVE;
	}

	@Override
	public String getName() {
		return city.getTranslator().translate(1002);
	}
}
