/*
 * Fills farm zone land next to a newly built farm with one randomly chosen farm field draft. The
 * building's rows are scanned left and right, and its columns up and down, over contiguous free,
 * buildable farm tiles to grow a bounding rectangle. Every qualifying tile in that rectangle then
 * gets a field.
 */
package info.zenromex.theotown.components.decoration;

import info.zenromex.theotown.draft.BuildingDraft;
import info.zenromex.theotown.draft.BuildingType;
import info.zenromex.theotown.map.City;
import info.zenromex.theotown.map.Tile;
import info.zenromex.theotown.map.ZoneManager;
import info.zenromex.theotown.map.objects.Building;
import info.zenromex.theotown.resources.Drafts;
import info.zenromex.theotown.resources.Resources;

import java.util.List;

public class FarmDecorator extends Decorator {

	/**
	 * Drafts tagged farm field, looked up once per decorator; an empty list makes decorate do
	 * nothing.
	 */
	private List<BuildingDraft> farmFieldDrafts;
	
	
	public FarmDecorator(City city) {
		super(city);
		farmFieldDrafts = Drafts.getDraftsWithTag("farm field", BuildingDraft.class);
	}

	@Override
	public boolean canDecorate(Building building) {
		return building.getBuildingType() == BuildingType.FARM;
	}

	@Override
	public boolean decorate(Building building) {
		// Returns false without building anything when no farm field drafts exist.
		if (farmFieldDrafts.isEmpty())
			return false;
		
		// Choose farm field at random
		int n = Resources.RND.nextInt(farmFieldDrafts.size());
		BuildingDraft draft = farmFieldDrafts.get(n);
		
		// Check surrounding farm zone
		int minX = building.getX();
		int minY = building.getY();
		int maxX = building.getX() + building.getWidth() - 1;
		int maxY = building.getY() + building.getHeight() - 1;
		
		for (int y = building.getY(); y < building.getY() + building.getHeight(); y++) {
			// Walks outward from the current minX until the first tile that is not free, buildable
			// farm land. Since minX carries over between rows, a later row can only widen the
			// rectangle further.
			for (int x = minX - 1; x >= 0; x--) {
				Tile tile = city.getTile(x, y);
				if (tile.zone == ZoneManager.FARM && modifier.isBuildable(draft, x, y) && tile.building == null) {
					minX = Math.min(x, minX);
				} else {
					break;
				}
			}
			
			for (int x = maxX + 1; x < city.getWidth(); x++) {
				Tile tile = city.getTile(x, y);
				if (tile.zone == ZoneManager.FARM && modifier.isBuildable(draft, x, y) && tile.building == null) {
					maxX = Math.max(x, maxX);
				} else {
					break;
				}
			}
		}

		// The vertical pass scans only the building's own columns, so the rectangle is the union
		// of both extents. For example, a 2x2 farm at (10,10) with three free farm tiles to its
		// left and one above gives x 7..11, y 9..11.
		for (int x = building.getX(); x < building.getX() + building.getWidth(); x++) {
			for (int y = minY - 1; y >= 0; y--) {
				Tile tile = city.getTile(x, y);
				if (tile.zone == ZoneManager.FARM && modifier.isBuildable(draft, x, y) && tile.building == null) {
					minY = Math.min(y, minY);
				} else {
					break;
				}
			}
			
			for (int y = maxY + 1; y < city.getHeight(); y++) {
				Tile tile = city.getTile(x, y);
				if (tile.zone == ZoneManager.FARM && modifier.isBuildable(draft, x, y) && tile.building == null) {
					maxY = Math.max(y, maxY);
				} else {
					break;
				}
			}
		}

		int maxWidth = maxX - minX + 1;
		int maxHeight = maxY - minY + 1;
		
		int width = maxWidth;
		int height = maxHeight;
		
		int offsetX = building.getX() - minX;
		int offsetY = building.getY() - minY;
		
		minX = building.getX() - Resources.RND.nextInt(Math.min(maxWidth - width + 1, offsetX + 1)) - offsetX;
		minY = building.getY() - Resources.RND.nextInt(Math.min(maxHeight - height + 1, offsetY + 1)) - offsetY;
		
		maxX = minX + width - 1;
		maxY = minY + height - 1;

		// Place farm fields
		int frame = Resources.RND.nextInt(2);
		for (int y = minY; y <= maxY; y++) {
			for (int x = minX; x <= maxX; x++) {
				Tile tile = city.getTile(x, y);
				// Tiles are checked again here because the rectangle can include corners that no
				// scan visited, such as occupied or non-farm tiles.
				if (tile.zone == ZoneManager.FARM && modifier.isBuildable(draft, x, y) && tile.building == null) {
					int myFrame = frame;
					if (draft.frames.length >= 4) {
						myFrame += 2 * Resources.RND.nextInt(draft.frames.length / 2);
					}
					myFrame %= draft.frames.length;
					
					modifier.build(draft, x, y, myFrame);
				}
			}
		}
		
		// Returns true once a draft was chosen, even if no tile qualified.
		return true;
	}

}
