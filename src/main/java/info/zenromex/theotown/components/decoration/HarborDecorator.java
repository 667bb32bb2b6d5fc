/*
 * Adds a pier near each newly built harbor industry building. Candidate corners in a window around
 * the building are scanned row by row, and every direction is tried for each one. A randomly
 * chosen pier is built at the first corner whose facing tile is harbor zone land, whose opposite
 * side is open water, and whose footprint is buildable and empty.
 */
package info.zenromex.theotown.components.decoration;

import info.zenromex.theotown.draft.BuildingDraft;
import info.zenromex.theotown.draft.BuildingType;
import info.zenromex.theotown.map.City;
import info.zenromex.theotown.map.Direction;
import info.zenromex.theotown.map.Tile;
import info.zenromex.theotown.map.ZoneManager;
import info.zenromex.theotown.map.objects.Building;
import info.zenromex.theotown.resources.Drafts;
import info.zenromex.theotown.resources.Resources;

public class HarborDecorator extends Decorator {

	
	public HarborDecorator(City city) {
		super(city);
	}

	@Override
	public boolean canDecorate(Building building) {
		return building.getBuildingType() == BuildingType.HARBOR_IND;
	}

	@Override
	public boolean decorate(Building building) {
		// Check if a position for the pier can be found
		for (int y = Math.max(building.getY() - 6, 0); y < Math.min(building.getY() + building.getHeight() + 3, city.getHeight() - 2); y++) {
			for (int x = Math.max(building.getX() - 6, 0); x < Math.min(building.getX() + building.getWidth() + 3, city.getWidth() - 2); x++) {
				if ((x < building.getX() - 2 || y < building.getY() - 2 || x >= building.getX() + building.getWidth()
						|| y >= building.getY() + building.getHeight())
						&& tryToDecorate(x, y))
					return true;
			}
		}
		
		return false;
	}
	
	private boolean tryToDecorate(int x, int y) {
		// Try every direction
		for (int dir = 1; dir <= 8; dir *= 2) {
			// Direction towards the shore and the direction orthogonal to it
			int dx = Direction.differenceX(dir);
			int dy = Direction.differenceY(dir);
			
			int odx = -dy;
			int ody = dx;
			
			// The base tile is one step in the direction from (x + 1, y + 1), and it must be
			// harbor zone land.
			int baseX = x + 1 + dx;
			int baseY = y + 1 + dy;
			
			if (isLand(baseX, baseY) && city.getTile(baseX, baseY).zone == ZoneManager.HARBOR) {
				// Three parallel lines of water tiles are required in the opposite direction
				int seaX = baseX - dx - odx;
				int seaY = baseY - dy - ody;
				
				for (int i = 0; i < 3; i++) {
					if (countWaterTiles(seaX + i * odx, seaY + i * ody, -dx, -dy, 4) < 4)
						return false;
				}
				
				// Choose a pier at random
				BuildingDraft draft = Drafts.HARBOR_PIERS.get(Resources.RND.nextInt(Drafts.HARBOR_PIERS.size()));

				// Only build if no existing building would have to be removed
				if (modifier.isBuildable(draft, x, y) && nothingHasToBeRemoved(draft, x, y)) {
					modifier.build(draft, x, y, Direction.toIndex(dir));
					return true;
				}
			}
		}
		
		return false;
	}
	

	private boolean nothingHasToBeRemoved(BuildingDraft draft, int tx, int ty) {
		for (int y = ty; y < ty + draft.height; y++) {
			for (int x = tx; x < tx + draft.width; x++) {
				Tile tile = city.getTile(x, y);
				if (tile.building != null)
					return false;
			}
		}
		
		return true;
	}

	private boolean isLand(int x, int y) {
		return !city.getTile(x, y).ground.isWater();
	}
	
	private int countWaterTiles(int startX, int startY, int dx, int dy, int maxValue) {
		int x = startX;
		int y = startY;
		int count = 0;
		
		// Invalid tiles count as water, so a line may run off the map edge. Counting stops at
		// maxValue, so any result below it means land was hit.
		while ((!city.isValid(x, y) || city.getTile(x, y).ground.isWater()) && count < maxValue) {
			x += dx;
			y += dy;
			count++;
		}
		
		return count;
	}

}
