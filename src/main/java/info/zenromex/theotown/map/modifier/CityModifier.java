/*
 * Applies and checks every tile edit on a City. The isBuildable overloads decide whether trees,
 * wires, pipes, rails, buildings, zones and bus stops may be placed. The matching build, remove
 * and destroy methods then change the tiles and the city's object lists. Road work goes through
 * the RoadBuilder that is created here and handed this modifier; a TerrainBuilder is created the
 * same way. Each edit keeps derived state in step: wire, pipe and rail frames are recomputed from
 * neighbour masks, zone sizes and the zone and water counters are updated, and every change to a
 * tile's influence contribution is wrapped in a removeTileInfluence/addTileInfluence pair.
 */
package info.zenromex.theotown.map.modifier;

import com.badlogic.gdx.Gdx;

import info.zenromex.theotown.components.DefaultBudget;
import info.zenromex.theotown.components.DefaultDate;
import info.zenromex.theotown.components.DefaultInfluence;
import info.zenromex.theotown.components.transition.TransitionRunner;
import info.zenromex.theotown.crossplatform.TheoTown;
import info.zenromex.theotown.draft.AnimationDraft;
import info.zenromex.theotown.draft.BuildingDraft;
import info.zenromex.theotown.draft.BuildingType;
import info.zenromex.theotown.draft.BusStopDraft;
import info.zenromex.theotown.draft.Composition;
import info.zenromex.theotown.draft.Draft;
import info.zenromex.theotown.draft.GroundDraft;
import info.zenromex.theotown.draft.PipeDraft;
import info.zenromex.theotown.draft.RailDraft;
import info.zenromex.theotown.draft.RoadDecorationDraft;
import info.zenromex.theotown.draft.TreeDraft;
import info.zenromex.theotown.draft.UpgradeDraft;
import info.zenromex.theotown.draft.WireDraft;
import info.zenromex.theotown.draft.ZoneDraft;
import info.zenromex.theotown.map.City;
import info.zenromex.theotown.map.Direction;
import info.zenromex.theotown.map.Tile;
import info.zenromex.theotown.map.ZoneManager;
import info.zenromex.theotown.map.components.BuildMask;
import info.zenromex.theotown.map.components.CityComponent;
import info.zenromex.theotown.map.objects.Building;
import info.zenromex.theotown.map.objects.BusStop;
import info.zenromex.theotown.map.objects.Ground;
import info.zenromex.theotown.map.objects.Pipe;
import info.zenromex.theotown.map.objects.Rail;
import info.zenromex.theotown.map.objects.Road;
import info.zenromex.theotown.map.objects.Tree;
import info.zenromex.theotown.map.objects.Wire;
import info.zenromex.theotown.resources.Drafts;
import info.zenromex.theotown.resources.Resources;
import info.zenromex.theotown.resources.Settings;
import info.zenromex.theotown.scripting.ScriptingEnvironment;
import info.zenromex.theotown.util.PackedInt;

