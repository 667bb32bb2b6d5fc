/*
 * Lays beach over a dragged rectangle of at most 4 by 4 tiles. Each land tile that is near a
 * border and buildable gets beach ground, and tiles whose water mask is 0 also get a beach
 * building. isValid(sx, sy, tx, ty) counts these tiles and stores the price. build spends that
 * stored price without recomputing it, so the check must run on the same rectangle first.
 */
package info.zenromex.theotown.tools;

import info.zenromex.theotown.draft.BuildingDraft;
import info.zenromex.theotown.draft.GroundDraft;
import info.zenromex.theotown.map.Drawer;
import info.zenromex.theotown.map.Tile;
import info.zenromex.theotown.map.objects.Building;
import info.zenromex.theotown.resources.Drafts;
import info.zenromex.theotown.resources.Resources;
import info.zenromex.theotown.util.DraftLocalizer;

public class BeachTool extends TwoModesTool
{
	private BuildingDraft beachDraft, beachNearWaterDraft;
	private GroundDraft beachGroundDraft;
	private long price;
	
	public BeachTool(BuildingDraft beachDraft)
	{
		this.beachDraft = beachDraft;
		String id = beachDraft.id;
		// The near-water variant's id is the beach id with "nearwater" inserted before its last
		// two characters; for example, "$beach00" becomes "$beachnearwater00".
		id = id.subSequence(0, id.length() - 2) + "nearwater" + id.substring(id.length() - 2);
		beachNearWaterDraft = (BuildingDraft) Drafts.ALL.get(id);
		
		beachGroundDraft = (GroundDraft) Drafts.ALL.get("$beach_gnd00");
	}
	
	@Override
	protected void build(int sx, int sy, int tx, int ty) 
	{			
		for (int y = Math.min(sy, ty); y <= Math.max(sy, ty); y++)
			for (int x = Math.min(sx, tx); x <= Math.max(sx, tx); x++)
			{
				Tile tile = city.getTile(x, y);
				if (tile.ground.isWater() || !isNearWater(x, y) || !modifier.isBuildable(beachDraft, x, y))
					continue;
				
				int mask = modifier.getWaterMask(x, y);
				if (mask == 0)
					modifier.build(beachDraft, x, y, -1);
				
				// The ground is set even where the mask is non-zero and no building was placed.
				tile.ground.setDraft(beachGroundDraft);
			}
		
		getBudget().spend(price);
		issueMovement();		
	}
	
	@Override
	protected boolean isValid(int x, int y)
	{	
		return isNearWater(x, y);
	}
	
	@Override
	protected boolean isValid(int sx, int sy, int tx, int ty)
	{
		price = 0;
		
		int tiles = 0;
		int nearWater = 0;
		
		// A coordinate difference of 4 or more is refused, so each side spans at most 4 tiles.
		if (Math.max(Math.abs(tx - sx), Math.abs(ty - sy)) >= 4)
			return false;
		
		if (isValid(sx, sy) && isValid(tx, ty))
		{
			for (int y = Math.min(sy, ty); y <= Math.max(sy, ty); y++)
				for (int x = Math.min(sx, tx); x <= Math.max(sx, tx); x++)
				{
					Tile tile = city.getTile(x, y);
					if (tile.ground.isWater() || !isNearWater(x, y) || !modifier.isBuildable(beachDraft, x, y))
						continue;
					
					if (tile.ground.isBorder())
						nearWater++;
					
					tiles++;
				}
			
			price += modifier.getPrice(beachDraft, tiles);
			
			// A zero count means nothing would change, so the drag is refused even though its
			// price would be zero.
			if (tiles == 0)
				return false;
			else
				return getBudget().canSpend(price);
		}
		else
			return false;
	}
	
	private boolean isNearWater(int x, int y)
	{
		// Scans a window of up to 9 by 9 tiles, clamped to the map. A border tile in the window
		// counts if (x, y) itself is buildable for the beach draft or if that border tile carries
		// either beach draft.
		int r = 4;
		for (int iy = Math.max(y - r, 0); iy <= Math.min(y + r, city.getHeight() - 1); iy++)
			for (int ix = Math.max(x - r, 0); ix <= Math.min(x + r, city.getWidth() - 1); ix++)
			{
				Tile tile = city.getTile(ix, iy);
				Building building = tile.building;
				if (tile.ground.isBorder() && (modifier.isBuildable(beachDraft, x, y) || 
						(building != null && (building.getDraft() == beachDraft || building.getDraft() == beachNearWaterDraft))))
					return true;
			}
		
		return false;
	}
	
	@Override
	public void drawOnTop(int x, int y, Tile t, Drawer d)
	{
		switch (mode)
		{
		// Mode 0 highlights each tile a drag could start from. Mode 1 marks the selected tile and
		// each tile where a drag ending there would be accepted.
		case 0:
			if (isValid(x, y))
				d.draw(Resources.IMAGE_WORLD, 0, 0, Resources.FRAME_TOOLMARK + 16 + 1);
			break;
		case 1:
			if (x == selectedX && y == selectedY)
				d.draw(Resources.IMAGE_WORLD, 0, 0, Resources.FRAME_TOOLMARK + 16);
			else
				if (isValid(selectedX, selectedY, x, y))
					d.draw(Resources.IMAGE_WORLD, 0, 0, Resources.FRAME_TOOLMARK + 16 + 1);
			break;
		default:
			break;
		}
	}
	
	@Override
	public int getIcon()
	{
		return Resources.ICON_PARK;
	}
	
	@Override
	public String getName()
	{
		return (new DraftLocalizer(city)).getTitle(beachDraft);
	}
}
