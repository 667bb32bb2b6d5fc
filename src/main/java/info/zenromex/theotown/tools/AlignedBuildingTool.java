/*
 * Places one building draft over a dragged rectangle of at most 16 by 16 tiles. For alignable
 * drafts it then picks each building's frame from which of its four neighbours hold the same
 * draft. isValid(sx, sy, tx, ty) checks both ends, counts buildable tiles and caches the price.
 * build walks the same tiles, charges the budget for those actually built, re-aligns and plays a
 * sound. drawOnTop calls isValid to preview a drag once a first tile is selected.
 */
package info.zenromex.theotown.tools;

import info.zenromex.theotown.components.soundsource.BuildingSoundSource;
import info.zenromex.theotown.draft.BuildingDraft;
import info.zenromex.theotown.map.Drawer;
import info.zenromex.theotown.map.Tile;
import info.zenromex.theotown.map.objects.Building;
import info.zenromex.theotown.resources.Resources;
import info.zenromex.theotown.resources.SoundType;
import info.zenromex.theotown.util.DraftLocalizer;

public class AlignedBuildingTool extends TwoModesTool 
{
	private BuildingDraft buildingDraft;
	private long price;
	private int frame;
	
	public AlignedBuildingTool(BuildingDraft buildingDraft, int frame)
	{
		this.buildingDraft = buildingDraft;
		setLineWidth(buildingDraft.width);
		// Drafts without frameAlignmentArea are restricted to lines; drafts with it may fill a
		// full rectangle.
		setHasToBeLine(!buildingDraft.frameAlignmentArea);
		this.frame = frame;
	}
	
	@Override
	protected void build(int sx, int sy, int tx, int ty) 
	{			
		int difX = tx - sx;
		int difY = ty - sy;
		int count = 0;
		Building building = null;
		
		// The signed steps walk from the start toward the target in either direction. For example,
		// sx = 5 and tx = 2 visit x = 5, 4, 3, 2.
		int dx = (difX < 0) ? -1 : 1;
		int dy = (difY < 0) ? -1 : 1;
		int w = Math.abs(difX) + 1;
		int h = Math.abs(difY) + 1;
		for (int j = 0; j < h; j++)
			for (int i = 0; i < w; i++)
			{
				int x = sx + i * dx;
				int y = sy + j * dy;
				if (modifier.isBuildable(buildingDraft, x, y))
				{
					building = modifier.build(buildingDraft, x, y, frame);
					
					if (city.getGameMode().buildImmediately())
						modifier.finishBuilding(building);
					
					count++;
				}
			}
		
		// Only tiles that were actually built are counted, so unbuildable tiles in the drag cost
		// nothing.
		price = modifier.getPrice(buildingDraft, count);
		getBudget().spend(price, tx, ty);
		
		if (buildingDraft.frames.length >= 16 && buildingDraft.alignable)
		{
			// The area grows by one tile on every side, clamped to the map. Neighbours just
			// outside the drag therefore also recompute their frames to connect to the new
			// buildings.
			int minX = Math.max(Math.min(sx, tx) - 1, 0);
			int minY = Math.max(Math.min(sy, ty) - 1, 0);
			int maxX = Math.min(Math.max(sx, tx) + 1, city.getWidth() - 1);
			int maxY = Math.min(Math.max(sy, ty) + 1, city.getHeight() - 1);
			for (int y = minY; y <= maxY; y++)
				for (int x = minX; x <= maxX; x++)
					align(x, y);
		}
		
		// building holds the last one placed, so the sound plays once and only if something was
		// built.
		if (building != null)
			soundManager.playOnce(Resources.SOUND_BUILD, SoundType.GAME, new BuildingSoundSource(city, building));
		issueMovement();
		
	}
	
	@Override
	public void drawOnTop(int x, int y, Tile t, Drawer d)
	{
		switch (mode)
		{
		case 1:
			if (selectedX == x && selectedY == y)
				drawTileOverlayFrame(d, t, Resources.FRAME_TOOLMARK + 16);
			else
				if (isValid(selectedX, selectedY, x, y))
				{
					int dist = Math.max(Math.abs(selectedX - x), Math.abs(selectedY - y));
					if (!hasToBeLine)
						dist = -1;
					
					drawOverlay(d, t, x, y, Resources.FRAME_TOOLMARK + 16 + 1, dist);
				}
			break;
		default:
			break;
		}
	}
	
	// Building align algorithm
	private void align(int x, int y)
	{
		if (city.isValid(x, y))
		{
			Tile tile = city.getTile(x, y);			
			Building building = tile.building;
			if (building != null && building.getDraft() == buildingDraft)
				building.setFrame(getAlignMask(x, y));
		}
	}
	
	private int getAlignMask(int x, int y)
	{
		// Each side sets one bit: x + 1 gives 1, y + 1 gives 2, x - 1 gives 4 and y - 1 gives 8.
		// Neighbours at x + 1 and x - 1 give 5. The result always lies in 0 to 15, which is why
		// build requires at least 16 frames.
		return isConnectable(x + 1, y) + 
				2 * isConnectable(x, y + 1) +
				4 * isConnectable(x - 1, y) +
				8 * isConnectable(x, y - 1);
	}

	private int isConnectable(int x, int y)
	{
		if (city.isValid(x, y))
		{
			Tile tile = city.getTile(x, y);		
			Building building = tile.building;
			return (building != null && building.getDraft() == buildingDraft) ? 1 : 0;
		}
		
		return 0;
	}
	
	@Override
	protected boolean isValid(int sx, int sy, int tx, int ty) 
	{
		if (!super.isValid(sx, sy, tx, ty))
			return false;
				
		if (!isValid(sx, sy) || !isValid(tx, ty))
				return false;
		
		
		int count = 0;
		
		int difX = tx - sx;
		int difY = ty - sy;
		int dx = (difX < 0) ? -1 : 1;
		int dy = (difY < 0) ? -1 : 1;
		int w = Math.abs(difX) + 1;
		int h = Math.abs(difY) + 1;
		
		// Area too large
		if (Math.max(w, h) > 16)
			return false;
		
		for (int j = 0; j < h; j++)
			for (int i = 0; i < w; i++)
			{
				int x = sx + i * dx;
				int y = sy + j * dy;
				if (modifier.isBuildable(buildingDraft, x, y))
					count++;
			}
		
		price = modifier.getPrice(buildingDraft, count);
		
		return getBudget().canSpend(price);
	}
	
	@Override
	protected boolean isValid(int x, int y)
	{	
		return modifier.isBuildable(buildingDraft, x, y);
	}
	
	@Override
	public int getIcon()
	{
		return buildingDraft.getIcon();
	}
	
	@Override
	public String getName()
	{
		return new DraftLocalizer(city).getTitle(buildingDraft);
	}
}
