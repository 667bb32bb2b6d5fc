package info.zenromex.theotown.components.traffic;

import info.zenromex.theotown.components.traffic.shipcontroller.ShipSpawner;
import info.zenromex.theotown.draft.BuildingDraft;
import info.zenromex.theotown.draft.ShipDraft;
import info.zenromex.theotown.map.City;
import info.zenromex.theotown.map.Direction;
import info.zenromex.theotown.map.Drawer;
import info.zenromex.theotown.map.Tile;
import info.zenromex.theotown.map.objects.Building;
import info.zenromex.theotown.map.objects.Ship;
import info.zenromex.theotown.resources.Drafts;
import info.zenromex.theotown.resources.Resources;
import info.zenromex.theotown.util.DataAccessor;

import io.fenvatix.stapel2d.util.json.JsonReader;
import io.fenvatix.stapel2d.util.json.JsonWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Ships of the buildings whose draft lists ships (buoys, harbors): every day such a building sends
 * out one more ship while it has fewer than its ship count. A ship sails tile by tile over free
 * water toward the column endX within the ship radius of its home, following the coast around land,
 * and disappears there. Tile.ship holds the ship on each tile. Ship data: endX in bits 0-15, home x
 * 16-31, home y 32-47, tiles sailed 48-63.
 */
public class ShipTrafficHandler extends TrafficHandler implements ShipSpawner
{
	/**
	 * Tiles per second.
	 */
	private static final float SPEED = 0.5f;

	/**
	 * countShips and save iterate this list while holding its lock.
	 */
	private final List<Ship> ships = Collections.synchronizedList(new ArrayList<Ship>());

	public ShipTrafficHandler(City city)
	{
		super(city);
	}

	@Override
	public Ship spawn(ShipDraft draft, int startX, int startY, int endX)
	{
		Ship ship = new Ship(draft, startX, startY, 0, Resources.RND.nextInt(draft.frames.length / 4));
		// Sets only endX; home and tiles sailed start at 0, and nextDay writes the home
		// afterwards.
		ship.setData(endX);
		ships.add(ship);
		city.getTile(startX, startY).ship = ship;
		return ship;
	}

	@Override
	public void nextDay()
	{
		for (BuildingDraft draft : Drafts.BUILDINGS)
			if (draft.ships != null)
			{
				List<Building> buildings = city.getBuildings().getBuildingsOfDraft(draft);
				for (int i = 0; i < buildings.size(); i++)
				{
					Building building = buildings.get(i);
					// The water search runs only for working buildings that still have room for a
					// ship.
					int start = building.isWorking() && countShips(building) < draft.shipCount ? findWater(building) : -1;
					if (start >= 0)
					{
						// endX is within building x ± shipRadius, clamped to the map. x 40 and
						// radius 10 give 30..50.
						int endX = building.getX() + Resources.RND.nextInt(2 * draft.shipRadius + 1) - draft.shipRadius;
						endX = Math.max(0, Math.min(city.getWidth() - 1, endX));
						// findWater returns x + y * width; with width 128, 300 decodes to (44, 2).
						Ship ship = spawn(draft.ships[Resources.RND.nextInt(draft.ships.length)], start % city.getWidth(), start / city.getWidth(), endX);
						// Home x and y take 16 bits each, so only coordinates up to 65535 fit.
						ship.setData(DataAccessor.write(DataAccessor.write(ship.getData(), 16, 16, building.getX()), 16, 32, building.getY()));
					}
				}
			}
	}

	private int countShips(Building building)
	{
		int count = 0;
		synchronized (ships)
		{
			for (Ship ship : ships)
				if (DataAccessor.read(ship.getData(), 16, 16) == building.getX() && DataAccessor.read(ship.getData(), 16, 32) == building.getY())
					count++;
		}
		return count;
	}

	/**
	 * A free water tile next to the building as x + y * width, -1 if there is none.
	 */
	private int findWater(Building building)
	{
		// Scans the ring of tiles around the building, corners included.
		for (int y = building.getY() - 1; y <= building.getY() + building.getHeight(); y++)
			for (int x = building.getX() - 1; x <= building.getX() + building.getWidth(); x++)
				if (isFreeWater(x, y))
					return x + y * city.getWidth();
		return -1;
	}

	private boolean isFreeWater(int x, int y)
	{
		Tile tile = city.isValid(x, y) ? city.getTile(x, y) : null;
		return tile != null && tile.ground.isWater() && tile.ship == null && tile.building == null;
	}

