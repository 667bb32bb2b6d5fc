/*
 * Build tool whose click does nothing; it only marks every tile whose level-0 road has a lane
 * draft. The mark is one of three frames, chosen by whether the airport counts the tile in its
 * lanes, its virtual lanes or neither. bind must run before any drawing, because it fetches the
 * airport component that drawOnTop queries.
 */
package info.zenromex.theotown.tools;

import info.zenromex.theotown.components.airport.DefaultAirport;
import info.zenromex.theotown.map.City;
import info.zenromex.theotown.map.Drawer;
import info.zenromex.theotown.map.Tile;
import info.zenromex.theotown.map.objects.Road;
import info.zenromex.theotown.resources.Resources;

import io.fenvatix.stapel2d.drawing.Colors;
import io.fenvatix.stapel2d.drawing.Engine;

public class AirportLaneTool extends BuildTool
{
	private DefaultAirport airport;
	
	@Override
	public void bind(City city)
	{
		super.bind(city);
		
		airport = (DefaultAirport) city.getComponent(19);
	}
	
	@Override
	public void onClick(int x, int y, Tile t, float px, float py, int mx, int my)
	{
		
	}
	
	@Override
	public void drawOnTop(int x, int y, Tile t, Drawer d)
	{
		Road road = t.getRoad(0);
		if (road != null && DefaultAirport.LANE_ROADS.contains(road.draft))
		{
			Engine engine = d.engine;
			// The parity of x + y alternates two tints in a checkerboard. The colour is reset to
			// white afterwards so that later drawing is not tinted.
			engine.setColor(((x + y) % 2 == 0) ? Colors.WHITE: Colors.LIGHT_GRAY);
			if (airport.isTileInLanes(x, y))
				d.draw(Resources.IMAGE_WORLD, 0, 0, Resources.FRAME_TOOLMARK + 16 + 5);
			else if (airport.isTileInVirtualLanes(x, y))
				d.draw(Resources.IMAGE_WORLD, 0, 0, Resources.FRAME_TOOLMARK + 16 + 1);
			else
				d.draw(Resources.IMAGE_WORLD, 0, 0, Resources.FRAME_TOOLMARK + 16 + 2);
			engine.setColor(Colors.WHITE);
		}
	}
	
	@Override
	public int getIcon()
	{
		return Resources.ICON_AIRPORT;
	}
	
	@Override
	public String getName()
	{
		return city.getTranslator().translate(1190);
	}
}
