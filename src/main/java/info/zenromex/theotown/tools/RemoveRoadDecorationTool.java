/*
 * Strips road decorations across the rectangle spanned by two corners, removing at most one per
 * tile each build, and marks decorated roads while drawing.
 */
package info.zenromex.theotown.tools;

import info.zenromex.theotown.components.soundsource.TileSoundSource;
import info.zenromex.theotown.map.Drawer;
import info.zenromex.theotown.map.Tile;
import info.zenromex.theotown.map.objects.Road;
import info.zenromex.theotown.resources.Resources;
import info.zenromex.theotown.resources.SoundType;

public class RemoveRoadDecorationTool extends RemoveTool {

    @Override
    protected void build(int sx, int sy, int tx, int ty) {
        // By default, levels are scanned from 16 down to -2, so the highest decorated road goes
        // first; removeUnder reverses the scan, so the lowest goes first.
        int startLevel = 16, endLevel = -2, stepSize = -1;
        if (removeUnder) {
            startLevel = -2;
            endLevel = 16;
            stepSize = 1;
        }
        for (int iy = 0; iy <= Math.abs(ty - sy); iy++)
            for (int ix = 0; ix <= Math.abs(tx - sx); ix++) {
                int x = Math.min(sx, tx) + ix;
                int y = Math.min(sy, ty) + iy;
                Tile tile = city.getTile(x, y);
                // The bounds test uses min and max, so one condition ends the loop in either
                // direction; each direction visits 19 levels, from 16 to -2 or back.
                for (int level = startLevel; Math.min(startLevel, endLevel) <= level && level <= Math.max(startLevel, endLevel); level += stepSize) {
                    Road road = tile.getRoad(level);
                    if (road != null && road.getDecoration() != null) {
                        road.setDecoration(null);
                        addDestructionAnimation(x, y);
                        soundManager.playOnce(Resources.SOUND_DESTROY, SoundType.GAME, new TileSoundSource(city, x, y));
                        // Stopping here removes at most one decoration per tile each build, even
                        // when several levels are decorated.
                        break;
                    }
                }
            }
    }

    @Override
    public void drawRoad(int x, int y, Tile tile, Drawer d, int level) {
        // A decorated road gets a mark drawn over its normal look at the same level.
        super.drawRoad(x, y, tile, d, level);

        Road road = tile.getRoad(level);
        if (road != null && road.getDecoration() != null)
            d.draw(Resources.IMAGE_WORLD, 0.0F, 0.0F, Resources.FRAME_TOOLMARK + 16 + 1);
    }

    @Override
    public int getIcon() {
        return Resources.ICON_ROAD_DECORATION;
    }

    @Override
    public String getName() {
        return city.getTranslator().translate(1641);
    }
}
