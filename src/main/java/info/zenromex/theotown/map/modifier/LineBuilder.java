/*
 * Checks, levels, prices and builds a straight run of tiles along one axis between a start and a
 * target cell, and removes built tiles by spreading outward from one tile. setLine fixes the
 * geometry and resets the per-position level lists, and the level setters then choose heights.
 * isBuildable and build both run adjustLevels, which raises refused cells and smooths the height
 * profile, and then calculatePrice. Subclasses supply the per-tile checks, costs and placement
 * through abstract hooks, which build calls in a fixed order between beginBuild and endBuild. The
 * shared valid flag gates every line iteration, so a refused check stops later hooks from seeing
 * further tiles.
 */
package info.zenromex.theotown.map.modifier;

import info.zenromex.theotown.map.City;
import info.zenromex.theotown.map.Direction;
import info.zenromex.theotown.map.Tile;

import io.fenvatix.stapel2d.util.IntList;

import java.util.ArrayDeque;

/**
 * Builds a line of tiles with abstract behavior. It will make small
 * modifications in order to build the line even in complicated situations
 */
public abstract class LineBuilder {

	protected City city;
	protected CityModifier modifier;
	/**
	 * Set by setLine and ANDed with each tile check; build throws when it is false at the start.
	 */
	private boolean valid;
	/**
	 * Bounds on relative level: maxLevel caps each raise in adjustLevels, and both bound the
	 * neighbor levels tried during removal.
	 */
	protected int minLevel = 0;
	protected int maxLevel = 1;

	/**
	 * dx and dy first hold the offset to the target and then the step for dir; position i lies at
	 * (sx + dx*i, sy + dy*i).
	 */
	protected int sx, sy, tx, ty, dx, dy, length, dir, dirIndex;
	/**
	 * One entry per position; the absolute level is the tile's base terrain height plus its
	 * relative level, and the setters keep both lists in step.
	 */
	protected IntList absoluteLevels = new IntList();
	protected IntList relativeLevels = new IntList();
	private long price;
	private int diamondPrice;

	public LineBuilder(CityModifier m) {
		city = m.city;
		modifier = m;
	}

	public void setLine(int sx, int sy, int tx, int ty) {
		valid = false;

		// Only lines along one axis with both ends on the map pass: (2,3)->(5,3) is accepted, but
		// (2,3)->(5,4) leaves valid false.
		if (sx != tx && sy != ty || !(city.isValid(sx, sy) && city.isValid(tx, ty))) {
			valid = false;
			return;
		}
		this.sx = sx;
		this.sy = sy;
		this.tx = tx;
		this.ty = ty;
		dx = tx - sx;
		dy = ty - sy;

		// Inclusive cell count: (2,3)->(5,3) gives 4, and a single cell gives 1.
		length = Math.max(Math.abs(dx), Math.abs(dy)) + 1;
		dir = Direction.fromDifferential(dx, dy);
		dirIndex = Direction.toIndex(dir);
		dx = Direction.differenceX(dir);
		dy = Direction.differenceY(dir);

		absoluteLevels.clear();
		relativeLevels.clear();
		for (int i = 0; i < length; i++) {
			absoluteLevels.add(0);
			relativeLevels.add(0);
		}
		price = 0;
		diamondPrice = 0;

		// Ramping
		if (length == 1 && city.isValid(sx, sy)) {
			// For a single cell the direction comes from the ground's up directions, falling back
			// to 1 unless there is exactly one.
			dir = city.getTile(sx, sy).ground.getUpDirs();
			if (Direction.countDirections(dir) != 1) {
				dir = 1;
			}
		}

		valid = true;
	}

	public void setLevels(int level) {
		for (int i = 0; i < length; i++) {
			setRelativeLevel(level, i);
		}
	}

	/**
	 * Sets only positions shift through length-1-shift; with length 6 and shift 1, positions 1 to
	 * 4 change.
	 */
	public void setInnerLevels(int level, int shift) {
		for (int i = shift; i < length - shift; i++) {
			setRelativeLevel(level, i);
		}
	}

