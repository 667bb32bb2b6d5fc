/*
 * Places a single fisher hut near a newly built building of the hut's own type and one level below
 * it, in roughly one case in ten. Candidate top-left corners around the building are scanned row
 * by row. The first corner whose 2x2 block has two or three water tiles, acceptable zones, no
 * non-decoration buildings and water on a facing side gets the hut, rotated toward that side.
 */
package info.zenromex.theotown.components.decoration;

import info.zenromex.theotown.draft.BuildingDraft;
import info.zenromex.theotown.draft.BuildingType;
import info.zenromex.theotown.draft.ZoneDraft;
import info.zenromex.theotown.map.City;
import info.zenromex.theotown.map.Direction;
import info.zenromex.theotown.map.Tile;
import info.zenromex.theotown.map.objects.Building;
import info.zenromex.theotown.resources.Drafts;
import info.zenromex.theotown.resources.Resources;

public class FisherHutDecorator extends Decorator {

	private BuildingDraft draft;
	
	
	public FisherHutDecorator(City city) {
		super(city);
		// The draft is fetched once by id; its type, level, size and zone drive every check below.
		draft = (BuildingDraft) Drafts.ALL.get("$comfisherhut00");
	}

	@Override
	public boolean canDecorate(Building building) {
		// The random test runs here in canDecorate, so on a miss the decorator is never offered to
		// the selector.
		return building.getBuildingType() == draft.buildingType && building.getLevel() == draft.level - 1 && Resources.RND.nextFloat() < 0.1f;
	}

	@Override
	public boolean decorate(Building building) {
		// Check if a position for the fisher hut can be found
		for (int y = building.getY() - draft.height - 1; y <= building.getY() + building.getHeight() + 1; y++) {
			for (int x = building.getX() - draft.width - 1; x <= building.getX() + building.getWidth() + 1; x++) {
				// Only corners whose hut footprint lies entirely beside the building are tried. A
				// footprint at x covers x to x + width - 1, which clears the building exactly when
				// x <= building x - width or x >= building x + building width, and likewise for y.
				if ((x <= building.getX() - draft.width || y <= building.getY() - draft.height
						|| x >= building.getX() + building.getWidth()
						|| y >= building.getY() + building.getHeight())
						&& tryToDecorate(x, y))
					return true;
			}
		}
		
		return false;
	}
	
	private boolean tryToDecorate(int x, int y) {
		// Requires a one-tile margin on every side of the footprint, which also keeps the reads at
		// x + 1 and y + 1 inside the map.
		if (city.isValid(x - 1, y - 1) && city.isValid(x + draft.width, y + draft.height)) {
			// Gather water tiles
			boolean[][] w = new boolean[2][2];
			w[0][0] = city.getTile(x, y).ground.isWater();
			w[1][0] = city.getTile(x + 1, y).ground.isWater();
			w[0][1] = city.getTile(x, y + 1).ground.isWater();
			w[1][1] = city.getTile(x + 1, y + 1).ground.isWater();
			
			// Two or three water tiles needed
			int wc = (w[0][0] ? 1 : 0) + (w[1][0] ? 1 : 0) + (w[0][1] ? 1 : 0) + (w[1][1] ? 1 : 0);
			// Two or three water tiles marks shoreline; a block that is all land or all water is
			// rejected.
			if (wc < 2 || wc > 3)
				return false;

			// Check zones
			for (int iy = 0; iy < draft.width; iy++) {
				for (int ix = 0; ix < draft.height; ix++) {
					Tile tile = city.getTile(x + ix, y + iy);
					ZoneDraft zone = tile.zone;
					if (zone != null && !zone.isSuperiorTo(draft.zone))
						return false;
					
					if (tile.building != null && tile.building.getBuildingType() != BuildingType.DECORATION)
						return false;
				}
			}
			
			// Try every direction
			for (int dir = 1; dir <= 8; dir *= 2) {
				// Directions are tried in the order 1, 2, 4, 8, and the first whose facing side is
				// water wins.
				int dx = Direction.differenceX(dir);
				int dy = Direction.differenceY(dir);
				
				// (tx, ty) is the facing direction turned a quarter, ox and oy select the column
				// or row on the facing side, and + 2 keeps the modulo non-negative. For example,
				// dx = 1, dy = 0 tests w[1][0] and w[1][1], the right column.
				int tx = dy;
				int ty = -dx;
				
				int ox = (1 - dx) / 2;
				int oy = (1 - dy) / 2;
				
				// The two tiles in the facing direction have to be water
				if (w[ox + dx][oy + dy] && w[(ox + dx + tx + 2) % 2][(oy + dy + ty + 2) % 2] && modifier.isBuildable(draft, x, y)) {
					modifier.build(draft, x, y, (Direction.toIndex(dir) + 2) % 4);
					return true;
				}
			}
			
			return false;
		} else {
			return false;
		}
	}

}
