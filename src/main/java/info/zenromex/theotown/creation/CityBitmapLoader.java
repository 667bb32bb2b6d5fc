/*
 * Builds a city the size of a pixmap, choosing each tile's ground, tree and road from the colour
 * of its pixel, with random draft and frame choices. Rows are read bottom-up, so the last pixmap
 * row becomes city row 0.
 */
package info.zenromex.theotown.creation;

import com.badlogic.gdx.graphics.Pixmap;

import info.zenromex.theotown.draft.GroundDraft;
import info.zenromex.theotown.draft.RoadDraft;
import info.zenromex.theotown.draft.TreeDraft;
import info.zenromex.theotown.map.City;
import info.zenromex.theotown.map.GameMode;
import info.zenromex.theotown.map.Tile;
import info.zenromex.theotown.map.modifier.CityModifier;
import info.zenromex.theotown.map.objects.Ground;
import info.zenromex.theotown.map.objects.Road;
import info.zenromex.theotown.map.objects.Tree;
import info.zenromex.theotown.resources.Drafts;
import info.zenromex.theotown.resources.Resources;

import io.fenvatix.stapel2d.gamestack.Translator;

import java.util.Random;

/**
 * 
 * Loads cities from bitmaps.
 * 
 *
 */
public final class CityBitmapLoader {
	
	public City loadCityFromBitmap(Pixmap bmp, GameMode mode, Translator translator) {
		City city = new City(bmp.getWidth(), bmp.getHeight(), mode, translator);
		city.setName("Lobby Town");
		
		new CityModifier(city);
		
		Random rnd = Resources.RND;
		for (int y = 0; y < bmp.getHeight(); y++) {
			for (int x = 0; x < bmp.getWidth(); x++) {
				int col = bmp.getPixel(x, bmp.getHeight() - y - 1);
				// getPixel returns RGBA8888, so red is the top byte; the unsigned shift keeps it
				// in 0..255.
				int r = col >>> 24 & 0xff;
				int g = col >> 16 & 0xff;
				int b = col >> 8 & 0xff;
				
				Tile tile = city.getTile(x, y);
				
				// Strong blue with almost no red gives water: (0, 0, 200) is water, while (50, 0,
				// 200) becomes land with a road.
				if (b >= 0x80 && r <= 10) {
					GroundDraft draft = Drafts.WATER_TILES.get(rnd.nextInt(Drafts.WATER_TILES.size()));
					tile.ground = new Ground(draft, rnd.nextInt(draft.frames.length));
				} else {
					GroundDraft draft = Drafts.LAND_TILES.get(rnd.nextInt(Drafts.LAND_TILES.size()));
					tile.ground = new Ground(draft, rnd.nextInt(draft.frames.length));
					
					// Only pure green below 0x80, with red and blue both zero, plants a random
					// tree.
					if (g < 0x80 && r == 0 && b == 0) {
						TreeDraft treeDraft = Drafts.TREES.get(rnd.nextInt(Drafts.TREES.size()));
						tile.tree = new Tree(treeDraft, rnd.nextInt(treeDraft.frames.length), x, y);
					}
					
					// Any pixel with both red and blue gets a road: red below 100 picks draft 1,
					// otherwise draft 0, and the tile's tree is removed first.
					if (r > 0 && b > 0) {
						RoadDraft roadDraft = Drafts.ROADS.get(r < 100 ? 1 : 0);
						tile.tree = null;
						tile.setRoad(new Road(roadDraft, x, y, 0, 0, 0), 0);
					}
				}
			}
		}
		
		for (int y = 0; y < bmp.getHeight(); y++) {
			for (int x = 0; x < bmp.getWidth(); x++) {
				city.getTile(x, y);
			}
		}
		
		return city;
	}

}
