/*
 * Removes every pipe in the rectangle spanned by two corners, with a destruction animation and a
 * sound for each removed pipe. Drawing is handed to an inner PipeTool bound to the same city, so
 * pipes show just as they do while being laid.
 */
package info.zenromex.theotown.tools;

import info.zenromex.theotown.components.soundsource.TileSoundSource;
import info.zenromex.theotown.map.City;
import info.zenromex.theotown.map.Drawer;
import info.zenromex.theotown.map.Tile;
import info.zenromex.theotown.resources.Resources;
import info.zenromex.theotown.resources.SoundType;
import info.zenromex.theotown.tools.marker.WaterPipeMarker;

public class RemovePipeTool extends RemoveTool {

    private PipeTool pipeTool;

    public RemovePipeTool() {
        setMarker(new WaterPipeMarker());
        // The draft is null because only the drawing methods of this inner tool are used here.
        pipeTool = new PipeTool(null);
    }

    @Override
    public void bind(City city) {
        super.bind(city);
        // The inner tool draws through its own city reference, so it must be bound together with
        // this one.
        pipeTool.bind(city);
    }

    @Override
    protected void build(int sx, int sy, int tx, int ty) {
        // Indices start at the smaller corner, so corners in either order give the same inclusive
        // rectangle; sx = 7 and tx = 4 cover x from 4 to 7.
        for (int iy = 0; iy <= Math.abs(ty - sy); iy++)
            for (int ix = 0; ix <= Math.abs(tx - sx); ix++) {
                int x = Math.min(sx, tx) + ix;
                int y = Math.min(sy, ty) + iy;
                Tile tile = city.getTile(x, y);
                // Tiles without a pipe are skipped, with no animation or sound.
                if (tile.pipe != null) {
                    modifier.remove(tile.pipe, x, y);
                    addDestructionAnimation(x, y);
                    soundManager.playOnce(Resources.SOUND_DESTROY, SoundType.GAME, new TileSoundSource(city, x, y));
                }
            }
    }

    @Override
    public void drawZone(int x, int y, Tile tile, Drawer d) {
        pipeTool.drawZone(x, y, tile, d);
    }

    @Override
    public void drawRoad(int x, int y, Tile tile, Drawer d, int level) {
        pipeTool.drawRoad(x, y, tile, d, level);
    }

    @Override
    public void drawGround(int x, int y, Tile tile, Drawer d) {
        pipeTool.drawGround(x, y, tile, d);
    }

    @Override
    public void drawBuilding(int x, int y, Tile tile, Drawer d) {
        pipeTool.drawBuilding(x, y, tile, d);
    }

    @Override
    protected void drawMarkerOverlay(int x, int y, Tile t, Drawer d) {
        // Through the inner tool, pipe tiles get no marker overlay.
        pipeTool.drawMarkerOverlay(x, y, t, d);
    }

    @Override
    public int getIcon() {
        return Resources.ICON_REMOVE;
    }

    @Override
    public String getName() {
        return city.getTranslator().translate(984);
    }
}
