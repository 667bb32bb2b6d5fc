package info.zenromex.theotown.map.modifier;

import info.zenromex.theotown.GameHandler;
import info.zenromex.theotown.components.DefaultBudget;
import info.zenromex.theotown.components.transition.TransitionRunner;
import info.zenromex.theotown.draft.RoadDraft;
import info.zenromex.theotown.map.Direction;
import info.zenromex.theotown.map.Tile;
import info.zenromex.theotown.map.objects.Building;
import info.zenromex.theotown.map.objects.BusStop;
import info.zenromex.theotown.map.objects.Ground;
import info.zenromex.theotown.map.objects.Rail;
import info.zenromex.theotown.map.objects.Road;
import info.zenromex.theotown.map.objects.Tree;
import info.zenromex.theotown.map.objects.Wire;
import info.zenromex.theotown.resources.Settings;
import info.zenromex.theotown.scripting.MethodCluster;
import info.zenromex.theotown.scripting.ScriptingEnvironment;

import java.util.ArrayList;
import java.util.List;

public class RoadBuilder extends LineBuilder {

	private RoadDraft draft;
	private MethodCluster isBuildableCluster;
	
	private List<Road> addedRoads = new ArrayList<Road>();
	private List<Road> removedRoads = new ArrayList<Road>();
	
	private int tunnelTiles, landTiles, bridgeTiles0, bridgeTiles1;
	
	private MethodCluster eventMethods;
	
	public RoadBuilder(CityModifier modifier) {
		super(modifier);
		setMinLevel(-2);
		setMaxLevel(16);
	}
	
	public void setDraft(RoadDraft draft) {
		this.draft = draft;
		if (draft != null) {
			this.setMinLevel(draft.minLevel);
			this.setMaxLevel(draft.maxLevel);
			eventMethods = ScriptingEnvironment.getInstance().getMethodCluster("event", draft);
			isBuildableCluster = ScriptingEnvironment.getInstance().getMethodCluster("isBuildable", draft);
		} else {
			eventMethods = null;
			isBuildableCluster = null;
		}
	}
	
	private int getUpDir(int dLevel) {
		if (dLevel > 0)
			return dir;
		else if (dLevel < 0)
			return Direction.opposite(dir);
		else
			return 0;
	}
	
	@Override
	protected void beginBuild() {
		addedRoads.clear();
		removedRoads.clear();
	}
		
	@Override
	protected boolean canBuildOnTile(int i, int x, int y, Tile tile, int level, int dLevel) {
		Ground ground = tile.ground;
		if (level == 0 && tile.ground.isWater()) {
			return false;
		}
		if (level > 0 && !draft.hasBridge())
			 return false;
		if (!ground.isFlat() && !draft.supportsSlope)
			return false;
		
		// On a slope at ground level the road must run along the slope's up axis, and the level
		// above must be free for the road to rise into.
		if (!ground.isFlat() && level == 0 && (Direction.cut(Direction.inverse(Direction.axis(dir)), ground.getUpDirs()) != 0 || tile.getRoad(level + 1) != null))
			return false;
		
		// Steep slope doesn't support road.
		if (!ground.isFlat() && level == 0 && tile.ground.getPotentialUpDirs() == 15)
			return false;
		
		// Road is not allowed to go uphill or downhill a too steep slope in the end.
		if (i > 0 && dLevel != 0 && getDLevel(i - 1) == -dLevel)
			return false;
		// A ramp may not climb onto terrain that rises against its direction.
		if (dLevel > 0 && Direction.isIn(Direction.opposite(dir), ground.getPotentialUpDirs()))
			return false;
		if (dLevel < 0 && Direction.isIn(dir, ground.getPotentialUpDirs()))
			return false;
		
		// Roads can't be built on rifts.
		if (level == 0 && ground.isRift())
			return false;
		
		// In order to make a slope without a real slope graphic, the road must be straight following the terrain's slope.
		if (!ground.isFlat() && draft.bridgeFrames == null && (getUpDir(dLevel) != ground.getUpDirs() || Direction.countDirections(ground.getUpDirs()) != 1)) {
			return false;
		}
		
		// Elevated line ends next to a visible road need a road at the same level to land on.
		if (level > 0 && (i == 0 || i == length - 1) && tile.hasVisibleRoad() && tile.getRoad(level) == null)
			return false;
		
		Building building = tile.building;
		// Tunnel level -1 counts as surface only while ramping up to the surface; the same rule is
		// used for zones, trees and buildings below.
		if (building != null && (level >= 0 || (level == -1 && dLevel != 0))
				&& (!building.getDraft().easyRemove || building.isLocked() || building.isUntouchable())) {
			return false;
		}
		
		// Rail at level 1 blocks a level-2 road and any ramp occupying level 1 to 2.
		if (tile.getRail(1) != null && (level == 2 || (level == 1 && dLevel != 0)))
			return false;
		
		if (level >= 0 || (level == -1 && dLevel != 0)) {
			if (draft.zone != null && !draft.zone.isSuperiorTo(tile.zone)) {
				return false;
			}
			if (draft.zone == null && tile.zone != null && tile.zone.persistent) {
				return false;
			}
		}
		
		// Explicitly check legal level differences
		if (dLevel != 0) {
			if (level >= 16)
				return false;
			if (level == -1 && (tile.ground.isWater() || tile.ground.isBorder()))
				return false;
			Road r0 = tile.getRoad(level);
			Road r1 = tile.getRoad(level + 1);
			// A ramp occupies its level and the one above; an existing road at the lower level
			// must already be the same ramp, and the upper level must be empty.
			if (r0 != null && r0.dLevel != getUpDir(dLevel))
				return false;
			if (r1 != null)
				return false;
		} else { // dLevel == 0
			Road r0 = tile.getRoad(level - 1);
			// A flat road cannot sit on top of a ramp from the level below unless the ground slope
			// carries that ramp.
			if (r0 != null && r0.dLevel != 0 && !Direction.isIn(r0.dLevel, tile.ground.getUpDirs()))
				return false;
			Road r1 = tile.getRoad(level);
			if (r1 != null && r1.dLevel != 0)
				return false;
		}
		
		Wire w1 = tile.getWire(1);
		if (w1 != null && w1.isPunch())
			return false;
		
		// isBuildableCluster is set only together with a non-null draft, so setDraft must be
		// called before building.
		return isBuildableCluster.invoke(x, y, level);
	}

