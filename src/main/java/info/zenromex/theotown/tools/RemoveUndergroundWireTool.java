/*
 * Removes underground wires (wire level -1) in a dragged rectangle, with an animation and a sound
 * per removed tile and no budget change. The wires are drawn on top of each tile so they can be
 * seen. The selection frames mark which tiles hold a wire, and trees are drawn faded.
 */
package info.zenromex.theotown.tools;

import info.zenromex.theotown.components.soundsource.TileSoundSource;
import info.zenromex.theotown.map.City;
import info.zenromex.theotown.map.Drawer;
import info.zenromex.theotown.map.Tile;
import info.zenromex.theotown.map.objects.Wire;
import info.zenromex.theotown.resources.Resources;
import info.zenromex.theotown.resources.SoundType;
import info.zenromex.theotown.tools.marker.PowerMarker;

public class RemoveUndergroundWireTool extends RemoveTool {

	@Override
	public void bind(City city) {
		super.bind(city);
		// The marker needs the city, so it is set only after super.bind has bound it.
		setMarker(new PowerMarker(city));
	}

	@Override
	public void drawOnTop(int x, int y, Tile t, Drawer d) {
		// The underground wire is drawn before the frame, so the frame appears above it.
		final Wire uw = t.getWire(-1);
		if (uw != null)
			uw.draw(d);

		switch (mode) {
		case 1: {
			if (x != selectedX || y != selectedY) {
				if (isValid(selectedX, selectedY, x, y)) {
					// Offset 1 marks a tile holding an underground wire, and offset 10 marks one
					// without.
					if (uw != null)
						drawTileOverlayFrame(d, t, Resources.FRAME_TOOLMARK + 16 + 1);
					else
						drawTileOverlayFrame(d, t, Resources.FRAME_TOOLMARK + 16 + 10);
				}
			} else
				drawTileOverlayFrame(d, t, Resources.FRAME_TOOLMARK + 16);
			break;
		}
		}

		drawAnimations(x, y, t, d);
	}

	@Override
	public void drawTree(int x, int y, Tile tile, Drawer d) {
		// Trees are faded more than in RemoveTool (transparency 50 instead of 80), then reset to
		// 255.
		d.engine.setTransparency(50);
		tile.tree.draw(d);
		d.engine.setTransparency(255);
	}

	@Override
	protected void build(int sx, int sy, int tx, int ty) {
		for (int iy = 0; iy <= Math.abs(ty - sy); iy++)
			for (int ix = 0; ix <= Math.abs(tx - sx); ix++) {
				final int x = Math.min(sx, tx) + ix;
				final int y = Math.min(sy, ty) + iy;

				Tile tile = city.getTile(x, y);
				// Only level -1 wires are considered; other wires and items on the tile stay.
				Wire uw = tile.getWire(-1);

				if (uw != null) {
					modifier.remove(uw, x, y);
					soundManager.playOnce(Resources.SOUND_DESTROY, SoundType.GAME, new TileSoundSource(city, x, y));
					addDestructionAnimation(x, y);
				}
			}
	}

}