import io.fenvatix.stapel2d.util.IntList;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public class CityModifier {
	/**
	 * Looked up once when the class loads; destroy sets it as the occupation of flat ground-level
	 * roads that it leaves standing.
	 */
	public final static AnimationDraft WASTE_ON_ROAD = Drafts.get("$animationwaste00", AnimationDraft.class);
	/**
	 * The map that every query and edit here works on; it is package-private, and the builders
	 * created below receive this modifier.
	 */
	City city;
	/**
	 * Resolved lazily by ensureInfluence from component 2 of the city; while it stays null the
	 * influence bracket methods do nothing.
	 */
	private DefaultInfluence influence;
	
	private RoadBuilder roadBuilder;
	private TerrainBuilder terrainBuilder;
	
	/**
	 * Both builders get this modifier, so their work and the queries here share one city.
	 */
	public CityModifier(City city) {
		this.city = city;
		roadBuilder = new RoadBuilder(this);
		terrainBuilder = new TerrainBuilder(this);
	}
	
	public RoadBuilder getRoadBuilder() {
		return roadBuilder;
	}
	
	public TerrainBuilder getTerrainBuilder() {
		return terrainBuilder;
	}
	
	// === << property >> ===
	
	public boolean isValid(int x, int y) {
		return city.isValid(x, y);
	}
	
	public boolean isWater(int x, int y) {
		// isWater and isLand both return false off the map, so they are not complements: an
		// invalid position is neither land nor water.
		return isValid(x, y) && city.getTile(x, y).ground.isWater();
	}
	
	public boolean isLand(int x, int y) {
		return isValid(x, y) && !city.getTile(x, y).ground.isWater();
	}
	
	public boolean isTree(int x, int y) {
		return isValid(x, y) && city.getTile(x, y).tree != null;
	}
	
	public boolean isRoad(int x, int y) {
		// Counts only a road that Tile.hasVisibleRoad reports, not every road level on the tile.
		return isValid(x, y) && city.getTile(x, y).hasVisibleRoad();
	}
	
	public boolean isZone(int x, int y) {
		return isValid(x, y) && city.getTile(x, y).zone != null;
	}
	
	public boolean isWire(int x, int y) {
		return isValid(x, y) && city.getTile(x, y).hasWire();
	}
	
	public boolean isPipe(int x, int y) {
		return isValid(x, y) && city.getTile(x, y).pipe != null;
	}
	
	public boolean isBuilding(int x, int y) {
		return isValid(x, y) && city.getTile(x, y).building != null;
	}
	
	/**
	 * The water flag names the target: true asks whether this tile may become water, false whether
	 * it may become land. A tile under a building qualifies only when that building is unlocked
	 * and of an RCI type. Becoming water needs a land tile whose ground draft is not dry and with
	 * no slope on it or its four neighbours; becoming land only needs the tile to be water now.
	 * Example: a flat land tile beside a sloped tile returns false for water.
	 */
	public boolean isTerrainBuildable(boolean water, int x, int y) {
		if (!isValid(x, y))
			return false;
		Tile tile = city.getTile(x, y);
		Building building = tile.building;
		if (water && tile.ground.draft.dry)
			return false;
		if (building != null) {
			if (building.isLocked() || !building.getDraft().buildingType.isRCI())
				return false;
		}
		if (water)
			return isLand(x, y) && !isNearSlope(x, y);
		else
			return isWater(x, y);
	}
	
	/**
	 * Looks at the tile itself and its four orthogonal neighbours (direction bits 1, 2, 4 and 8).
	 * Diagonal neighbours and off-map tiles are not checked, so a tile on the map edge is judged
	 * only by the neighbours that exist.
	 */
	public boolean isNearSlope(int x, int y) {
		if (city.isValid(x, y) && !city.getTile(x, y).ground.isFlat())
			return true;
		for (int dir = 1; dir <= 8; dir *= 2) {
			int nx = x + Direction.differenceX(dir);
			int ny = y + Direction.differenceY(dir);
			if (city.isValid(nx, ny) && !city.getTile(nx, ny).ground.isFlat())
				return true;
		}
		return false;
	}
	
	/**
	 * Without a BuildMask component at index 14 every tile is accessible; otherwise the mask
	 * decides.
	 */
	public boolean haveAccess(int x, int y) {
		BuildMask buildMask = (BuildMask) city.getComponent(14);
		return buildMask == null || buildMask.accessGranted(x, y);
	}
	
	/**
	 * Breadth-first fill that gives one bridge type to a whole connected bridge. Starting at r, it
	 * visits neighbouring road pieces of the same draft along the road's own align bits and sets
	 * each one's bridgeType to bridgeType modulo the draft's bridge count. A neighbour is enqueued
	 * only while its type still differs and it is raised (level above 0) or a ramp at level 0, so
	 * flat ground roads end the fill and already changed pieces are not revisited.
	 */
	public void setBridge(Road r, int bridgeType) {
		Queue<Road> q = new LinkedList<Road>();
		q.add(r);
		while (!q.isEmpty()) {
			Road road = q.poll();
			Tile tile = city.getTile(road.x, road.y);
			road.bridgeType = bridgeType % road.draft.countBridges();
			int align = road.getAlign();
			if (road.draft.oneWay)
				align |= 0xF;
			for (int dir = 1; dir <= 8; dir *= 2) {
				if (Direction.isIn(dir, align)) {
					int nx = road.x + Direction.differenceX(dir);
					int ny = road.y + Direction.differenceY(dir);
					if (!city.isValid(nx, ny))
						continue;
					// Absolute height of the connection: the road's level plus the terrain base
					// height of its tile, one higher when this piece ramps up toward dir. Example:
					// level 1 on base height 2, ramping toward dir, gives 4.
					int abslvl = road.level + tile.ground.getBaseTerrainHeight();
					if (road.dLevel == dir)
						abslvl++;
					Tile nTile = city.getTile(nx, ny);
					// At the same height the neighbour is accepted when it is flat or ramps in the
					// same direction. Otherwise the search looks one level lower for a piece that
					// ramps back up toward this one, meaning its dLevel is the opposite of dir.
					Road nr = nTile.getAbsoluteRoad(abslvl);
					if (nr == null) {
						nr = nTile.getAbsoluteRoad(abslvl - 1);
						if (nr != null && nr.dLevel != Direction.opposite(dir))
							nr = null;
					}
					else if (nr.dLevel != 0 && nr.dLevel != dir)
						nr = null;
					// Comparing against the reduced type means a piece that already has it is
					// skipped, which keeps the queue finite.
					if (nr != null && nr.draft == road.draft && nr.bridgeType != bridgeType % road.draft.countBridges()
							&& (nr.level > 0 || nr.dLevel != 0 && nr.level == 0))
						q.add(nr);
				}
			}
		}
	}
	
	/**
	 * Turns one tile into water or plain ground; it does not call isTerrainBuildable itself. It
	 * first clears what the tile holds: wires on levels 0 to 3 lose their pile or are removed via
	 * removePunch, and the ground-level road, the tree and the building go. The zone is unmarked.
	 * The tile's Ground object is changed in place and returned.
	 */
	public Ground buildTerrain(boolean water, int x, int y) {
		Tile tile = city.getTile(x, y);
		for (int level = 0; level < 4; level++) {
			Wire wire = tile.getWire(level);
			if (wire != null)
				removePunch(wire, x, y);
		}
		if (tile.getRoad(0) != null)
			roadBuilder.remove(x, y, tile, 0);
		if (tile.tree != null)
			remove(tile.tree, x, y);
		if (tile.building != null)
			remove(tile.building);
		markZone(null, x, y);
		
		GroundDraft draft = (GroundDraft)Drafts.ALL.get(water ? "$water00" : "$ground00");
		// A random frame of the new ground draft, chosen uniformly from its frames.
		int frame = Resources.RND.nextInt(draft.frames.length);
		// Keeps the city's water tile count exact: minus one if the tile was water, plus one if it
		// becomes water. Water to water or land to land leaves the count unchanged, and land to
		// water adds one.
		city.setWaterTiles(city.getWaterTiles() - (tile.ground.isWater() ? 1 : 0) + (water ? 1 : 0));
		tile.ground.setDraft(draft);
		tile.ground.setFrame(frame);
		tile.tree = null;
		// A tile's water border depends on its neighbours, so the whole 3x3 block around the
		// changed tile is recomputed.
		for (int iy = -1; iy <= 1; iy++)
			for (int ix = -1; ix <= 1; ix++)
				adjustGroundWaterBorder(x + ix, y + iy);
		return tile.ground;
	}
	
	/**
	 * A tree needs valid land with access, no building, no ground-level rail, and no road at
	 * levels 0 or 1. A road at level -1 is allowed only when it is not a ramp (dLevel 0), and any
	 * road pile from the tree's buildHeight up to level 16 blocks it. A rail at level 1 is
	 * tolerated in two cases: the tree supports slopes, or the rail has no pile, the tree's
	 * buildHeight is at most 2 and the ground's getUpDirs is 0.
	 */
	public boolean isBuildable(TreeDraft t, int x, int y) {
		if (!isLand(x, y) || !haveAccess(x, y))
			return false;
		Tile tile = city.getTile(x, y);
		Road ru = tile.getRoad(-1);
		Road r0 = tile.getRoad(0);
		Road r1 = tile.getRoad(1);
		for (int i = t.buildHeight; i <= 16; i++) {
			Road road = tile.getRoad(i);
			if (road != null && road.isPile())
				return false;
		}
		return (ru == null || ru.dLevel == 0) && r0 == null && r1 == null
				&& tile.building == null && tile.getRail(0) == null
				&& (tile.getRail(1) == null
				|| !tile.getRail(1).isPile() && t.buildHeight <= 2 && tile.ground.getUpDirs() == 0
				|| t.supportsSlope);
	}
	
	/**
	 * Wires run only in straight horizontal or vertical lines, so a diagonal pair of endpoints
	 * fails, and both ends must be able to hold a pile. Along the line, an existing wire on the
	 * same level that cannot hold a pile must already have the line's direction in its frame. A
	 * ground ramp blocks level-0 wires, zones and buildings block every wire of level 0 or above,
	 * and every tile needs access.
	 */
	public boolean isBuildable(WireDraft w, int sx, int sy, int tx, int ty) {
		// dx and dy are -1, 0 or 1, and length counts steps, so the line covers length + 1 tiles.
		// Example: (2,5) to (2,1) gives dx 0, dy -1, length 4, five tiles.
		int dx = (int)Math.signum(tx - sx), dy = (int)Math.signum(ty - sy);
		int length = Math.max(Math.abs(tx - sx), Math.abs(ty - sy));
		int dir = Direction.fromDifferential(dx, dy);
		int level = w.level;
		if (dx != 0 && dy != 0)
			return false;
		if (!isWirePileBuildable(sx, sy, level))
			return false;
		if (!isWirePileBuildable(tx, ty, level))
			return false;
		for (int i = 0; i <= length; i++) {
			int x = sx + i * dx;
			int y = sy + i * dy;
			Tile tile = city.getTile(x, y);
			Wire wire = tile.getWire(level);
			Road road0 = tile.getRoad(0);
			if (wire != null && !isWirePileBuildable(x, y, level) && !Direction.isIn(dir, wire.getFrame()))
				return false;
			if (road0 != null && road0.dLevel != 0 && level == 0)
				return false;
			if ((isZone(x, y) || isBuilding(x, y)) && level >= 0)
				return false;
			if (!haveAccess(x, y))
				return false;
		}
		return true;
	}
	
	/**
	 * Underground wires (negative level) can always have a pile. Otherwise the tile must be land
	 * with no ground road, building or zone, and wires above level 0 also need the tile free of a
	 * level-1 road and a level-1 rail.
	 */
	private boolean isWirePileBuildable(int x, int y, int level) {
		Tile tile = city.getTile(x, y);
		Road r0 = tile.getRoad(0);
		Road r1 = tile.getRoad(1);
		return level < 0 || isLand(x, y) && r0 == null && (level <= 0 || r1 == null && tile.getRail(1) == null) && !isBuilding(x, y) && !isZone(x, y);
	}
	
	/**
	 * Pipes only need a straight line between valid endpoints and access on every tile; ground,
	 * roads and buildings are not checked here.
	 */
	public boolean isBuildable(PipeDraft p, int sx, int sy, int tx, int ty) {
		int dx = (int)Math.signum(tx - sx), dy = (int)Math.signum(ty - sy);
		int length = Math.max(Math.abs(tx - sx), Math.abs(ty - sy));
		int dir = Direction.fromDifferential(dx, dy);
		if (dx != 0 && dy != 0)
			return false;
		if (!isValid(sx, sy))
			return false;
		if (!isValid(tx, ty))
			return false;
		for (int i = 0; i <= length; i++) {
			int x = sx + i * dx;
			int y = sy + i * dy;
			if (!haveAccess(x, y))
				return false;
		}
		return true;
	}
	
	/**
	 * Rails run in straight lines, and both endpoints must be land with no visible road and no
	 * overground wire. Each tile on the line must be flat at the start tile's base height unless
	 * the draft supports slopes. It must not hold a level-2 road, a level-1 ramp, a level-1 wire
	 * pile or a military zone. A building of zone OTHER, or one that is untouchable or locked,
	 * blocks the tile unless a rail at the draft's groundLevel is already there.
	 */
	public boolean isBuildable(RailDraft r, int sx, int sy, int tx, int ty) {
		if (sx != tx && sy != ty)
			return false;
		if (!isValid(sx, sy) || !isValid(tx, ty))
			return false;
		Tile st = city.getTile(sx, sy);
		Tile tt = city.getTile(tx, ty);
		if (isWater(sx, sy) || isWater(tx, ty))
			return false;
		if (isRoad(sx, sy) || isRoad(tx, ty))
			return false;
		if (st.hasOvergroundWire() || tt.hasOvergroundWire())
			return false;
		int dx = (int)Math.signum(tx - sx), dy = (int)Math.signum(ty - sy);
		int length = Math.max(Math.abs(tx - sx), Math.abs(ty - sy));
		int dir = Direction.fromDifferential(dx, dy);
		boolean ground = r.onGround;
		int groundLevel = r.groundLevel;
		int level = st.ground.getBaseTerrainHeight();
		for (int i = 0; i <= length; i++) {
			int x = sx + i * dx;
			int y = sy + i * dy;
			Tile tile = city.getTile(x, y);
			Wire w1 = tile.getWire(1);
			if ((!tile.ground.isFlat() || tile.ground.getBaseTerrainHeight() != level) && !r.supportsSlope)
				return false;
			if (!isRail(x, y, groundLevel) && tile.building != null && (tile.building.getZone() == ZoneManager.OTHER || tile.building.isUntouchable() || tile.building.isLocked()))
				return false;
			Road road = tile.getRoad(2);
			if (road != null)
				return false;
			road = tile.getRoad(1);
			if (road != null && road.dLevel != 0)
				return false;
			if (w1 != null && w1.isPunch())
				return false;
			// An existing rail that would become a junction is refused on tiles with a road or
			// overground wire; a junction here means more than two directions once the line's axis
			// is added to its neighbour mask. Example: a rail with neighbours at x + 1 and x - 1
			// (mask 1|4), crossed by a vertical line, gets four directions.
			if (isRail(x, y, groundLevel) && Direction.countDirections(Direction.union(getRailMask(x, y, groundLevel), Direction.union(dir, Direction.opposite(dir)))) > 2 && (isRoad(x, y) || tile.hasOvergroundWire()))
				return false;
			if (tile.zone == ZoneManager.MILITARY)
				return false;
		}
		return true;
	}
	
	// === << build >> ===
	
	public List<Rail> build(RailDraft railDraft, int sx, int sy, int tx, int ty) {
		// Lays a straight rail without validation. Each tile loses road piles on levels 3 to 16,
		// its tree, any building other than a railway station, and its zone, then gets a rail at
		// the draft's groundLevel or extends the one already there. The first tile's frame points
		// along the line, inner tiles get both directions and the last tile points back; a
		// zero-length line gets frame 0. Existing rails OR the new bits into their frame, so
		// crossings keep their old arms.
		List<Rail> rails = new ArrayList<Rail>();
		int dx = (int)Math.signum(tx - sx), dy = (int)Math.signum(ty - sy);
		int length = Math.max(Math.abs(tx - sx), Math.abs(ty - sy));
		int dir = Direction.fromDifferential(dx, dy);
		if (length == 0)
			dir = 0;
		int lastPile = 0;
		for (int i = 0; i <= length; i++) {
			int x = sx + i * dx;
			int y = sy + i * dy;
			Tile tile = city.getTile(x, y);
			for (int level = 3; level <= 16; level++)
				roadBuilder.removePile(x, y, tile, level);
			// Each tile's influence is removed before its contents change and added back at the
			// end of the iteration.
			removeTileInfluence(x, y);
			tile.tree = null;
			if (isBuilding(x, y) && tile.building.getBuildingType() != BuildingType.RAILWAY_STATION)
				remove(tile.building);
			markZone(null, x, y);
			int align = i == 0 ? dir : (i < length ? (dir | Direction.opposite(dir)) : Direction.opposite(dir));
			Rail rail = tile.getRail(railDraft.groundLevel);
			if (rail == null) {
				rail = new Rail(railDraft, x, y);
				rail.setPile(false);
				city.getRails().add(rail);
				tile.setRail(railDraft.groundLevel, rail);
				rail.setFrame(align);
			} else {
				rail.setFrame(rail.getFrame() | align);
			}
			// Piles go on both ends, then on the first inner tile at least pileDistance past the
			// last pile that has no road, water or overground wire. A rail that already is a pile
			// also resets the count. Example: pileDistance 3 with a road on tile 3 gives piles at
			// 0, 4, 7 and so on.
			if (i == 0 || i == length)
				rail.setPile(true);
			else if (i - lastPile >= railDraft.pileDistance && !isRoad(x, y) && !isWater(x, y) && !tile.hasOvergroundWire())
				rail.setPile(true);
			if (rail.isPile())
				lastPile = i;
			rails.add(rail);
			addTileInfluence(x, y);
		}
		return null;
	}
	
	public boolean isBuildable(BuildingDraft b, int ix, int iy) {
		// Uses frame 0 and applies all zone and road rules.
		return isBuildable(b, ix, iy, false, false, 0);
	}
	
	/**
	 * For a plain draft the whole footprint must be on the map and the draft must be under its
	 * maxCount. Each tile must be flat at the anchor tile's base height unless supportsTerrain,
	 * free of visible roads, accessible and zoned compatibly, and any building there must be
	 * removable. The water and land tile counts then enforce needsWater, needsLand and
	 * minWaterTiles, and road-needing RCI drafts need an adjacent transfer road.
	 */
	public boolean isBuildable(BuildingDraft b, int ix, int iy, boolean ignoreZone, boolean ignoreRoad, int frame) {
		if (!city.isValid(ix, iy))
			return false;
		if (b.composition == null) {
			if (b.maxCount >= 0 && city.getBuildings().getBuildingsOfDraft(b).size() >= b.maxCount)
				return false;
			if (ix < 0 || iy < 0 || ix + b.width > city.getWidth() || iy + b.height > city.getHeight())
				return false;
			int countWaterTiles = 0, countLandTiles = 0;
			int level = city.getTile(ix, iy).ground.getBaseTerrainHeight();
			for (int y = iy; y < iy + b.height; y++) {
				for (int x = ix; x < ix + b.width; x++) {
					boolean isWater = isWater(x, y);
					if (isWater)
						countWaterTiles++;
					else
						countLandTiles++;
					Tile tile = city.getTile(x, y);
					ZoneDraft tileZone = tile.zone;
					Building building = tile.building;
					if ((!tile.ground.isFlat() || tile.ground.getBaseTerrainHeight() != level) && !b.supportsTerrain)
						return false;
					if (tile.hasVisibleRoad() || !haveAccess(x, y))
						return false;
					// With buildZone set, the tile's zone must be similar to the draft's zone
					// unless ignoreZone. Separately, when the tile zone is empty or persistent,
					// the draft's zone must be superior to it.
					if (b.zone != null && !b.zone.isSimilar(tileZone) && (b.buildZone && !ignoreZone))
						return false;
					if (b.zone != null && !b.zone.isSuperiorTo(tileZone) && (tileZone == null || tileZone.persistent))
						return false;
					if (building != null && building.getZone().persistent)
						return false;
					if (building != null && (building.isLocked() || building.isUntouchable() || !building.getDraft().easyRemove))
						return false;
				}
			}
			// needsWater alone means all tiles are water, needsLand alone means all are land, and
			// both mean at least one tile of each. Example: a 2x2 draft with both flags fails on
			// four land tiles.
			if (b.needsWater && !b.needsLand && countLandTiles > 0)
				return false;
			if (b.needsLand && !b.needsWater && countWaterTiles > 0)
				return false;
			if (b.needsWater && b.needsLand && (countWaterTiles == 0 || countLandTiles == 0))
				return false;
			if (b.minWaterTiles > -1 && b.minWaterTiles > countWaterTiles)
				return false;
			if (b.needsRoad && b.zone.rci && !ignoreRoad && !hasRoadTransfer(ix, iy, b.width, b.height))
				return false;
		} else {
			// rotation is (4 - frame) % 4, so frame 1 gives rotation 3 and frame 0 gives 0.
			// Composition positions are mapped onto the map with toVisualX and toVisualY.
			int[] xy = b.composition.listXY(frame);
			int rotation = (4 - frame) % 4;
			int level = city.getTile(ix, iy).ground.getBaseTerrainHeight();
			// The rotated bounding box must lie on the map and be flat at the anchor's base height
			// unless the draft supports slopes.
			for (int y = iy; y < iy + b.composition.getHeight(rotation); y++) {
				for (int x = ix; x < ix + b.composition.getWidth(rotation); x++) {
					if (!city.isValid(x, y))
						return false;
					Tile tile = city.getTile(x, y);
					if ((!tile.ground.isFlat() || tile.ground.getBaseTerrainHeight() != level) && !b.supportsSlope)
						return false;
				}
			}
			for (int i = 0; i < xy.length; i += 2) {
				int dx = xy[i];
				int dy = xy[i + 1];
				Composition.Building building = b.composition.getBuilding(dx, dy);
				if (building != null) {
					int vx = b.composition.toVisualX(dx, dy, rotation);
					int vy = b.composition.toVisualY(dx, dy, rotation);
					// Only the pivot tile of each member building is tested, so a multi-tile
					// member is checked once, recursively with its own frame.
					if (Building.isPivot(dx, dy, rotation, building.draft, building.draft.rotationAware ? building.frame % 4 : 0, building.x, building.y, 0, 0))
						if (!isBuildable(building.draft, ix + vx, iy + vy, ignoreZone, ignoreRoad, building.frame))
							return false;
				}
			}
			for (int i = 0; i < b.composition.roads.size(); i++) {
				Composition.Road road = b.composition.roads.get(i);
				// The shared roadBuilder is reconfigured for each road to test it, so its draft
				// and line stay changed after this call.
				roadBuilder.setDraft(road.draft);
				int x0 = b.composition.toVisualX(road.x0, road.y0, rotation) + ix;
				int y0 = b.composition.toVisualY(road.x0, road.y0, rotation) + iy;
				int x1 = b.composition.toVisualX(road.x1, road.y1, rotation) + ix;
				int y1 = b.composition.toVisualY(road.x1, road.y1, rotation) + iy;
				roadBuilder.setLine(x0, y0, x1, y1);
				if (!roadBuilder.isBuildable())
					return false;
			}
			for (int i = 0; i < b.composition.trees.size(); i++) {
				Composition.Tree tree = b.composition.trees.get(i);
				int x = b.composition.toVisualX(tree.x, tree.y, rotation) + ix;
				int y = b.composition.toVisualY(tree.x, tree.y, rotation) + iy;
				if (!isBuildable(tree.draft, x, y))
					return false;
			}
		}
		// In both branches the draft's scripted isBuildable hook has the final word and can still
		// refuse.
		return ScriptingEnvironment.getInstance().getMethodCluster("isBuildable", b).invoke(ix, iy, 0);
	}
	
	public boolean hasRoadTransfer(Building b) {
		return hasRoadTransfer(b.getX(), b.getY(), b.getWidth(), b.getHeight());
	}
	
	/**
	 * Scans the tiles just outside each edge of the rectangle, not its corners, and stops at the
	 * first ground road that allows transfer. Example: a 2x1 area at (5,5) checks (5,4), (6,4),
	 * (5,6), (6,6), (4,5) and (7,5).
	 */
	public boolean hasRoadTransfer(int ix, int iy, int iw, int ih) {
		boolean hasRoad = false;
		for (int x = 0; x < iw && !hasRoad; x++)
			hasRoad = hasRoadTransfer(x + ix, iy - 1) || hasRoadTransfer(x + ix, iy + ih);
		for (int y = 0; y < ih && !hasRoad; y++)
			hasRoad = hasRoadTransfer(ix - 1, y + iy) || hasRoadTransfer(ix + iw, y + iy);
		return hasRoad;
	}
	
	/**
	 * Only the level-0 road counts, and only when its draft sets allowTransfer; off-map tiles give
	 * false.
	 */
	private boolean hasRoadTransfer(int x, int y) {
		if (isValid(x, y)) {
			Tile tile = city.getTile(x, y);
			Road r0 = tile.getRoad(0);
			return r0 != null && r0.draft.allowTransfer;
		}
		return false;
	}
	
	/**
	 * Zones need accessible land. Roads and rails at levels 0 and 1 block only non-persistent
	 * zones. A null z passes the zone comparison; otherwise an existing zone must be one that z is
	 * superior to. When a building with a persistent zone stands here, z must equal or be superior
	 * to that building's draft zone.
	 */
	public boolean isBuildable(ZoneDraft z, int x, int y) {
		if (!isLand(x, y) || !haveAccess(x, y) || (isRoad(x, y) || isRail(x, y, 0) || isRail(x, y, 1)) && !z.persistent)
			return false;
		Tile tile = city.getTile(x, y);
		ZoneDraft zone = tile.zone;
		if (zone != null && z != null && !z.isSuperiorTo(zone))
			return false;
		if (tile.building != null && tile.building.getZone().persistent) {
			Building building = tile.building;
			ZoneDraft destZone = building.getDraft().zone;
			return (z != null && z.isSuperiorTo(destZone)) || z == destZone;
		}
		return true;
	}
	
	/**
	 * A stop goes on a level-0 road that is not a ramp, or on a level-1 road. Either road must
	 * allow bus stops, hold none yet and not have all four align bits set (15).
	 */
	public boolean isBuildable(BusStopDraft b, int x, int y) {
		if (!isValid(x, y) || !haveAccess(x, y))
			return false;
		Tile tile = city.getTile(x, y);
		Road r0 = tile.getRoad(0);
		Road r1 = tile.getRoad(1);
		return r0 != null && r0.getBusStop() == null && r0.draft.allowBusStop && r0.dLevel == 0 && r0.getAlign() != 15 || r1 != null && r1.getBusStop() == null && r1.draft.allowBusStop && r1.getAlign() != 15;
	}
	
	/**
	 * Places the tree without checks, replacing any tree on the tile. Frames come in groups of
	 * framesPerTree, so the random value picks a tree variant: 8 frames with 2 per tree give 0 to
	 * 3.
	 */
	public Tree build(TreeDraft t, int x, int y) {
		Tile tile = city.getTile(x, y);
		removeTileInfluence(x, y);
		int frame = Resources.RND.nextInt(t.frames.length / t.framesPerTree);
		Tree tree = new Tree(t, frame, x, y);
		tile.tree = tree;
		addTileInfluence(x, y);
		return tree;
	}
	
	/**
	 * Puts a new pipe on every tile of the line, replacing one that is already there but keeping
	 * its connection direction, and keeps the city's pipe list in step. Frames are then recomputed
	 * over the bounding box plus a one-tile margin, so neighbours that now join the line update
	 * too.
	 */
	public List<Pipe> build(PipeDraft p, int sx, int sy, int tx, int ty) {
		List<Pipe> pipeList = new ArrayList<Pipe>();
		int dx = (int)Math.signum(tx - sx), dy = (int)Math.signum(ty - sy);
		int length = Math.max(Math.abs(tx - sx), Math.abs(ty - sy));
		for (int i = 0; i <= length; i++) {
			int x = sx + i * dx;
			int y = sy + i * dy;
			Tile tile = city.getTile(x, y);
			Pipe pipe = tile.pipe;
			int conDir = 0;
			if (pipe != null) {
				conDir = pipe.getConnectionDir();
				city.getPipes().remove(pipe);
			}
			tile.pipe = new Pipe(p, x, y, 0);
			tile.pipe.setConnection(conDir);
			city.getPipes().add(tile.pipe);
		}
		
		// Align pipes
		int bx0 = Math.min(sx, tx);
		int by0 = Math.min(sy, ty);
		int bx1 = Math.max(sx, tx);
		int by1 = Math.max(sy, ty);
		alignPipes(bx0, by0, bx1, by1);
		return pipeList;
	}
	
	private void alignPipes(int x, int y) {
		alignPipes(x, y, x, y);
	}
	
	/**
	 * Sets each pipe's frame to its neighbour mask: one bit for each orthogonal neighbour that
	 * holds a pipe of the same draft.
	 */
	private void alignPipes(int bx0, int by0, int bx1, int by1) {
		for (int x = bx0 - 1; x <= bx1 + 1; x++) {
			for (int y = by0 - 1; y <= by1 + 1; y++) {
				if (city.isValid(x, y)) {
					Tile tile = city.getTile(x, y);
					if (tile.pipe != null) {
						int mask = getPipeMask(tile.pipe.getDraft(), x, y);
						tile.pipe.setFrame(mask);
					}
				}
			}
		}
	}
	
	/**
	 * Lays wires along a straight line without validation. Overground wires remove trees and the
	 * pile of a level-1 rail on their path. Only tiles without a wire on this level get a new one,
	 * framed along the line; existing wires go into the result as they are. Frames of the whole
	 * area are then recomputed by alignWires.
	 */
	public List<Wire> build(WireDraft w, int sx, int sy, int tx, int ty) {
		List<Wire> wireList = new ArrayList<Wire>();
		int dx = (int)Math.signum(tx - sx), dy = (int)Math.signum(ty - sy);
		int dir = Direction.fromDifferential(dx, dy);
		int length = Math.max(Math.abs(tx - sx), Math.abs(ty - sy));
		int freeCounter = 0;
		int level = w.level;
		boolean overground = (level >= 0);
		for (int i = 0; i <= length; i++) {
			int x = sx + i * dx;
			int y = sy + i * dy;
			Tile tile = city.getTile(x, y);
			if (overground && isTree(x, y))
				remove(tile.tree, x, y);
			if (overground && isRail(x, y, 1))
				removeRailPile(tile.getRail(1));
			if (tile.getWire(level) == null) {
				Wire wire = new Wire(w, x, y, 0);
				tile.setWire(wire, level);
				city.getWires().add(wire);
				if (length > 0) {
					if (i == 0)
						wire.setFrame(dir);
					else if (i == length)
						wire.setFrame(Direction.opposite(dir));
					else
						wire.setFrame(Direction.axis(dir));
				}
				if (overground) {
					// A new wire skips its pile in two cases: it is neither end, stands on flat
					// ground and fewer than spacing wires have been free since the last pile; or
					// no pile can stand here at all. Example: spacing 2 on flat open land gives
					// piles at 0, 3, 6 and on the last tile.
					if (freeCounter < w.spacing && i != 0 && i != length && tile.ground.isFlat() || !isWirePileBuildable(x, y, level)) {
						wire.setPunch(false);
						freeCounter++;
					} else {
						wire.setPunch(true);
						freeCounter = 0;
					}
				}
				wireList.add(wire);
			} else {
				// An existing pile on the path resets the spacing count, as a new pile would.
				if (overground && tile.getWire(level).isPunch()) {
					freeCounter = 0;
				}
				wireList.add(tile.getWire(level));
			}
		}
		
		// Align wires
		int bx0 = Math.min(sx, tx);
		int by0 = Math.min(sy, ty);
		int bx1 = Math.max(sx, tx);
		int by1 = Math.max(sy, ty);
		alignWires(bx0, by0, bx1, by1, level);
		
		return wireList;
	}
	
	/**
	 * Two passes run over the box plus a one-tile margin. First each wire's frame is set to its
	 * same-draft neighbour mask, but a corner or junction shape is taken only where a pile could
	 * stand; elsewhere the old frame stays. Then arms whose neighbour does not point back are cut,
	 * and any wire left as a junction or bend gets a pile, so within the box bends and junctions
	 * sit on piles afterwards.
	 */
	private void alignWires(int bx0, int by0, int bx1, int by1, int level) {
		for (int x = bx0 - 1; x <= bx1 + 1; x++) {
			for (int y = by0 - 1; y <= by1 + 1; y++) {
				if (city.isValid(x, y)) {
					Tile tile = city.getTile(x, y);
					Wire wire = tile.getWire(level);
					if (wire != null) {
						int mask = getWireMask(wire.getDraft(), x, y);
						if (Direction.countDirections(mask) <= 2 && !Direction.isBend(mask) || isWirePileBuildable(x, y, level))
							wire.setFrame(mask);
					}
				}
			}
		}
		
		// Erase piles
		for (int x = bx0 - 1; x <= bx1 + 1; x++) {
			for (int y = by0 - 1; y <= by1 + 1; y++) {
				if (city.isValid(x, y)) {
					Tile tile = city.getTile(x, y);
					Wire wire = tile.getWire(level);
					if (wire != null) {
						int mask = wire.getFrame();
						for (int dir = 1; dir <= 8; dir *= 2) {
							if (Direction.isIn(dir, mask)) {
								int dx = x + Direction.differenceX(dir);
								int dy = y + Direction.differenceY(dir);
								// Arms that point off the map are kept.
								if (city.isValid(dx, dy)) {
									Tile otherTile = city.getTile(dx, dy);
									Wire otherWire = otherTile.getWire(level);
									if (otherWire == null || !Direction.isIn(Direction.opposite(dir), otherWire.getFrame()))
										mask &= ~dir; // Remove arm
								}
							}
						}
						if (Direction.countDirections(mask) > 2 || Direction.isBend(mask))
							tile.getWire(level).setPunch(true);
						tile.getWire(level).setFrame(mask);
					}
				}
			}
		}
	}
	
	/**
	 * For a plain draft it clears the footprint, drops tile zones only when the draft has no zone
	 * or zone OTHER, and creates the building dated with the absolute day from component 1. It
	 * registers the building on every footprint tile and in the city, refreshes zone sizes and
	 * influence, fires event 0, and completes it at once when buildTime is 0. A composition builds
	 * its parts in passes (buildings, roads, road decorations, trees) and returns null.
	 */
	public Building build(final BuildingDraft b, int ix, int iy, int frame) {
		if (b.composition == null) {
			remove(ix, iy, b.width, b.height);
			for (int y = iy; y < iy + b.height; y++) {
				for (int x = ix; x < ix + b.width; x++) {
					if (b.zone == null || b.zone == ZoneManager.OTHER)
						markZone(null, x, y);
				}
			}
			removeTileInfluence(ix, iy, b.width, b.height);
			// A negative frame picks a random frame when the draft allows it and becomes 0
			// otherwise. Example: -1 without randomFrame gives 0, while 2 stays 2.
			frame = b.randomFrame && frame < 0 ? Resources.RND.nextInt(b.frames.length) : Math.max(frame, 0);
			int deco = b.decoFrames != null ? (Resources.RND.nextInt(b.decoFrames.length)) : -1;
			Building building = new Building(b, ix, iy, frame, deco, ((DefaultDate)city.getComponent(1)).getAbsoluteDay(), false);
			// The terrain levels are the floor of the lowest and the ceiling of the highest
			// average tile height in the footprint.
			building.setTerrainLevels(getMinTerrainLevel(building.getX(), building.getY(), building.getWidth(), building.getHeight()),
					getMaxTerrainLevel(building.getX(), building.getY(), building.getWidth(), building.getHeight()));
			for (int y = iy; y < iy + b.height; y++) {
				for (int x = ix; x < ix + b.width; x++) {
					Tile tile = city.getTile(x, y);
					tile.building = building;
				}
			}
			city.getBuildings().add(building);
			updateZoneSizeForInfluencedTiles(ix, iy, b.width, b.height);
			addTileInfluence(ix, iy, b.width, b.height);
			callEventMethod(b, ix, iy, 0, 0);
			if (b.buildTime == 0)
				finishBuilding(building);
			return building;
		} else {
			int[] xy = b.composition.listXY(frame);
			int rotation = (4 - frame) % 4;
			
			// 1st pass: Buildings
			{
				for (int i = 0; i < xy.length; i += 2) {
					int dx = xy[i];
					int dy = xy[i + 1];
					Composition.Building building = b.composition.getBuilding(dx, dy);
					if (building != null) {
						int vx = b.composition.toVisualX(dx, dy, rotation);
						int vy = b.composition.toVisualY(dx, dy, rotation);
						// Rotation-aware members add the composition's frame to their own, wrapped
						// by their frame count. Example: composition frame 5, member frame 2, 4
						// frames gives (1 + 2) % 4 = 3.
						if (Building.isPivot(dx, dy, rotation, building.draft, building.draft.rotationAware ? building.frame : 0, building.x, building.y, 0, 0))
							build(building.draft, ix + vx, iy + vy, building.draft.rotationAware ? (((frame % 4) + building.frame) % building.draft.frames.length) : building.frame);
					}
				}
			}
			
			// 2nd pass: Roads
			{
				for (int i = 0; i < b.composition.roads.size(); i++) {
					Composition.Road road = b.composition.roads.get(i);
					roadBuilder.setDraft(road.draft);
					int x0 = b.composition.toVisualX(road.x0, road.y0, rotation) + ix;
					int y0 = b.composition.toVisualY(road.x0, road.y0, rotation) + iy;
					int x1 = b.composition.toVisualX(road.x1, road.y1, rotation) + ix;
					int y1 = b.composition.toVisualY(road.x1, road.y1, rotation) + iy;
					roadBuilder.setLine(x0, y0, x1, y1);
					// Per-tile relative levels shape the road before it is tested.
					for (int j = 0; j < road.length; j++)
						roadBuilder.setRelativeLevel(road.levels[j], j);
					// roadAutoJoin is a global setting; it is swapped for the road's own join flag
					// during the build and restored afterwards. A road that is not buildable is
					// skipped without error.
					boolean autoJoin = Settings.roadAutoJoin;
					Settings.roadAutoJoin = road.join;
					if (roadBuilder.isBuildable())
						roadBuilder.build();
					Settings.roadAutoJoin = autoJoin;
				}
			}
			
			// 2a pass: Road decorations
			{
				for (int i = 0; i < b.composition.roadDecorations.size(); i++) {
					Composition.RoadDecoration deco = b.composition.roadDecorations.get(i);
					int x = b.composition.toVisualX(deco.x, deco.y, rotation) + ix;
					int y = b.composition.toVisualY(deco.x, deco.y, rotation) + iy;
					// Decorations go only onto an existing ground-level road.
					if (city.isValid(x, y)) {
						Tile tile = city.getTile(x, y);
						Road road = tile.getRoad(0);
						if (road != null)
							road.setDecoration(deco.draft);
					}
				}
			}
			
			// 3rd pass: Trees
			{
				for (int i = 0; i < b.composition.trees.size(); i++) {
					Composition.Tree tree = b.composition.trees.get(i);
					int x = b.composition.toVisualX(tree.x, tree.y, rotation) + ix;
					int y = b.composition.toVisualY(tree.x, tree.y, rotation) + iy;
					// Trees that cannot be placed are skipped; placed ones get the composition's
					// frame instead of the random one.
					if (isBuildable(tree.draft, x, y))
						build(tree.draft, x, y).setFrame(tree.frame);
				}
			}
			
			return null;
		}
	}
	
	/**
	 * Passes the tile, level and event type to the draft's scripted event hook; this class fires 0
	 * after building, 1 when construction finishes and 6 before removal.
	 */
	private void callEventMethod(Draft draft, int x, int y, int level, int eventType) {
		ScriptingEnvironment.getInstance().getMethodCluster("event", draft).invoke(x, y, level, eventType);
	}
	
	/**
	 * Does nothing unless the building is still under construction. The built state can change
	 * what its tiles contribute, so influence is lifted before setBuilt and added again after.
	 * Only then do onBuiltTransitions run and event 1 fire.
	 */
	public void finishBuilding(Building building) {
		if (building.inConstruction()) {
			removeTileInfluence(building.getX(), building.getY(), building.getWidth(), building.getHeight());
			building.setBuilt();
			addTileInfluence(building.getX(), building.getY(), building.getWidth(), building.getHeight());
			if (building.getDraft().onBuiltTransitions != null) {
				TransitionRunner transitionRunner = new TransitionRunner(city);
				transitionRunner.accept(building.getDraft().onBuiltTransitions, building);
				transitionRunner.run();
			}
			callEventMethod(building.getDraft(), building.getX(), building.getY(), 0, 1);
		}
	}
	
	/**
	 * Prefers the level-1 road when it can take a stop, otherwise falls back to the level-0 road
	 * without checking it. Returns null and registers nothing when the tile has no road.
	 */
	public BusStop build(BusStopDraft b, int x, int y) {
		removeTileInfluence(x, y);
		Tile tile = city.getTile(x, y);
		Road road = tile.getRoad(1);
		if (road == null || road.getBusStop() != null || !road.draft.allowBusStop)
			road = tile.getRoad(0);
		BusStop busStop = null;
		if (road != null) {
			busStop = new BusStop(b, x, y, road.level);
			road.setBusStop(busStop);
			city.getBusStops().add(busStop);
		}
		addTileInfluence(x, y);
		return busStop;
	}
	
	// === << destroy >> ===
	
	public void destroy(int x, int y, boolean radioactive) {

		// Wrecks one tile. A building goes first through destroyBuilding; if it cannot be
		// destroyed, the rest of the tile is left untouched. Roads are handled from level 16 down:
		// a flat road at level 0 survives with a waste occupation 8 times in 10, and any other
		// road is removed. When the tile still has a tree, wire or rail, everything on it is
		// removed and it becomes a destroyed tile.
		if (!city.isValid(x, y))
			return;

		Tile tile = city.getTile(x, y);
		Building building = tile.building;
		if (building != null && !destroyBuilding(tile.building, radioactive))
			return;

		boolean destroyedRoad = false;
		for (int level = 16; level >= 0; level--) {
			Road road = tile.getRoad(level);
			if (road != null && level == 0 && road.dLevel == 0 && Resources.RND.nextFloat() < 0.8f) {
				road.setOccupation(WASTE_ON_ROAD);
				destroyedRoad = false;
			} else if (road != null) {
				roadBuilder.remove(x, y, tile, level);
				destroyedRoad = true;
			}
		}
		if (destroyedRoad) {
			setTileDestroyed(tile, x, y, radioactive);
		}

		if (tile.tree == null && !tile.hasWire() && tile.getRail(0) == null && tile.getRail(1) == null)
			return;
		
		remove(x, y);

		setTileDestroyed(tile, x, y, radioactive);
	}
	
	/**
	 * Only drafts marked destroyable are affected. The building is removed, every tile of its
	 * former footprint except water tiles becomes a destroyed tile, and the return value says
	 * whether this happened.
	 */
	public boolean destroyBuilding(Building building, boolean radioactive) {
		
		if (building.getDraft().destroyable) {
			
			int x = building.getX();
			int y = building.getY();
			int w = building.getWidth();
			int h = building.getHeight();
			
			remove(building);
			
			for (int iy = y; iy < y + h; iy++) {
				for (int ix = x; ix < x + w; ix++) {
					setTileDestroyed(city.getTile(ix, iy), ix, iy, radioactive);
				}
			}
			
			return true;
		}
		return false;
	}
	
	/**
	 * All-or-nothing: every footprint tile is checked first, and the method returns without change
	 * if any one fails. A tile fails when it is off the map, sloped or at another height without
	 * supportsSlope, water for a needsLand draft, or under a building that is not destroyable.
	 * Then it clears the footprint and places the crater building with frame 0 and no deco frame,
	 * dated today.
	 */
	public void tryToPlaceCrater(BuildingDraft draft, int x, int y) {
		int w = draft.width;
		int h = draft.height;
		if (!city.isValid(x, y))
			return;
		int level = city.getTile(x, y).ground.getBaseTerrainHeight();
		for (int ix = x; ix < x + w; ix++) {
			for (int iy = y; iy < y + h; iy++) {
				if (!city.isValid(ix, iy))
					return;
				Tile tile = city.getTile(ix, iy);
				Building building = tile.building;
				if ((!tile.ground.isFlat() || level != tile.ground.getBaseTerrainHeight()) && !draft.supportsSlope)
					return;
				if (tile.ground.isWater() && draft.needsLand || building != null && !building.getDraft().destroyable)
					return;
			}
		}
		for (int ix = x; ix < x + w; ix++) {
			for (int iy = y; iy < y + h; iy++) {
				remove(ix, iy);
			}
		}
		removeTileInfluence(x, y, w, h);
		long buildDay = ((DefaultDate)city.getComponent(1)).getAbsoluteDay();
		Building building = new Building(draft, x, y, 0, -1, buildDay, true);
		for (int ix = x; ix < x + w; ix++) {
			for (int iy = y; iy < y + h; iy++) {
				city.getTile(ix, iy).building = building;
			}
		}
		
		building.setTerrainLevels(getMinTerrainLevel(x, y, w, h), getMaxTerrainLevel(x, y, w, h));
		city.getBuildings().add(building);
		addTileInfluence(x, y, w, h);
	}
	
	/**
	 * Turns a land tile into a one-tile destroyed-tile building, using the radioactive draft when
	 * asked. Water tiles are left alone, and so are sloped tiles unless the draft supports slopes.
	 * tile.building is overwritten without removing an old building from the city's list.
	 */
	private void setTileDestroyed(Tile tile, int x, int y, boolean radioactive) {
		if (tile.ground.isWater())
			return;
		final BuildingDraft destroyedDraft = (BuildingDraft)Drafts.ALL.get(radioactive ? "$destroyedtileradioactive00" : "$destroyedtile");
		if (tile.ground.isFlat() || destroyedDraft.supportsSlope) {
			removeTileInfluence(x, y);
			long buildDay = ((DefaultDate)city.getComponent(1)).getAbsoluteDay();
			int frame = Resources.RND.nextInt(destroyedDraft.frames.length);
			Building destroyedBuilding = new Building(destroyedDraft, x, y, frame, -1, buildDay, true);
			tile.building = destroyedBuilding;
			destroyedBuilding.setTerrainLevels(getMinTerrainLevel(x, y, 1, 1), getMaxTerrainLevel(x, y, 1, 1));
			city.getBuildings().add(destroyedBuilding);
			addTileInfluence(x, y);
		}
	}
	
	/**
	 * Clears everything on one tile in a fixed order: tree, roads from level 16 down to 0,
	 * building, wires from level 3 down to 0, then rails at levels 1 and 0. The pipe and the zone
	 * are not touched.
	 */
	public void remove(int x, int y) {
		Tile tile = city.getTile(x, y);
		if (isTree(x, y))
			remove(tile.tree, x, y);
		for (int level = 16; level >= 0; level--) {
			if (tile.getRoad(level) != null)
				roadBuilder.remove(x, y, tile, level);
		}
		if (isBuilding(x, y))
			remove(tile.building);
		for (int level = 3; level >= 0; level--) {
			if (tile.getWire(level) != null)
				remove(tile.getWire(level), x, y);
		}
		
		for (int level = 1; level >= 0; level--) {
			if (isRail(x, y, level))
				remove(tile.getRail(level));
		}
	}
	
	public void remove(int x, int y, int w, int h) {
		for (int iy = y; iy < y + h; iy++) {
			for (int ix = x; ix < x + w; ix++) {
				remove(ix, iy);
			}
		}
	}
	
	public void remove(Tree t, int x, int y) {
		removeTileInfluence(x, y);
		Tile tile = city.getTile(x, y);
		tile.tree = null;
		addTileInfluence(x, y);
	}
	
	/**
	 * When the wire's frame equals its own opposite, is not the four-way value 15 and the ground
	 * is flat, the wire stays and only its pile goes. Otherwise the whole wire run is removed with
	 * remove(Wire, ...).
	 */
	public void removePunch(Wire wire, int x, int y) {
		int align = wire.getFrame();
		Tile tile = city.getTile(x, y);
		if (Direction.opposite(align) != align || align == 15 || !tile.ground.isFlat())
			remove(wire, x, y);
		else
			wire.setPunch(false);
	}
	
	/** Removes a wire from a tile and recalculates the shape of it */
	public void remove(Wire w, int x, int y) {
		// Removes the whole run the wire belongs to, not only one tile. A breadth-first walk
		// follows frame arms from this tile through wires without piles and stops at piles, which
		// stay unless they have no joinable neighbour. Clearing the start wire's pile first
		// ensures the start tile is removed. Underground wires (negative level) do not follow
		// arms, so only the start tile is cleared.
		w.setPunch(false);
		int bx0 = x;
		int by0 = y;
		int bx1 = x;
		int by1 = y;
		int level = w.getDraft().level;
		Queue<Integer> queue = new LinkedList<Integer>();
		// Queue entries pack positions as x + y * width and are unpacked with % and /. Example:
		// width 64 turns (3,2) into 131.
		queue.add(x + y * city.getWidth());
		while (!queue.isEmpty()) {
			int pos = queue.remove();
			int px = pos % city.getWidth();
			int py = pos / city.getWidth();
			Tile tile = city.getTile(px, py);
			Wire wire = tile.getWire(level);
			if (wire != null && (!wire.isPunch() || getWireMask(wire.getDraft(), px, py) == 0)) {
				for (int dir = 1; dir <= 8; dir *= 2) {
					if (Direction.isIn(dir, wire.getFrame()) && level >= 0)
						queue.add(px + Direction.differenceX(dir) + (py + Direction.differenceY(dir)) * city.getWidth());
				}
				// The box of removed tiles grows so that alignWires can repair the ends left
				// behind.
				bx0 = Math.min(bx0, px);
				by0 = Math.min(by0, py);
				bx1 = Math.max(bx1, px);
				by1 = Math.max(by1, py);
				city.getWires().remove(wire);
				tile.setWire(null, level);
			}
		}
		
		alignWires(bx0, by0, bx1, by1, level);
	}
	
	public void removeRoad(Tile tile, int x, int y, int level) {
		roadBuilder.remove(x, y, tile, level);
	}
	
	/** Removes a pipe */
	public void remove(Pipe p, int x, int y) {
		// Acts on whatever pipe the tile holds, then realigns the 3x3 block so neighbours drop
		// their arm toward it.
		Tile tile = city.getTile(x, y);
		Pipe pipe = tile.pipe;
		if (pipe != null) {
			city.getPipes().remove(pipe);
			tile.pipe = null;
			alignPipes(x, y);
		}
	}
	
	public void remove(BusStop busStop, int x, int y) {
		// Looks for the road that holds this exact stop, level 1 first, then level 0; if neither
		// holds it, only the influence bracket runs.
		removeTileInfluence(x, y);
		Tile tile = city.getTile(x, y);
		Road road = tile.getRoad(1);
		if (road == null || road.getBusStop() != busStop)
			road = tile.getRoad(0);
		if (road != null && road.getBusStop() == busStop) {
			road.setBusStop(null);
			city.getBusStops().remove(busStop);
		}
		addTileInfluence(x, y);
	}
	
	/** Removes a building */
	public void remove(Building b) {
		// The scripted event 6 and the draft's onDestroyTransitions run before anything is
		// cleared, so they still see the building on its tiles. Then influence is lifted, every
		// footprint tile is emptied and the building leaves the city's list before influence is
		// added back.
		int ix = b.getX();
		int iy = b.getY();
		
		BuildingDraft draft = b.getDraft();
		callEventMethod(draft, ix, iy, 0, 6);
		if (draft.onDestroyTransitions != null) {
			TransitionRunner transitionRunner = new TransitionRunner(city);
			transitionRunner.accept(draft.onDestroyTransitions, b);
			transitionRunner.run();
		}
		
		// Remove influence
		removeTileInfluence(ix, iy, b.getWidth(), b.getHeight());
		for (int _y = iy; _y < iy + b.getHeight(); _y++) {
			for (int _x = ix; _x < ix + b.getWidth(); _x++) {
				Tile tile = city.getTile(_x, _y);
				tile.building = null;
			}
		}
		city.getBuildings().remove(b);
		addTileInfluence(ix, iy, b.getWidth(), b.getHeight());
	}
	
	/** Removes the pile of a rail */
	public void removeRailPile(Rail rail) {
		// Ground rails and rails without a pile are left as they are. A rail with more than one
		// direction whose axis covers at most two keeps its track and only loses the pile. Any
		// other piece, such as a single-direction end, is removed with remove(Rail).
		if (!rail.isPile() || rail.getDraft().onGround)
			return;
		int align = rail.getAlign();
		if (Direction.countDirections(Direction.axis(align)) <= 2 && Direction.countDirections(align) > 1)
			rail.setPile(false);
		else
			remove(rail);
	}
	
	/**
	 * Deletes the rail, then walks outward along each of its arms, trimming every rail it meets to
	 * the neighbours that still exist. Ground rails are walked until the track ends. For elevated
	 * rails (groundLevel above 0) the walk stops at the first pile. The first tile free of
	 * overground wire, road, tree, water and ground rail becomes a new pile, and the unsupported
	 * tiles before it are deleted too.
	 */
	public void remove(Rail rail) {
		int x = rail.getX();
		int y = rail.getY();
		Tile tile = city.getTile(x, y);
		int groundLevel = rail.getDraft().groundLevel;
		tile.setRail(groundLevel, null);
		city.getRails().remove(rail);
		for (int dir = 1; dir <= 8; dir *= 2) {
			if (Direction.isIn(dir, rail.getAlign())) {
				for (int i = 1; i < city.getWidth(); i++) {
					x = rail.getX() + i * Direction.differenceX(dir);
					y = rail.getY() + i * Direction.differenceY(dir);
					if (!city.isValid(x, y))
						break;
					tile = city.getTile(x, y);
					Rail r = tile.getRail(groundLevel);
					if (r == null)
						break;
					r.setAlign(getRailMask(x, y, groundLevel) & r.getAlign());
					if (groundLevel > 0) {
						if (r.isPile())
							break;
						
						if (!tile.hasOvergroundWire() && !isRoad(x, y) && !isTree(x, y) && !isWater(x, y) && !isRail(x, y, 0)) {
							r.setPile(true);
							break;
						}
						
						tile.setRail(groundLevel, null);
						city.getRails().remove(r);
					}
				}
			}
		}
	}
	
	// === << upgrades >> ===
	
	public void upgrade(Building building, UpgradeDraft upgrade) {
		// Queues the upgrade with today's absolute day as its start; with a buildTime of 0 or less
		// it is applied right away.
		building.appendUpgrade(upgrade, ((DefaultDate)city.getComponent(1)).getAbsoluteDay());
		if (upgrade.buildTime <= 0)
			finishUpgrade(building);
	}
	
	/**
	 * Applies the pending upgrade inside an influence bracket, since it can change what the
	 * building's tiles contribute; without a pending upgrade nothing happens.
	 */
	public void finishUpgrade(Building building) {
		if (building.hasPendingUpgrades()) {
			removeTileInfluence(building.getX(), building.getY(), building.getWidth(), building.getHeight());
			UpgradeDraft upgradeDraft = building.getPendingUpgrade();
			building.finalizeUpgrade(upgradeDraft);
			addTileInfluence(building.getX(), building.getY(), building.getWidth(), building.getHeight());
		}
	}
	
	/**
	 * Runs when the building has upgrades or one pending. It finalizes the given draft and then
	 * drops it from the upgrade list, inside an influence bracket.
	 */
	public void removeUpgrade(Building building, UpgradeDraft upgradeDraft) {
		if (!building.getUpgrades().isEmpty() || building.hasPendingUpgrades()) {
			removeTileInfluence(building.getX(), building.getY(), building.getWidth(), building.getHeight());
			building.finalizeUpgrade(upgradeDraft);
			building.getUpgrades().remove(upgradeDraft);
			addTileInfluence(building.getX(), building.getY(), building.getWidth(), building.getHeight());
		}
	}
	
	/**
	 * Sets the tile's zone (null for none) and returns true only when it changed. The city's zone
	 * counter is indexed by the zone's tempId: the old zone loses one and the new gains one.
	 * Zoning also removes every wire on levels 0 to 3 with its connected run, and the tree, then
	 * refreshes zone sizes for the surrounding area.
	 */
	public boolean markZone(ZoneDraft z, int x, int y) {
		if (city.isValid(x, y)) {
			Tile tile = city.getTile(x, y);
			if (tile.zone == z)
				return false;
			int[] zoneCounter = city.getZoneCounter();
			if (tile.zone != null)
				zoneCounter[tile.zone.tempId]--;
			if (z != null)
				zoneCounter[z.tempId]++;
			removeTileInfluence(x, y);
			for (int level = 0; level < 4; level++) {
				Wire wire = tile.getWire(level);
				if (wire != null)
					remove(wire, x, y);
			}
			if (tile.tree != null)
				tile.tree = null;
			tile.zone = z;
			updateZoneSizeForInfluencedTiles(x, y, 1, 1);
			addTileInfluence(x, y);
			return true;
		}
		return false;
	}
	
	// === << properties of the tiles >> ===
	
	public boolean isNearWater(int x, int y) {
		// All eight neighbours count here, while isNearLand checks only the four orthogonal ones.
		return isWater(x - 1, y) || isWater(x + 1, y) || isWater(x, y - 1) || isWater(x, y + 1)
				|| isWater(x - 1, y - 1) || isWater(x + 1, y - 1) ||  isWater(x - 1, y + 1) || isWater(x + 1, y + 1);
	}
	
	public boolean isNearLand(int x, int y) {
		return isLand(x + 1, y) || isLand(x, y + 1) || isLand(x - 1, y) || isLand(x, y - 1);
	}
	
	/**
	 * Bit 1 is the tile at x + 1, 2 at y + 1, 4 at x - 1 and 8 at y - 1; the wire, pipe, rail and
	 * zone masks below use the same layout. Example: water at x + 1 and y - 1 gives 9.
	 */
	public int getWaterMask(int x, int y) {
		return (isWater(x + 1, y) ? 1 : 0) + (isWater(x, y + 1) ? 2 : 0)
				+ (isWater(x - 1, y) ? 4 : 0) + (isWater(x, y - 1) ? 8 : 0);
	}
	
	public int getWireMask(WireDraft w, int x, int y) {
		return (isWireJoinable(w, x + 1, y) ? 1 : 0) + (isWireJoinable(w, x, y + 1) ? 2 : 0)
				+ (isWireJoinable(w, x - 1, y) ? 4 : 0) + (isWireJoinable(w, x, y - 1) ? 8 : 0);
	}
	
	/**
	 * Wires join only with wires of the very same draft, on that draft's level.
	 */
	public boolean isWireJoinable(WireDraft w, int x, int y) {
		if (city.isValid(x, y)) {
			Tile tile = city.getTile(x, y);
			Wire wire = tile.getWire(w.level);
			if (wire != null)
				return wire.getDraft() == w;
		}
		return false;
	}
	
	public int getPipeMask(PipeDraft p, int x, int y) {
		return (isPipeJoinable(p, x + 1, y) ? 1 : 0) + (isPipeJoinable(p, x, y + 1) ? 2 : 0)
				+ (isPipeJoinable(p, x - 1, y) ? 4 : 0) + (isPipeJoinable(p, x, y - 1) ? 8 : 0);
	}
	
	public boolean isPipeJoinable(PipeDraft p, int x, int y) {
		if (city.isValid(x, y)) {
			Tile tile = city.getTile(x, y);
			if (tile.pipe != null)
				return tile.pipe.getDraft() == p;
		}
		return false;
	}
	
	/**
	 * Changes of 0.001 or less are ignored, so the influence bracket runs only for a real change.
	 * Example: going from 0.5 to 0.5005 keeps 0.5.
	 */
	public void setBuildingPerformance(Building building, float value) {
		float oldValue = building.getPerformance();
		if (Math.abs(value - oldValue) > 0.001f) {
			removeTileInfluence(building.getX(), building.getY(), building.getWidth(), building.getHeight());
			building.setPerformance(value);
			addTileInfluence(building.getX(), building.getY(), building.getWidth(), building.getHeight());
		}
	}
	
	public int getRailMask(int x, int y, int groundLevel) {
		return (isRail(x + 1, y, groundLevel) ? 1 : 0) + (isRail(x, y + 1, groundLevel) ? 2 : 0)
				+ (isRail(x - 1, y, groundLevel) ? 4 : 0) + (isRail(x, y - 1, groundLevel) ? 8 : 0);
	}
	
	public boolean isRail(int x, int y, int groundLevel) {
		if (isValid(x, y)) {
			Tile tile = city.getTile(x, y);
			return tile.getRail(groundLevel) != null;
		}
		return false;
	}
	
	/**
	 * When all four orthogonal neighbours share the zone, the mask is rebuilt from the diagonals.
	 * Each diagonal that is not in the zone adds the two bits of the orthogonal neighbours beside
	 * it. Example: only (x + 1, y + 1) outside the zone gives 3, and no diagonal outside gives 0.
	 */
	public int getZoneMask(int x, int y, ZoneDraft zone) {
		int mask = (isZone(x + 1, y, zone) ? 1 : 0) + (isZone(x, y + 1, zone) ? 2 : 0)
				+ (isZone(x - 1, y, zone) ? 4 : 0) + (isZone(x, y - 1, zone) ? 8 : 0);
		if (mask == 15) {
			mask = (isZone(x + 1, y + 1, zone) ? 0 : 3) + (isZone(x - 1, y + 1, zone) ? 0 : 6)
					+ (isZone(x - 1, y - 1, zone) ? 0 : 12) + (isZone(x + 1, y - 1, zone) ? 0 : 9);
		}
		return mask;
	}
	
	public boolean isZone(int x, int y, ZoneDraft zone) {
		return isValid(x, y) && city.getTile(x, y).zone == zone;
	}
	
	/**
	 * Land that has water in any of the eight directions gets the orthogonal water mask as its
	 * border; that mask is 0 when the water is only diagonal. All other tiles get -1.
	 */
	public void adjustGroundWaterBorder(int x, int y) {
		if (isValid(x, y)) {
			Tile tile = city.getTile(x, y);
			if (isNearWater(x, y) && isLand(x, y))
				tile.ground.setBorder(getWaterMask(x, y));
			else
				tile.ground.setBorder(-1);
		}
	}
	
	// === << zones >> ===
	
	public void updateZoneSizeForInfluencedTiles(int x, int y, int width, int height) {
		// calculateZoneSize grows squares of up to 16 tiles right and down from each anchor and
		// checks roads one tile outside them. A change can therefore affect anchors up to 17 tiles
		// left or above it and one tile right or below it. Example: x 20 with width 1 recomputes
		// columns 3 to 21.
		calculateZoneSize(x - 16 - 1, y - 16 - 1, width + 16 + 2, height + 16 + 2);
	}
	
	public void calculateZoneSize(int x, int y, int width, int height) {
		for (int ix = 0; ix < width; ix++)
			for (int iy = 0; iy < height; iy++)
				if (city.isValid(x + ix, y + iy))
					calculateZoneSize(x + ix, y + iy);
	}
	
	/**
	 * Finds the sizes of square zone areas anchored at this tile's top-left corner. The square
	 * grows one step at a time and stops at the first tile of another zone or off the map. A size
	 * counts only if the zone is not RCI, does not need a road, or has a transfer road beside the
	 * square. minZoneSize 16 with maxZoneSize 0 means no size qualified. Example: a 3x3 block of a
	 * zone needing no road gives 1 and 3.
	 */
	public void calculateZoneSize(int x, int y) {
		if (!city.isValid(x, y))
			return;
		Tile t = city.getTile(x, y);
		t.minZoneSize = 16;
		t.maxZoneSize = 0;
		ZoneDraft zone = t.zone;
		if (zone == null)
			return;
		for (int i = 1; i <= 16; i++) {
			boolean isZone = true;
			// Step i adds the bottom row y + i - 1 (its first i - 1 tiles) and the right column x
			// + i - 1 (all i tiles, corner included).
			for (int ix = 0; ix < i - 1 && isZone; ix++)
				isZone = city.isValid(x + ix, y + i - 1) && city.getTile(x + ix, y + i - 1).zone == zone;
			for (int iy = 0; iy < i && isZone; iy++)
				isZone = city.isValid(x + i - 1, y + iy) && city.getTile(x + i - 1, y + iy).zone == zone;
			if (!isZone)
				break;
			else if (!zone.rci || !zone.needsRoad || hasRoadTransfer(x, y, i, i)) {
				t.minZoneSize = (byte)Math.min(t.minZoneSize, i);
				t.maxZoneSize = (byte)Math.max(t.maxZoneSize, i);
			}
		}
	}
	
	// === << influence >> ===

	public void addTileInfluence(int x, int y, int width, int height) {
		for (int ix = 0; ix < width; ix++) {
			for (int iy = 0; iy < height; iy++) {
				addTileInfluence(x + ix, y + iy);
			}
		}
	}

	/**
	 * Influence edits come in pairs per tile: removeTileInfluence expects modifyCounter 0 and
	 * raises it to 1, and this method expects 1 and lowers it to 0. A mismatch, such as two
	 * removals on a tile before an add, is logged and throws in debug builds, and the counter
	 * still moves. Nothing happens off the map or without a DefaultInfluence.
	 */
	public void addTileInfluence(int x, int y) {
		if (city.isValid(x, y) && ensureInfluence()) {
			Tile tile = city.getTile(x, y);
			if (tile.modifyCounter == 1) {
				influence.addBaseInfluenceFromTile(tile, x, y);
			} else {
				Gdx.app.error("CityModifier", "Wrong modify counter on adding! " + tile.modifyCounter);

				if (TheoTown.DEBUG)
					throw new IllegalStateException("Wrong modify counter on adding! " + tile.modifyCounter);
			}
			tile.modifyCounter--;
		}
	}

	public void removeTileInfluence(int x, int y, int width, int height) {
		for (int ix = 0; ix < width; ix++) {
			for (int iy = 0; iy < height; iy++) {
				removeTileInfluence(x + ix, y + iy);
			}
		}
	}

	/**
	 * Must run before a tile's content changes so that the old contribution is taken out; the
	 * matching addTileInfluence then adds the new one.
	 */
	public void removeTileInfluence(int x, int y) {
		if (city.isValid(x, y) && ensureInfluence()) {
			Tile tile = city.getTile(x, y);
			if (tile.modifyCounter == 0) {
				influence.removeBaseInfluenceFromTile(tile, x, y);
			} else {
				Gdx.app.error("CityModifier", "Wrong modify counter on removing! " + tile.modifyCounter);

				if (TheoTown.DEBUG)
					throw new IllegalStateException("Wrong modify counter on removing! " + tile.modifyCounter);
			}
			tile.modifyCounter++;
		}
	}
	
	// === << prices >> ===
	
	public long getPrice(ZoneDraft zone, int count) {
		return ((DefaultBudget) city.getComponent(0)).getPrice(zone, count);
	}
	
	public long getPrice(BuildingDraft building, int count) {
		return ((DefaultBudget) city.getComponent(0)).getPrice(building, count);
	}
	
	/**
	 * Charges wire.price for each on-map tile of the line that lacks a wire of this draft on its
	 * level. Example: a five-tile line that already has two matching wires costs 3 * price.
	 */
	public long getPrice(WireDraft wire, int sx, int sy, int tx, int ty) {
		int dx = (int)Math.signum(tx - sx), dy = (int)Math.signum(ty - sy);
		int length = Math.max(Math.abs(tx - sx), Math.abs(ty - sy));
		int price = 0;
		int level = wire.level;
		for (int i = 0; i <= length; i++) {
			int x = sx + i * dx;
			int y = sy + i * dy;
			if (city.isValid(x, y)) {
				Wire w = city.getTile(x, y).getWire(level);
				if (w == null || w.getDraft() != wire)
					price += wire.price;
			}
		}
		return price;
	}
	
	/**
	 * The same rule applies to pipes: tiles that already hold this pipe draft are free.
	 */
	public long getPrice(PipeDraft pipe, int sx, int sy, int tx, int ty) {
		int dx = (int)Math.signum(tx - sx), dy = (int)Math.signum(ty - sy);
		int length = Math.max(Math.abs(tx - sx), Math.abs(ty - sy));
		int price = 0;
		for (int i = 0; i <= length; i++) {
			int x = sx + i * dx;
			int y = sy + i * dy;
			if (city.isValid(x, y)) {
				Pipe p = city.getTile(x, y).pipe;
				if (p == null || p.getDraft() != pipe)
					price += pipe.price;
			}
		}
		return price;
	}
	
	/**
	 * Replacing a tree with the same draft is free, as is an off-map tile; otherwise the budget's
	 * tree price applies.
	 */
	public long getPrice(TreeDraft draft, int x, int y) {
		if (!city.isValid(x, y))
			return 0;
		Tree tree = city.getTile(x, y).tree;
		if (tree != null && tree.getDraft() == draft)
			return 0;
		return ((DefaultBudget) city.getComponent(0)).getPrice(draft);
	}
	
	public long getPrice(BusStopDraft draft, int x, int y) {
		return ((DefaultBudget) city.getComponent(0)).getPrice(draft);
	}
	
	public long getPriceForTerrain(boolean isWater) {
		return ((DefaultBudget) city.getComponent(0)).getPriceForTerrain(isWater);
	}
	
	/**
	 * Every tile of the line is counted as land and none as water. Example: (2,3) to (2,7) passes
	 * 5 land tiles.
	 */
	public long getPrice(RailDraft draft, int sx, int sy, int tx, int ty) {
		int landTiles = Math.max(Math.abs(tx - sx), Math.abs(ty - sy)) + 1;
		int waterTiles = 0;
		return ((DefaultBudget) city.getComponent(0)).getPrice(draft, landTiles, waterTiles);
	}
	
	// === << terrain >> ===
	
	public boolean isTerrainHeightUnlocked(int x, int y) {
		// Tiles with a building, a visible road or a rail are locked. Off-map positions count as
		// unlocked, so the setters below check validity separately.
		if (city.isValid(x, y)) {
			Tile tile = city.getTile(x, y);
			return tile.building == null && !tile.hasVisibleRoad() && !tile.hasRail();
		}
		return true;
	}
	
	/**
	 * Sets a single corner (px, py) of a tile, with no clamping or smoothing.
	 */
	public void setTerrainHeight(int x, int y, int height, int px, int py) {
		if (!city.isValid(x, y) || !isTerrainHeightUnlocked(x, y))
			return;
		Tile tile = city.getTile(x, y);
		tile.ground.setTerrainHeight(px, py, (byte)height);
	}
	
	/**
	 * Clamps the height to 0..15 and flattens the whole tile to it, then spreads the change. A
	 * worklist visits tiles and copies the two corners on each shared edge onto every unlocked
	 * neighbour, queuing a neighbour whenever its corners changed, so the ripple ends once the
	 * edges match. Locked tiles stop it. A water neighbour is first turned into land when
	 * isTerrainBuildable allows it; otherwise it is skipped.
	 */
	public void setTerrainHeight(int x, int y, int height) {
		height = Math.max(Math.min(height, 15), 0);
		boolean smooth = true;
		if (city.isValid(x, y) && isTerrainHeightUnlocked(x, y)) {
			
			Tile tile = city.getTile(x, y);
			tile.ground.setTerrainHeight((byte)height);
			if (smooth) {
				IntList xys = new IntList();
				xys.add(PackedInt.pack(x, y));
				while (!xys.isEmpty()) {
					// removeAt(0) makes the list a first-in first-out queue, and the contains
					// check keeps a tile from being queued twice.
					int xy = xys.removeAt(0);
					int _x = PackedInt.unpackX(xy);
					int _y = PackedInt.unpackY(xy);
					if (city.isValid(_x, _y)) {
						tile = city.getTile(_x, _y);
						for (int dir = 1; dir <= 8; dir *= 2) {
							int dx = _x + Direction.differenceX(dir);
							int dy = _y + Direction.differenceY(dir);
							if (city.isValid(dx, dy) && isTerrainHeightUnlocked(dx, dy)) {
								Tile dTile = city.getTile(dx, dy);
								if (!dTile.ground.isWater() || isTerrainBuildable(false, dx, dy)) {
									if (dTile.ground.isWater())
										buildTerrain(false, dx, dy);
									// Copy the two edge corners facing the neighbor onto its opposite edge
									int px00 = (Direction.differenceX(dir) + Direction.differenceY(dir) + 1) / 2;
									int py00 = (Direction.differenceY(dir) - Direction.differenceX(dir) + 1) / 2;
									int px01 = (Direction.differenceX(dir) - Direction.differenceY(dir) + 1) / 2;
									int py01 = (Direction.differenceY(dir) + Direction.differenceX(dir) + 1) / 2;
									int px10 = (-Direction.differenceX(dir) + Direction.differenceY(dir) + 1) / 2;
									int py10 = (-Direction.differenceY(dir) - Direction.differenceX(dir) + 1) / 2;
									int px11 = (-Direction.differenceX(dir) - Direction.differenceY(dir) + 1) / 2;
									int py11 = (-Direction.differenceY(dir) + Direction.differenceX(dir) + 1) / 2;
									// Example with a neighbour at difference (1, 0): corners (1,
									// 0) and (1, 1) of this tile are copied to corners (0, 0) and
									// (0, 1) of the neighbour.
									boolean changed = dTile.ground.setTerrainHeight(px10, py10, tile.ground.getTerrainHeight(px00, py00));
									changed |= dTile.ground.setTerrainHeight(px11, py11, tile.ground.getTerrainHeight(px01, py01));
									
									if (changed) {
										int _xy = PackedInt.pack(dx, dy);
										if (!xys.contains(_xy))
											xys.add(_xy);
									}
								}
							}
						}
					}
				}
			}
		}
	}
	
	// === << road decorations >> ===
	
	public boolean isRoadDecorationBuildable(RoadDecorationDraft deco, Road road) {
		// A null decoration is allowed on any road that is not a ramp. Otherwise the road must
		// share a flag with requiredFlags and have between minDirs and maxDirs align directions,
		// and it must be symmetric when symmetricDirs is set.
		return road != null && road.dLevel == 0 && (deco == null || (road.flags & deco.requiredFlags) != 0 &&
				Direction.countDirections(road.getAlign()) >= deco.minDirs &&
				Direction.countDirections(road.getAlign()) <= deco.maxDirs &&
				(!deco.symmetricDirs || Direction.isSymmetric(road.getAlign())));
	}
	
	public void buildRoadDecoration(RoadDecorationDraft deco, Road road) {
		// Sets the decoration without calling isRoadDecorationBuildable.
		road.setDecoration(deco);
	}
	
	// === << terrain level >> ===
	
	public int getMaxTerrainLevel(int x, int y, int w, int h) {
		// Highest ceiling of average tile height over the on-map part of the rectangle, or 0 if
		// none of it is on the map. Example: averages 2.5 and 1.0 give 3.
		int level = 0;
		for (int iy = y; iy < y + h; iy++) {
			for (int ix = x; ix < x + w; ix++) {
				if (city.isValid(ix, iy))
					level = Math.max(level, (int)Math.ceil(city.getTile(ix, iy).ground.getTerrainAverageHeight()));
			}
		}
		return level;
	}
	
	public int getMinTerrainLevel(int x, int y, int w, int h) {
		// Lowest floor of average tile height, starting from 15, the top of the range
		// setTerrainHeight clamps to. Example: averages 2.5 and 1.0 give 1.
		int level = 15;
		for (int iy = y; iy < y + h; iy++) {
			for (int ix = x; ix < x + w; ix++) {
				if (city.isValid(ix, iy))
					level = Math.min(level, (int)Math.floor(city.getTile(ix, iy).ground.getTerrainAverageHeight()));
			}
		}
		return level;
	}
	
	// === << private methods >> ===

	private boolean ensureInfluence() {
		// Retries the lookup on every call until component 2 is a DefaultInfluence; until then
		// influence changes are skipped and tile modify counters are left alone.
		if (influence == null) {
			CityComponent mInfluence = city.getComponent(2);
			if (mInfluence instanceof DefaultInfluence)
				influence = (DefaultInfluence) mInfluence;
		}
		return influence != null;
	}
}