	@Override
	protected void buildOnTile(int i, int x, int y, Tile tile, int level, int dLevel) {
		// Ends face inward (start toward dir, end back), middle tiles along the axis; a single
		// tile gets no align and ramps always take the axis.
		int buildAlign = (i == 0 ? dir : (i == length - 1 ? Direction.opposite(dir) : Direction.axis(dir)));
		if (length == 1)
			buildAlign = 0;
		if (dLevel != 0)
			buildAlign = Direction.axis(dir);
		
		boolean onSurface = level >= 0 || (level == -1 && dLevel != 0);
		
		// Remove zone on this tile
		if (onSurface && tile.zone != null && !tile.zone.persistent)
			modifier.markZone(null, x, y);
		
		Tree tree = tile.tree;
		if (tree != null && ((level == -1 && dLevel != 0) || (level >= 0 && level < tile.tree.getDraft().buildHeight)))
			modifier.remove(tile.tree, x, y);
		
		// Remove building
		tree = tile.tree;
		if (onSurface && tile.building != null)
			modifier.remove(tile.building);
		
		if (tile.hasWire() && onSurface) 
			for (int l = 0; l < 4; l++) {
				Wire wire = tile.getWire(l);
				if (wire != null && wire.isPunch())
					modifier.removePunch(wire, x, y);
			}
		
		// Handle existing road
		Road road = tile.getRoad(level);
		if (road != null) {
			BusStop busStop = road.getBusStop();
			// Remove the bus stop if the road would connect in all directions
			if (busStop != null && (road.getAlign() | buildAlign) == 15) {
				modifier.remove(busStop, x, y);
			}
			
			buildAlign = Direction.union(buildAlign, road.getAlign());
		}
		
		// Handle existing road
		if (road != null && (road.isBetterThan(draft) || road.isEqual(draft))) {
			road.alignTo(buildAlign);
		} else {
			Road oldRoad = road;
			road = new Road(draft, x, y, level, getUpDir(dLevel), buildAlign);
			tile.setRoad(road, level);
			city.getRoads().add(road);
			addedRoads.add(road);
			
			if (oldRoad != null) {
				removedRoads.add(oldRoad);
				road.setBusStop(oldRoad.getBusStop());
				// If the new road doesn't support bus stops, the taken over bus stop is removed.
				if (road.getBusStop() != null && !draft.allowBusStop) {
					city.getBusStops().remove(road.getBusStop()); // Remove busStop
					road.setBusStop(null);
				}
			}
			
			// Compute rendering data
			road.slope = !tile.ground.isFlat() && level == 0
					&& road.dLevel == tile.ground.getUpDirs();
			road.absLevel = tile.ground.getBaseTerrainHeight() + level;
		}
		
		// Join with roads in all four directions if this road can be joined
		boolean joinIntention = road.draft.autoJoin && Settings.roadAutoJoin || road.draft.devoted;
		if (dLevel == 0) {
			for (int subDir = 1; subDir <= 8; subDir *= 2) {
				int ix = x + Direction.differenceX(subDir);
				int iy = y + Direction.differenceY(subDir);
				if (isRoadJoinable(ix, iy, Direction.opposite(subDir), road.absLevel, true, joinIntention)) {
					Tile subTile = city.getTile(ix, iy);
					Road subRoad = subTile.getRoad(level);
					// The level below is checked too, so a neighbor ramp ending at this level
					// joins.
					if (subRoad == null && level > -2)
						subRoad = subTile.getRoad(level - 1);
					
					if (subRoad != null
							&& (i == 0 || i == length - 1 || !Direction.isIn(subRoad.getAlign(), Direction.axis(dir)) || draft.devoted)) // 'devoted' joins no matter what
					{
						buildAlign = Direction.union(buildAlign, subDir);
					}
				}
			}
		}
		
		// One-way roads of the same draft keep their driving direction
		if (road.draft.oneWay && draft.oneWay && road.draft == draft) {
			// Direction index is stored in the bits above the four align bits (16 per step), so
			// one-way roads keep their travel direction.
			road.alignToRaw(buildAlign + 16 * dirIndex);
		} else {
			road.alignTo(buildAlign);
		}
		
		if (level > 0 && dLevel == 0) {
			int startIndex = i;
			while (startIndex > 0 && absoluteLevels.get(startIndex - 1) == level)
				startIndex--;
			int tileCount = i - startIndex + 1;
			while ((startIndex + tileCount + 1) <= length && absoluteLevels.get(startIndex + tileCount) == level)
				tileCount++;
			// Pile placement along a flat elevated run: startIndex..startIndex+tileCount-1 is the
			// span at this level, and the expression is the distance from the span's centre.
			// Example: span of 7 tiles, i = startIndex+1 gives |2-7+1|/2 = 2; with pileDistant 2
			// that is 2 % 3 = 2, not 1, so no pile. Both ends of the whole line always get a pile.
			if (i == 0 || i == length - 1 || Math.abs(2 * i - 2 * startIndex - tileCount + 1) / 2 % (draft.pileDistant + 1) == Math.min(1, draft.pileDistant)) {
				if (tile.tree != null)
					modifier.remove(tile.tree, x, y);
				tryToSetPile(x, y, tile, level);
			}
		} else if (level > 0) {
			tryToSetPile(x, y, tile, level);
		}
		
		Rail rail1 = tile.getRail(1);
		if (onSurface && rail1 != null && rail1.isPile())
			modifier.removeRailPile(rail1);
		
		if (road.draft.onBuiltTransitions != null) {
			TransitionRunner transitionRunner = new TransitionRunner(city);
			transitionRunner.accept(road.draft.onBuiltTransitions, road);
			transitionRunner.run();
		}
		
		// The event script is called twice per tile, with 0 and then 1 as the last argument.
		eventMethods.invoke(x, y, level, 0);
		eventMethods.invoke(x, y, level, 1);		
	}