	@Override
	public void update()
	{
		float step = SPEED * getFrameTime();
		// Backwards, so that removing a ship does not skip the next one.
		for (int i = ships.size() - 1; i >= 0; i--)
		{
			Ship ship = ships.get(i);
			// Capped at 1, so a blocked ship waits at the end of its tile.
			ship.setP(Math.min(1, ship.getP() + step));
			if (ship.getP() < 1)
				continue;
			// The tile just reached; with direction 0 this is the ship's own tile.
			int x = ship.getX() + Direction.differenceX(ship.getDir());
			int y = ship.getY() + Direction.differenceY(ship.getDir());
			long data = ship.getData();
			int sailed = (int) DataAccessor.read(data, 16, 48);
			// Ships that have wandered more than four map widths are removed as well; with width
			// 128, that is after 513 tiles.
			if (x == DataAccessor.read(data, 16, 0) || sailed > 4 * city.getWidth())
			{
				remove(i);
				continue;
			}
			int dir = nextDir(x, y, (int) DataAccessor.read(data, 16, 0), ship.getDir());
			// With no free tile the ship keeps p at 1 and tries again next frame.
			if (dir != 0)
			{
				// The tile mark is cleared before setTarget and set after it, so it follows the
				// ship's coordinates.
				city.getTile(ship.getX(), ship.getY()).ship = null;
				ship.setTarget(dir);
				ship.setData(DataAccessor.write(data, 16, 48, sailed + 1));
				city.getTile(ship.getX(), ship.getY()).ship = ship;
			}
		}
	}

	/**
	 * Heads for endX; where land is in the way it goes along the coast, and it turns back only if
	 * nothing else is free. 0 if the ship has to wait.
	 */
	private int nextDir(int x, int y, int endX, int dir)
	{
		// Direction 1 when endX lies at a larger x, otherwise 4.
		int main = endX > x ? 1 : 4;
		int side = Resources.RND.nextBoolean() ? 2 : 8;
		int[] options = { main, side, Direction.opposite(side), Direction.opposite(main) };
		// The first pass excludes going back the way it came; the second allows it, as a last
		// resort.
		for (int pass = 0; pass < 2; pass++)
			for (int option : options)
				if ((pass == 1 || option != Direction.opposite(dir)) && isFreeWater(x + Direction.differenceX(option), y + Direction.differenceY(option)))
					return option;
		return 0;
	}

	private void remove(int index)
	{
		Ship ship = ships.remove(index);
		ship.setInvalid();
		Tile tile = city.getTile(ship.getX(), ship.getY());
		// Cleared only if the tile still holds this ship.
		if (tile.ship == ship)
			tile.ship = null;
	}

	public void draw(int x, int y, Tile tile, Ship ship, Drawer drawer)
	{
		int dir = Direction.rotateCW(ship.getDir(), drawer.rotation);
		int look = Direction.rotateCW(ship.getDir() != 0 ? ship.getDir() : 1, drawer.rotation);
		float p = ship.getP();
		float dx = Direction.differenceX(dir) * p, dy = Direction.differenceY(dir) * p;
		drawer.draw(Resources.IMAGE_WORLD, 16 + (dx + dy) * 16, (dx - dy) * 8 - drawer.baseTerrainHeight * 12,
				ship.getDraft().frames[4 * ship.getFrame() + Direction.toIndex(look)]);
	}

	@Override
	public void reset()
	{
		while (!ships.isEmpty())
			remove(ships.size() - 1);
	}

	public List<Ship> getShips()
	{
		return ships;
	}

	@Override
	public void load(JsonReader src) throws IOException
	{
		while (src.hasNext())
		{
			if (!src.nextName().equals("ships"))
			{
				src.skipValue();
				continue;
			}
			src.beginArray();
			while (src.hasNext())
			{
				src.beginObject();
				Ship ship = new Ship(src);
				src.endObject();
				ships.add(ship);
				// Ships mark their tile on load, since no prepare does so.
				city.getTile(ship.getX(), ship.getY()).ship = ship;
			}
			src.endArray();
		}
	}

	@Override
	public void save(JsonWriter dest) throws IOException
	{
		dest.name("ships").beginArray();
		synchronized (ships)
		{
			for (Ship ship : ships)
			{
				dest.beginObject();
				ship.save(dest);
				dest.endObject();
			}
		}
		dest.endArray();
	}
}
