package info.zenromex.theotown.components.traffic;

import info.zenromex.theotown.components.traffic.traincontroller.TrainSpawner;
import info.zenromex.theotown.draft.BuildingType;
import info.zenromex.theotown.draft.TrainDraft;
import info.zenromex.theotown.map.City;
import info.zenromex.theotown.map.Direction;
import info.zenromex.theotown.map.Drawer;
import info.zenromex.theotown.map.Tile;
import info.zenromex.theotown.map.TrainPathfinding;
import info.zenromex.theotown.map.objects.Building;
import info.zenromex.theotown.map.objects.Rail;
import info.zenromex.theotown.map.objects.Train;
import info.zenromex.theotown.map.objects.Way;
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
 * Passenger trains on rail levels 0 and 1. Every day each working railway station with rails on
 * its tiles and no train of its own gets one, which then shuttles between the stations of its rail
 * level, taking the waiting passengers of every station it reaches. Train coordinates are cells
 * (half tiles), as in TrainPathfinding. Train data: home station x in bits 0-9, y 10-19, target
 * station x 20-29, y 30-39.
 */
public class TrainTrafficHandler extends TrafficHandler implements TrainSpawner
{
	/**
	 * Cells per second at full speed, and the cells before the end of a way at which a train
	 * brakes.
	 */
	private static final float SPEED = 3f;
	/**
	 * A way of 10 steps with the train at index 6 leaves 4, so the train brakes from there on.
	 */
	private static final int BRAKE = 4;

	/**
	 * draw, save and hasTrain iterate while holding the list's lock, so adds and removes from
	 * other threads cannot interleave with them.
	 */
	private final List<Train> trains = Collections.synchronizedList(new ArrayList<Train>());
	private final TrainPathfinding pathfinding;

	public TrainTrafficHandler(City city)
	{
		super(city);
		pathfinding = new TrainPathfinding(city);
	}

	/**
	 * Places the train at the last car's cell and lets it drive up to the first car's tile.
	 */
	@Override
	public void spawn(TrainDraft draft, int firstCarX, int firstCarY, int lastCarX, int lastCarY, long id)
	{
		// The train starts at the last car's cell with a progress of 0.
		Train train = new Train(draft, lastCarX, lastCarY, id, 0);
		// Cells are halved into the tile; a level-1 rail there makes it an elevated train.
		train.setGroundLevel(city.getTile(firstCarX / 2, firstCarY / 2).getRail(1) != null ? 1 : 0);
		trains.add(train);
		driveTo(train, firstCarX / 2, firstCarY / 2);
	}

	/**
	 * Sends the train to tile (targetX, targetY) from the cell it has reached; without a way it is
	 * removed.
	 */
	@Override
	public void driveTo(Train train, int targetX, int targetY)
	{
		int x = train.getX(), y = train.getY();
		// With a progress of 1 the train has already reached the next cell in its direction, so
		// the way starts from that cell.
		if (train.getP() >= 1)
		{
			x += Direction.differenceX(train.getCurrentDir());
			y += Direction.differenceY(train.getCurrentDir());
		}
		// The ground level has to be set before calculate, so the way only follows rails of the
		// train's level.
		pathfinding.setGroundLevel(train.getGroundLevel());
		pathfinding.setStart(x, y);
		pathfinding.setTarget(targetX, targetY);
		pathfinding.calculate();
		if (!pathfinding.hasResult())
		{
			// This can also happen right after spawn, which has already added the train.
			remove(train);
			return;
		}
		train.driveTo(pathfinding.getResult());
		// The new way starts at the cell the way was computed from, so progress begins again.
		train.setP(0);
	}

	@Override
	public void remove(Train train)
	{
		train.setInvalid();
		trains.remove(train);
	}

	@Override
	public void nextDay()
	{
		List<Building> stations = city.getBuildings().getBuildingsOfType(BuildingType.RAILWAY_STATION);
		// With no train drafts, nextInt(0) would throw, so no station gets a train.
		for (int i = 0; i < stations.size() && !Drafts.TRAINS.isEmpty(); i++)
		{
			Building station = stations.get(i);
			if (!station.isWorking() || hasTrain(station))
				continue;
			// Level 1 is tried first, so a station with rails on both levels gets an elevated
			// train.
			for (int level = 1; level >= 0; level--)
			{
				int tile = getRailTile(station, level);
				if (tile >= 0)
				{
					// Home and target are both this station; 10 bits allow coordinates up to 1023.
					// A station at (5, 7) gives 5 | 7 << 10 | 5 << 20 | 7 << 30.
					long data = DataAccessor.write(DataAccessor.write(0, 10, 0, station.getX()), 10, 10, station.getY());
					data = DataAccessor.write(DataAccessor.write(data, 10, 20, station.getX()), 10, 30, station.getY());
					// The tile index is turned into cells: with a width of 100, tile 305 is tile
					// (5, 3) and cell (10, 6).
					int x = 2 * (tile % city.getWidth()), y = 2 * (tile / city.getWidth());
					spawn(Drafts.TRAINS.get(Resources.RND.nextInt(Drafts.TRAINS.size())), x, y, x, y, data);
					break;
				}
			}
		}
	}

