/*
 * Base for tools that toggle a place of action of a fixed type in the traffic component. A click
 * registers the clicked tile at its base terrain height and one level above. Roads are drawn with
 * the traffic overlay placed between the road body and its foreground.
 */
package info.zenromex.theotown.tools;

import info.zenromex.theotown.components.DefaultTraffic;
import info.zenromex.theotown.map.Drawer;
import info.zenromex.theotown.map.MapArea;
import info.zenromex.theotown.map.Tile;
import info.zenromex.theotown.map.objects.Road;
import info.zenromex.theotown.resources.Resources;

public abstract class AlertTool extends BuildTool
{
	private int type;
	
	public AlertTool(int type)
	{
		this.type = type;
	}
	
	@Override
	public int getIcon()
	{
		return Resources.ICON_ALERT;
	}
	
	@Override
	public void onClick(int x, int y, Tile t, float px, float py, int mx, int my) 
	{
		MapArea target = new MapArea();
		target.add(x, y, t, t.ground.getBaseTerrainHeight());
		target.add(x, y, t, t.ground.getBaseTerrainHeight() + 1);
		
		DefaultTraffic traffic = (DefaultTraffic) city.getComponent(7);
		traffic.addOrRemovePlaceOfAction(type, target);	
	}
	
	@Override
	public void drawRoad(int x, int y, Tile tile, Drawer d, int level)
	{
		Road r = tile.getRoad(level);
		if (r != null)
		{
			// This order keeps traffic above the road surface but under the road's foreground
			// layer.
			r.draw(d, tile.ground.isWater());
			traffic.drawRoad(x, y, r, d);
			r.drawForeground(d);
		}
	}
}