	public void setMinLevel(int minLevel) {
		this.minLevel = minLevel;
	}

	public void setMaxLevel(int level) {
		maxLevel = level;
	}

	/**
	 * Builds a ramp of one level per cell. Start 0 and target 2 give 0,0,1,2,2 because a rise
	 * starts one cell late; start 2 and target 0 give 2,1,0,0,0. invert writes the same values
	 * from the far end.
	 */
	public void setRelativeLevelStartTarget(int startLevel, int targetLevel, boolean invert) {
		int lvlDir = targetLevel - startLevel;
		int startOffset = startLevel < targetLevel ? 1 : 0;
		for (int i = 0; i < absoluteLevels.size(); i++) {
			int p = Math.min(Math.max(i - startOffset, 0), Math.abs(lvlDir));
			int lvl = startLevel + p * (lvlDir / Math.max(Math.abs(lvlDir), 1));
			int pos = invert ? absoluteLevels.size() - 1 - i : i;
			setRelativeLevel(lvl, pos);
		}
	}

	/**
	 * pos must be in 0..length-1 after setLine, since the tile at that position supplies the base
	 * height.
	 */
	public void setRelativeLevel(int level, int pos) {
		relativeLevels.set(pos, level);
		absoluteLevels.set(pos, city.getTile(sx + dx * pos, sy + dy * pos).ground.getBaseTerrainHeight() + level);
	}

	public void setAbsoluteLevel(int level, int pos) {
		absoluteLevels.set(pos, level);
		relativeLevels.set(pos, level - city.getTile(sx + dx * pos, sy + dy * pos).ground.getBaseTerrainHeight());
	}

	public int getRelativeLevel(int pos) {
		return relativeLevels.get(pos);
	}

	public int getAbsoluteLevel(int pos) {
		return absoluteLevels.get(pos);
	}

	public int getLength() {
		return length;
	}

	public int getDir() {
		return dir;
	}

	/**
	 * Runs the same adjustment and pricing as build, so it changes the levels and can clear valid;
	 * the price getters are only current after it.
	 */
	public boolean isBuildable() {
		adjustLevels();
		calculatePrice();
		return valid;
	}

	public long getPrice() {
		return price;
	}

	public int getDiamondPrice() {
		return diamondPrice;
	}

	/**
	 * Builds this line. Implementors must not throw any OutOfBoundsExceptions,
	 * If some places in a city are already occupied and the other cannot be
	 * adjusted, the line is just not drawn
	 */
	public void build() {
		// Throws when setLine rejected the line or an earlier adjustment cleared valid.
		checkSetup();
		beginBuild();

		adjustLevels();
		calculatePrice();

		finallyBuild();

		endBuild();
	}

	public void remove(int x, int y, Tile tile, int level) {
		beginDestroy();

		destroySingleTile(x, y, tile, level);

		endDestroy();
	}

	/**
	 * Destroys the given tile and continues with every neighbor for which
	 * processNeighborOfDestroyedTile returns false.
	 */
	private void destroySingleTile(int x, int y, Tile tile, int level) {
		// Uses an explicit stack: each popped location is destroyed, then every neighbor level
		// from minLevel to maxLevel is offered to processNeighborOfDestroyedTile, and each one it
		// answers false for is pushed.
		ArrayDeque<Location> locations = new ArrayDeque<Location>();
		locations.push(new Location(tile, x, y, level));
		while (!locations.isEmpty()) {
			Location location = locations.pop();
			tile = location.tile;
			x = location.x;
			y = location.y;
			level = location.level;

			destroyTile(x, y, tile, level);
			// i takes 1, 2, 4, 8, one direction value per pass; the last hook argument is the
			// destroyed tile's absolute height.
			for (int i = 1; i <= 8; i *= 2) {
				int tx = x + Direction.differenceX(i);
				int ty = y + Direction.differenceY(i);
				if (city.isValid(tx, ty)) {
					for (int lvl = minLevel; lvl <= maxLevel; lvl++) {
						Tile tile1 = city.getTile(tx, ty);
						if (!processNeighborOfDestroyedTile(x, y, tile, level, tx, ty, tile1, lvl,
								tile.ground.getBaseTerrainHeight() + level)) {
							locations.push(new Location(tile1, tx, ty, lvl));
						}
					}
				}
			}
		}
	}