	@Override
	public void update()
	{
		// Cells to move this frame; a frame time of 0.02 s gives 3 * 0.02 = 0.06.
		float time = SPEED * getFrameTime();
		// The list is walked backwards, so removing the current train does not skip another one.
		// Other callers such as reset can shrink it between steps, which the size check covers.
		for (int i = trains.size() - 1; i >= 0; i--)
		{
			if (i >= trains.size())
				continue;
			Train train = trains.get(i);
			Way way = train.getWay();
			if (way != null && way.size() - train.getWayIndex() <= BRAKE)
				train.decrementSpeed(time);
			else
				train.incrementSpeed(time);
			// A train whose tile lost its rail on the train's level, for example because it was
			// demolished, disappears.
			if (city.getTile(train.getX() / 2, train.getY() / 2).getRail(train.getGroundLevel()) == null)
				remove(train);
			else if (train.move(time))
				arrive(train);
		}
	}

	/**
	 * The passengers of the reached station get on, then the train leaves for another station.
	 */
	private void arrive(Train train)
	{
		long data = train.getData();
		// Boarding is capped by the capacity of the draft; a target that is gone is skipped.
		Building target = getStation(data, 20);
		if (target != null)
			target.removeWaiters(train.getDraft().capacity);
		List<Building> candidates = new ArrayList<Building>();
		List<Building> stations = city.getBuildings().getBuildingsOfType(BuildingType.RAILWAY_STATION);
		// The station just reached never becomes the next target, and only stations with a rail on
		// the train's level count.
		for (int i = 0; i < stations.size(); i++)
			if (stations.get(i) != target && getRailTile(stations.get(i), train.getGroundLevel()) >= 0)
				candidates.add(stations.get(i));
		// Without its home station, a train ends here even when other stations are left.
		if (getStation(data, 0) == null || candidates.isEmpty())
		{
			remove(train);
			return;
		}
		Building next = candidates.get(Resources.RND.nextInt(candidates.size()));
		// Only bits 20-39 change, so the home station is kept.
		train.setData(DataAccessor.write(DataAccessor.write(data, 10, 20, next.getX()), 10, 30, next.getY()));
		int tile = getRailTile(next, train.getGroundLevel());
		driveTo(train, tile % city.getWidth(), tile / city.getWidth());
	}

	/**
	 * The station whose origin is stored at bit offset in the data, null if it no longer exists.
	 */
	private Building getStation(long data, int offset)
	{
		int x = (int) DataAccessor.read(data, 10, offset);
		int y = (int) DataAccessor.read(data, 10, offset + 10);
		// isValid keeps stale coordinates off the map. The origin check rejects another building
		// that covers this tile, as well as a station rebuilt elsewhere.
		Building building = city.isValid(x, y) ? city.getTile(x, y).building : null;
		return building != null && building.getX() == x && building.getY() == y ? building : null;
	}

	private boolean hasTrain(Building station)
	{
		// Iterating a synchronized list needs its lock.
		synchronized (trains)
		{
			for (Train train : trains)
				if (getStation(train.getData(), 0) == station)
					return true;
		}
		return false;
	}

	/**
	 * The first tile of the building with a rail on the level as x + y * width, -1 if none.
	 */
	private int getRailTile(Building building, int level)
	{
		// Rows are scanned top to bottom, and each row left to right.
		for (int y = building.getY(); y < building.getY() + building.getHeight(); y++)
			for (int x = building.getX(); x < building.getX() + building.getWidth(); x++)
				if (city.getTile(x, y).getRail(level) != null)
					return x + y * city.getWidth();
		return -1;
	}

	/**
	 * Draws the parts of nearby trains that are on the rail of this tile; a train reaches back at
	 * most eight cells.
	 */
	public void draw(int x, int y, Tile tile, int groundLevel, Drawer drawer)
	{
		Rail rail = tile.getRail(groundLevel);
		if (rail == null)
			return;
		synchronized (trains)
		{
			for (int i = 0; i < trains.size(); i++)
			{
				Train train = trains.get(i);
				// 4 tiles are 8 cells, matching the reach of a train.
				if (train.getGroundLevel() == groundLevel && Math.abs(train.getX() / 2 - x) <= 4 && Math.abs(train.getY() / 2 - y) <= 4)
					for (int cell = 0; cell < 4; cell++)
						train.draw(drawer, cell % 2, cell / 2, rail);
			}
		}
	}

	@Override
	public void reset()
	{
		trains.clear();
	}

	public List<Train> getTrains()
	{
		return trains;
	}

	@Override
	public void load(JsonReader src) throws IOException
	{
		while (src.hasNext())
		{
			// Unknown names are skipped, so extra keys in the save do no harm.
			if (!src.nextName().equals("trains"))
			{
				src.skipValue();
				continue;
			}
			src.beginArray();
			while (src.hasNext())
			{
				src.beginObject();
				Train train = new Train(src, city);
				src.endObject();
				// A train whose draft could not be found is left out.
				if (train.getDraft() != null)
					trains.add(train);
			}
			src.endArray();
		}
	}

	@Override
	public void save(JsonWriter dest) throws IOException
	{
		// "trains" is the only name load reads.
		dest.name("trains").beginArray();
		synchronized (trains)
		{
			for (Train train : trains)
			{
				dest.beginObject();
				train.save(dest);
				dest.endObject();
			}
		}
		dest.endArray();
	}
}