	public int getRoadMask(int x, int y, int absoluteLevel, boolean autoOnly, boolean joinIntention) {
		return (isRoadJoinable(x + 1, y, 4, absoluteLevel, autoOnly, joinIntention) ? 1 : 0)
				+ (isRoadJoinable(x, y + 1, 8, absoluteLevel, autoOnly, joinIntention) ? 2 : 0)
				+ (isRoadJoinable(x - 1, y, 1, absoluteLevel, autoOnly, joinIntention) ? 4 : 0)
				+ (isRoadJoinable(x, y - 1, 2, absoluteLevel, autoOnly, joinIntention) ? 8 : 0);
	}
	
	/**
	 * Checks whether a road at the given position exists and can be joined.
	 * @param x X-Coordinate of road.
	 * @param y Y-Coordinate of road.
	 * @param toDir Direction from x, y
	 * @param absoluteLevel Desired absolute level of this road joint.
	 * @return True, iff a road at (x, y) can join another road that leads to direction 'toDir'.
	 */
	public boolean isRoadJoinable(int x, int y, int toDir, int absoluteLevel, boolean autoOnly, boolean joinIntention) {
		if (city.isValid(x, y)) {
			Tile tile = city.getTile(x, y);
			int relativeLevel = absoluteLevel - tile.ground.getBaseTerrainHeight();
			Road road = tile.getRoad(relativeLevel);
			// A ramp one level below reaches up into this level, but only if it climbs toward
			// toDir.
			if (road == null && relativeLevel > -2) {
				road = tile.getRoad(relativeLevel - 1);
				if (road != null && road.dLevel != toDir) {
					road = null;
				}
			}
			
			// Check for road existing that can be joined and align matches or at least isn't explicitly constrained
			if (road != null && ((road.draft.autoJoin && Settings.roadAutoJoin || road.draft.devoted) && joinIntention || !autoOnly || Direction.isIn(toDir, road.getAlign()))
					// No d-level restrictions? Check if levels and d-level match
					&& (road.dLevel == 0 || absoluteLevel == road.absLevel + 1 && road.dLevel == toDir || (absoluteLevel == road.absLevel && road.dLevel == Direction.opposite(toDir)))) {
				// Check for busStop and connect if there is no busStop or if the road align isn't constrained against the busStop
				BusStop busStop = road.getBusStop();
				// A bus stop constrains the road: joining is only allowed in directions the road
				// is already aligned to, so building next to it never widens it.
				return busStop == null ? true : Direction.isIn(toDir, road.getAlign());
			}
		}
		return false;
	}
	