	private void checkSetup() {
		if (!valid) {
			throw new IllegalStateException("Road builder is not properly set up");
		}
	}

	private void adjustLevels() {
		// Where canBuildOnTile refuses a cell, its relative level rises by one, capped at
		// maxLevel, and is checked again together with access; the two passes below let a cell
		// rise by up to two.
		TileHandler th = new TileHandler() {

			@Override
			public void process(int i, int x, int y, Tile tile, int level, int slope) {
				absoluteLevels.set(i, relativeLevels.get(i) + tile.ground.getBaseTerrainHeight());
				if (!canBuildOnTile(i, x, y, tile, absoluteLevels.get(i) - tile.ground.getBaseTerrainHeight(), getDLevel(i))) {
					relativeLevels
							.set(i, Math.min(relativeLevels.get(i) + 1, maxLevel));
					absoluteLevels.set(i, relativeLevels.get(i) + tile.ground.getBaseTerrainHeight());

					// Like the first check, this one passes the relative level and the current slope.
					valid = valid
							& canBuildOnTile(i, x, y, tile, relativeLevels.get(i), getDLevel(i));
					// The non-short-circuit AND means one refused cell invalidates the whole line.
					valid = valid & modifier.haveAccess(x, y);
				}
			}
		};
		iterateOverLine(th);
		iterateOverLine(th);

		// Held in an array so the anonymous handlers can set it; smoothing repeats while something
		// changed and the line stays valid.
		final boolean[] changedFlag = {true};
		while (changedFlag[0] && valid) {
			changedFlag[0] = false;

			// Adjust heights - maybe give subclass a chance to override this part ?
			for (int i = 3; i < length; i++) {
				// Test: if there is a low point between two other heights with the same level, make it equal to these
				if (absoluteLevels.get(i - 3) == absoluteLevels.get(i)
						&& (absoluteLevels.get(i) > absoluteLevels.get(i - 1) || absoluteLevels.get(i) > absoluteLevels.get(i - 1))) {
					// Sets both inner cells to the level of the equal ends, so 3,2,2,3 becomes
					// 3,3,3,3.
					setAbsoluteLevel(absoluteLevels.get(i), i - 2);
					setAbsoluteLevel(absoluteLevels.get(i), i - 1);

					changedFlag[0] = true;
				}
			}
			// A single dip between equal levels is filled: 3,2,3 becomes 3,3,3.
			for (int i = 2; i < length; i++) {
				// Test: if there is a low point between two other high points, make it equal
				if (absoluteLevels.get(i - 2) == absoluteLevels.get(i) && absoluteLevels.get(i) > absoluteLevels.get(i - 1)) {
					setAbsoluteLevel(absoluteLevels.get(i), i - 1);

					changedFlag[0] = true;
				}
			}
			for (int i = 0; i < length - 1; i++) {
				int dLevel = getDLevel(i);
				// A cell sloping up needs the next cell exactly one higher; after one correction
				// adjustLevels returns immediately.
				if (dLevel == 1 && absoluteLevels.get(i + 1) != absoluteLevels.get(i) + 1) {
					setAbsoluteLevel(absoluteLevels.get(i) + 1, i + 1);

					changedFlag[0] = true;
					return;
				}
			}
			for (int i = 1; i < length; i++) {
				int dLevel = getDLevel(i);
				// A cell sloping down is set one below its predecessor: levels 4,2 become 4,3.
				if (dLevel == -1 && absoluteLevels.get(i - 1) != absoluteLevels.get(i) + 1) {
					setAbsoluteLevel(absoluteLevels.get(i - 1) - 1, i);

					changedFlag[0] = true;
					return;
				}
			}

			// Raises a sloped cell by one relative level when the subclass refuses that slope and
			// maxLevel has not been reached.
			iterateOverLine(new TileHandler() {

				@Override
				public void process(int i, int x, int y, Tile tile, int level, int slope) {
					int dLevel = getDLevel(i);
					if (i < length - 1 && dLevel > 0 && !canBuildOnTile(i, x, y, tile, relativeLevels.get(i), 1) && relativeLevels.get(i) < maxLevel) {
						setRelativeLevel(relativeLevels.get(i) + 1, i);
						changedFlag[0] = true;
					} else if (i > 0 && dLevel < 0 && !canBuildOnTile(i, x, y, tile, relativeLevels.get(i), -1) && relativeLevels.get(i) < maxLevel) {
						setRelativeLevel(relativeLevels.get(i) + 1, i);
						changedFlag[0] = true;
					}
				}
			});
		}

		// Check for accordance
		iterateOverLine(new TileHandler() {

			@Override
			public void process(int i, int x, int y, Tile tile, int level, int slope) {
				// Final pass: each cell below a higher neighbor must accept an upward or downward
				// slope, or valid is cleared.
				if (i < length - 1 && absoluteLevels.get(i) < absoluteLevels.get(i + 1)) {
					valid = valid & canBuildOnTile(i, x, y, tile, relativeLevels.get(i), 1);
				}
				if (i > 0 && absoluteLevels.get(i) < absoluteLevels.get(i - 1)) {
					valid = valid & canBuildOnTile(i, x, y, tile, relativeLevels.get(i), -1);
				}
			}
		});
	}

