/*
 * Computes one tile's minimap RGB color by layering colors: ground, then tree, road or rail, then
 * building, then zone. Built tiles are then darkened. A brightness offset is added, made of a
 * checkerboard pattern plus either water depth or slope shading. Water depth is clamped at -400,
 * so deep water darkens by at most 40. The result is clamped to 0–255 and written into the
 * caller's three-element array.
 */
package info.zenromex.theotown.map.miniatureview;

import info.zenromex.theotown.draft.GroundDraft;
import info.zenromex.theotown.draft.TreeDraft;
import info.zenromex.theotown.draft.ZoneDraft;
import info.zenromex.theotown.map.Direction;
import info.zenromex.theotown.map.Tile;
import info.zenromex.theotown.map.ZoneManager;
import info.zenromex.theotown.map.objects.Building;
import info.zenromex.theotown.map.objects.Ground;
import info.zenromex.theotown.map.objects.Road;
import info.zenromex.theotown.map.objects.Tree;
import info.zenromex.theotown.resources.Settings;
import info.zenromex.theotown.resources.WinterManager;

public class DefaultMiniatureViewColoring implements MiniatureViewColoring {

	@Override
	public void getMiniatureColor(int[] colors, Tile tile, int tileX, int tileY, int rotate) {
		int r, g, b;

		/* Brightness offset that is added to the final color */
		int blockColor = 4 * ((tileX + tileY) % 2);
		
		/* Determine if object using winter texture */
		Ground ground = tile.ground;
		// Winter colors apply when the global setting calls for winter or when the ground type
		// itself is a winter ground, and the tree colors below follow the same flag.
		boolean winter = WinterManager.shouldItBeWinter(Settings.winter) || ground.draft.winter;

		/* Check if tile is water */
		if (ground.isWater()) {
			/* Make darker blue if water is deep */
			blockColor += Math.max(ground.height, -400) / 10;
		} else {
			/* Shade slopes by height difference and slope direction */
			blockColor += (ground.heightDX - tile.ground.heightDY) / 4;
			// The up-direction bits are rotated by the view rotation so shading follows the
			// current view; bits 0 and 1 brighten by 20 each and bits 2 and 3 darken by 20 each,
			// so bits 0 and 2 together net zero.
			int upDirs = Direction.rotateCCW(tile.ground.getUpDirs(), rotate);
			blockColor += 20 * (upDirs & 1);
			blockColor += 20 * (upDirs >> 1 & 1);
			blockColor -= 20 * (upDirs >> 2 & 1);
			blockColor -= 20 * (upDirs >> 3 & 1);
		}

		/* Determine ground color */
		GroundDraft groundDraft = ground.draft;
		if (winter) {
			r = groundDraft.mapColorWinter.getRed();
			g = groundDraft.mapColorWinter.getGreen();
			b = groundDraft.mapColorWinter.getBlue();
		} else {
			r = groundDraft.mapColor.getRed();
			g = groundDraft.mapColor.getGreen();
			b = groundDraft.mapColor.getBlue();
		}

		Road road = tile.getTopRoad();

		/* Determine tree color */
		Tree tree = tile.tree;
		// Tree, road and rail are exclusive in that order; winter tree colors add the frame once
		// per channel, while summer colors add it twice to green.
		if (tree != null) {
			int treeFrame = tree.getFrame();
			TreeDraft treeDraft = tree.getDraft();

			if (winter) {
				r = treeDraft.mapColorWinter.getRed() + treeFrame;
				g = treeDraft.mapColorWinter.getGreen() + treeFrame;
				b = treeDraft.mapColorWinter.getBlue() + treeFrame;
			} else {
				r = treeDraft.mapColor.getRed() + treeFrame;
				g = treeDraft.mapColor.getGreen() + 2 * treeFrame;
				b = treeDraft.mapColor.getBlue() + treeFrame;
			}
		} else if (road != null) {
			/* Determine road color */
			if (road.draft.mapColor != null) {
				r = road.draft.mapColor.getRed();
				g = road.draft.mapColor.getGreen();
				b = road.draft.mapColor.getBlue();
			} else {
				// Fallback for roads whose draft defines no map color.
				r = 82;
				g = 71;
				b = 69;
			}
		} else if (tile.getRail(0) != null || tile.getRail(1) != null) {
			/* Determine rail color */
			r = 200;
			g = 200;
			b = 200;
		}

		/* Determine building color */
		Building building = tile.building;
		
		// A building's color replaces whatever ground, tree, road or rail color was chosen, with a
		// gray fallback.
		if(building != null) {
			if(building.getDraft().mapColor != null) {
				r = building.getDraft().mapColor.getRed();
				g = building.getDraft().mapColor.getGreen();
				b = building.getDraft().mapColor.getBlue();
			} else {
				r = 121;
				g = 122;
				b = 128;
			}
		}

		/* Determine zone color */
		ZoneDraft zoneDraft = null;
		// The tile's own zone takes precedence over the building's zone, and a zone color replaces
		// the building or ground color while the darkening below still applies to built tiles.
		if (tile.zone != null) {
			zoneDraft = tile.zone;
		} else if (building != null) {
			zoneDraft = building.getZone();
		}
		if (zoneDraft != null && zoneDraft.mapColor != null) {
			r = zoneDraft.mapColor.getRed();
			g = zoneDraft.mapColor.getGreen();
			b = zoneDraft.mapColor.getBlue();
		}

		if (building != null) {
			/* Make buildings darker */
			if (building.isEmpty()) {
				// Empty buildings keep 40% and occupied ones 75%, e.g. a channel of 200 becomes 80
				// or 150, with integer division truncating.
				r = 40 * r / 100;
				g = 40 * g / 100;
				b = 40 * b / 100;
			} else {
				r = 75 * r / 100;
				g = 75 * g / 100;
				b = 75 * b / 100;
			}

			/* Color destroyed buildings black */
			if (building.getDraft().zone == ZoneManager.DESTROYED) {
				// The brightness offset is still added afterwards, so a positive offset leaves
				// destroyed tiles very dark gray instead of pure black.
				r = 0;
				g = 0;
				b = 0;
			}
		}

		r += blockColor;
		g += blockColor;
		b += blockColor;
		// The offset can push channels below 0 or above 255, so each is clamped.
		colors[0] = Math.min(Math.max(r, 0), 255);
		colors[1] = Math.min(Math.max(g, 0), 255);
		colors[2] = Math.min(Math.max(b, 0), 255);
	}

}