	@Override
	protected long getPriceForTile(int i, int x, int y, Tile tile, int level, int dLevel) {
		Road road = tile.getRoad(level);
		if (road != null && (road.isBetterThan(draft) || road.isEqual(draft)))
			return 0;
		
		if (level == 0)
			landTiles++;
		else if (level == 1)
			bridgeTiles0++;
		else if (level >= 2)
			bridgeTiles1++;
		else
			tunnelTiles++;
		
		// If tunnels are free, tunnel tiles are charged like high bridge tiles.
		if (GameHandler.getInstance().tunnelsAreFree()) {
			// Counters are running totals across tiles, so moving tunnel tiles into bridgeTiles1
			// here keeps tunnel cost at zero for every tile seen so far.
			bridgeTiles1 += tunnelTiles;
			tunnelTiles = 0;
		}
		// Money is computed once in afterPriceCalculation from the tile counters; per-tile price
		// stays 0.
		return 0;
	}
	
	@Override
	protected long getDiamondPriceForTile(int i, int x, int y, Tile tile, int level, int dLevel) {
		Road road = tile.getRoad(level);
		int placedDiamonds = 0;
		
		// No diamond price if tunnels are free.
		if (GameHandler.getInstance().tunnelsAreFree())
			return 0;
		
		if (road != null && level < 0)
			placedDiamonds = -level * road.draft.tunnelDiamondPrice;
		
		// Only the difference to diamonds already spent on an existing tunnel road is charged,
		// never below 0. Example: level -2, new price 5, old price 3 gives 10 - 6 = 4.
		return level < 0 ? Math.max(-level * draft.tunnelDiamondPrice - placedDiamonds, 0) : 0;
	}
	
	@Override
	protected void beforePriceCalculation() {
		tunnelTiles = 0;
		bridgeTiles1 = 0;
		bridgeTiles0 = 0;
		landTiles = 0;
	}
	
	@Override
	protected long afterPriceCalculation() {
		return ((DefaultBudget) city.getComponent(0)).getPrice(draft, landTiles, bridgeTiles0, bridgeTiles1, tunnelTiles);
	}

	@Override
	protected void processBuiltTile(int i, int x, int y, Tile tile, int level, int dLevel) {
		if (level >= 0 || (level == -1 && dLevel != 0)) {
			// Roads above the new surface road may no longer rest on a pile here, so their piles
			// are removed and unsupported roads fall.
			for (int l = level + 1; l <= 16; l++) {
				Road road = tile.getRoad(l);
				if (road != null) {
					removePile(x, y, tile, l);
				}
			}
		}
	}
	