	/**
	 * The after-term is added to the coin price only; the diamond price is just the sum of the
	 * per-tile amounts.
	 */
	private void calculatePrice() {
		beforePriceCalculation();

		price = 0;
		diamondPrice = 0;
		iterateOverLine(new TileHandler() {

			@Override
			public void process(int i, int x, int y, Tile tile, int level, int slope) {
				price += getPriceForTile(i, x, y, tile, level, slope);
				diamondPrice += getDiamondPriceForTile(i, x, y, tile, level, slope);
			}
		});

		price += afterPriceCalculation();
	}

	/**
	 * Every tile is built before any is post-processed, and neighbors are handled last, so the
	 * hooks see a complete line.
	 */
	private void finallyBuild() {
		iterateOverLine(new TileHandler() {

			@Override
			public void process(int i, int x, int y, Tile tile, int level, int slope) {
				buildOnTile(i, x, y, tile, level, slope);
			}
		});

		iterateOverLine(new TileHandler() {

			@Override
			public void process(int i, int x, int y, Tile tile, int level, int slope) {
				processBuiltTile(i, x, y, tile, level, slope);
			}
		});

		iterateOverNeighbors(new NeighborHandler() {

			@Override
			public void process(int i, int x, int y, Tile tile, int level, int slope, int nx, int ny, Tile nTile, int absLevel) {
				processNeighborOfBuiltTile(i, x, y, tile, level, slope, nx, ny, nTile, absLevel);
			}
		});
	}

	protected abstract void beginBuild();

	protected abstract boolean canBuildOnTile(int i, int x, int y, Tile tile, int level, int slope);

	protected abstract void buildOnTile(int i, int x, int y, Tile tile, int level, int slope);

	protected abstract void beforePriceCalculation();

	protected abstract long getPriceForTile(int i, int x, int y, Tile tile, int level, int slope);

	protected abstract long getDiamondPriceForTile(int i, int x, int y, Tile tile, int level, int slope);

	protected abstract long afterPriceCalculation();

	protected abstract void processBuiltTile(int i, int x, int y, Tile tile, int level, int slope);

	protected abstract void processNeighborOfBuiltTile(int i, int x, int y, Tile tile, int level, int slope, int nx, int ny, Tile nTile, int absLevel);

	protected abstract void endBuild();

	protected abstract void beginDestroy();

	protected abstract void destroyTile(int x, int y, Tile tile, int level);

	protected abstract boolean processNeighborOfDestroyedTile(int x, int y, Tile tile, int level, int nx, int ny, Tile nTile, int nLevel, int absLevel);

	protected abstract void endDestroy();

	/**
	 * The slope is 1 when the next cell is higher, otherwise -1 when the previous one is higher. A
	 * flat cell at relative level 0 with no negative neighbor takes its slope from the ground: 1
	 * if dir is a potential up direction, -1 if its opposite is.
	 */
	protected int getDLevel(int i) {
		int dLevel = 0;
		if (i < length - 1 && absoluteLevels.get(i) < absoluteLevels.get(i + 1)) {
			dLevel = 1;
		} else if (i > 0 && absoluteLevels.get(i) < absoluteLevels.get(i - 1)) {
			dLevel = -1;
		}

		if (dLevel == 0 && relativeLevels.get(i) == 0 && (i >= length - 1 || relativeLevels.get(i + 1) >= 0) && (i <= 0 || relativeLevels.get(i - 1) >= 0)) {
			int x = sx + i * dx;
			int y = sy + i * dy;
			Tile tile = city.getTile(x, y);
			int upDirs = tile.ground.getPotentialUpDirs();
			if (Direction.isIn(dir, upDirs)) {
				dLevel = 1;
			} else if (Direction.isIn(Direction.opposite(dir), upDirs)) {
				dLevel = -1;
			}
		}

		return dLevel;
	}

	/**
	 * Passes the relative level as level and getDLevel as slope, and stops as soon as valid is
	 * false.
	 */
	private void iterateOverLine(TileHandler handler) {
		for (int i = 0; i < length && valid; i++) {
			int x = sx + dx * i;
			int y = sy + dy * i;
			int dLevel = getDLevel(i);
			Tile tile = city.getTile(x, y);
			handler.process(i, x, y, tile, relativeLevels.get(i), dLevel);
		}
	}

	private void iterateOverNeighbors(NeighborHandler handler) {
		for (int i = 0; i < length && valid; i++) {
			int x = sx + dx * i;
			int y = sy + dy * i;
			int dLevel = getDLevel(i);

			// Neighboring sites: right, left
			for (int f = -1; f < 2; f += 2) {
				// The side cells lie across the step: with step (1,0), f=-1 gives (x, y+1) and f=1
				// gives (x, y-1).
				int nx = x + f * dy;
				int ny = y - f * dx;
				if (city.isValid(nx, ny)) {
					handler.process(i, x, y, city.getTile(x, y), relativeLevels.get(i), dLevel, nx, ny, city.getTile(nx, ny), absoluteLevels.get(i));
				}
			}

			// Back
			if (i == 0) {
				// The cell behind the start is offered only at position 0.
				int nx = sx - dx;
				int ny = sy - dy;
				if (city.isValid(nx, ny)) {
					handler.process(i, x, y, city.getTile(sx, sy), relativeLevels.get(i), dLevel, nx, ny, city.getTile(nx, ny), absoluteLevels.get(i));
				}
			}

			// Front
			if (i == length - 1) {
				// The cell beyond the target is offered only at the last position.
				int nx = tx + dx;
				int ny = ty + dy;
				if (city.isValid(nx, ny)) {
					handler.process(i, x, y, city.getTile(x, y), relativeLevels.get(i), dLevel, nx, ny, city.getTile(nx, ny), absoluteLevels.get(i));
				}
			}
		}
	}

	private interface TileHandler {

		void process(int i, int x, int y, Tile tile, int level, int slope);
	}

	private interface NeighborHandler {

		void process(int i, int x, int y, Tile tile, int level, int slope, int nx, int ny, Tile nTile, int absLevel);
	}

	/**
	 * A pending removal entry: the tile with its coordinates and level.
	 */
	private class Location {

		Tile tile;
		int x, y, level;

		public Location(Tile tile, int x, int y, int level) {
			this.tile = tile;
			this.x = x;
			this.y = y;
			this.level = level;
		}
	}
}