	@Override
	protected void processNeighborOfBuiltTile(int i, int x, int y, Tile tile, int level, int dLevel, int nx, int ny, Tile nTile, int absLevel) {
		Road road = tile.getRoad(level);
		if (road != null) {
			int dir = Direction.fromDifferential(nx - x, ny - y);
			
			Road nRoad = nTile.getAbsoluteRoad(road.absLevel);
			if (road.dLevel != 0 && road.dLevel == dir) {
				nRoad = nTile.getAbsoluteRoad(road.absLevel + 1);
			}
			if (nRoad == null && road.dLevel == 0) {
				nRoad = nTile.getAbsoluteRoad(road.absLevel - 1);
				if (nRoad != null && nRoad.dLevel != Direction.opposite(dir)) {
					nRoad = null;
				}
			}
			if (nRoad != null && Direction.isIn(dir, road.getAlign())) {
				nRoad.alignTo(Direction.union(nRoad.getAlign(), Direction.opposite(dir)));
			}
		}
	}
	
	@Override
	protected void endBuild() {
		if (!removedRoads.isEmpty())
			city.getRoads().removeAll(removedRoads);
		// Zone squares count only with a road on their border, so a road laid beside an existing
		// zone lets it grow.
		modifier.updateZoneSizeForInfluencedTiles(Math.min(sx, tx), Math.min(sy, ty), Math.abs(tx - sx) + 1, Math.abs(ty - sy) + 1);
	}
	
	@Override
	protected void beginDestroy() { }
	
	@Override
	protected void destroyTile(int x, int y, Tile tile, int level) {
		Road road = tile.getRoad(level);
		if (road != null) {
			city.getRoads().remove(road);
			tile.setRoad(null, level);
		} else {
			road = tile.getRoad(level - 1);
			// A ramp starting one level lower also occupies this level, so it is destroyed from
			// here.
			if (road != null && road.dLevel != 0) {
				city.getRoads().remove(road);
				tile.setRoad(null, level - 1);
			}
		}
	}
	
	@Override
	protected boolean processNeighborOfDestroyedTile(int x, int y, Tile tile, int level, int nx, int ny, Tile nTile, int nLevel, int absLevel) {
		Road r = nTile.getRoad(nLevel);
		int dir = Direction.fromDifferential(x - nx, y - ny);
		if (r != null) {
			if (r.dLevel == 0)
				r.alignTo(Direction.cut(r.getAlign(), getRoadMask(nx, ny, r.absLevel, false, true)));

			// An elevated neighbor with no pile must be straight or branched to stay up; if no
			// pile can be set, the destroy reports failure.
			if (nLevel > 0 && !isSupported(nx, ny, nTile, nLevel) && !tryToSetPile(nx, ny, nTile, nLevel)) // Try to set pile on neighbor road
				return false;
			else
				return level <= 0 || r.dLevel != dir || r.absLevel - 1 != absLevel; // Report only once that there is a new road hole 
		}
		return true;
	}

	private boolean isSupported(int x, int y, Tile tile, int level) {
		Road road = tile.getRoad(level);
		if (road != null && !road.isPile()) {
			int align = road.getAlign();
			// Supported means three or more connections, or a straight two-way piece; ends and
			// bends need a pile.
			return Direction.countDirections(align) > 2 || (!Direction.isBend(align) && Direction.countDirections(align) == 2);
		} else {
			return true;
		}
	}
	
	private boolean tryToSetPile(int x, int y, Tile tile, int level) {
		Road road = tile.getRoad(level);
		if (road != null && canSetPile(x, y, tile, level)) {
			road.setPile(true);
			return true;
		} else {
			return false;
		}
	}

	private boolean canSetPile(int x, int y, Tile tile, int level) {
		Road roadBelow = tile.getRoad(-1);
		// Pile cannot stand on a tunnel ramp
		if (roadBelow != null && roadBelow.dLevel != 0)
			return false;
		// Pile cannot be under any road in this tile
		for (int i = 0; i < level; i++) {
			if (tile.getRoad(i) != null)
				return false;
		}
		// Other buildings may not be destroyed.
		return tile.getRail(0) == null && tile.tree == null && tile.building == null && tile.getWire(0) == null && (level < 2 || tile.getRail(1) == null);
	}

	/**
	 * Removes the pile at 'level' if there is one and removes the road if it is no longer supported.
	 */
	public void removePile(int x, int y, Tile tile, int level) {
		Road road = tile.getRoad(level);
		if (road != null && road.isPile()) {
			road.setPile(false);
			if (!isSupported(x, y, tile, level)) {
				remove(x, y, tile, level);
			}
		}
	}

	@Override
	protected void endDestroy() {}
}
