/*
 * Plans and applies terrain height edits on the grid of tile corners. Callers add targets with
 * addTarget or addTargetShifted and then call calculate. calculate spreads the change outward
 * until no two neighbouring corners differ by more than one, and checks that each tile it touches
 * may be reshaped. isBuildable and getMovedEarth then report the outcome, and apply writes the
 * heights into the tiles and resets the builder. No targets may be added between calculate and the
 * next apply or clear.
 */
package info.zenromex.theotown.map.modifier;

import com.badlogic.gdx.utils.IntIntMap;
import com.badlogic.gdx.utils.IntSet;

import info.zenromex.theotown.map.City;
import info.zenromex.theotown.map.Tile;
import info.zenromex.theotown.map.objects.Building;
import info.zenromex.theotown.map.objects.Tree;
import info.zenromex.theotown.util.PackedInt;

import io.fenvatix.stapel2d.util.IntQueue;

public class TerrainBuilder {
	
	private City city;
	private CityModifier modifier;
	/**
	 * Maps a packed corner position to its planned height; corners absent from the map keep their
	 * current height.
	 */
	private IntIntMap targetHeights = new IntIntMap();
	/**
	 * Corners whose neighbours still need checking during calculate; xySet mirrors the queue so a
	 * corner is not queued twice at once.
	 */
	private IntQueue xyQueue = new IntQueue();
	private IntSet xySet = new IntSet();
	private int movedEarth;
	private boolean calculated, buildable;
	
	public TerrainBuilder(CityModifier modifier) {
		this.city = modifier.city;
		this.modifier = modifier;
		clear();
	}
	
	/**
	 * Drops all targets and resets the flags; apply calls it too, so one builder can serve many
	 * edits.
	 */
	public void clear() {
		targetHeights.clear();
		movedEarth = 0;
		calculated = false;
		buildable = true;
	}
	
	/**
	 * Sets all four corners of tile (x, y) to one height, flattening it; setTargetHeight ignores
	 * corners off the grid.
	 */
	public void addTarget(int x, int y, int height) {
		if (calculated)
			throw new IllegalStateException("You have to apply or clear after calculation is done");
		
		setTargetHeight(x, y, height);
		setTargetHeight(x + 1, y, height);
		setTargetHeight(x, y + 1, height);
		setTargetHeight(x + 1, y + 1, height);
	}
	
	/**
	 * Moves the tile relative to its average corner height and never moves a corner the other way.
	 * With corners 3,3,4,4 (average 3.5) and heightChange 1, the target is floor(3.5)+1 = 4, so
	 * the corners at 3 rise to 4 and those at 4 stay. A change of zero or an invalid tile adds
	 * nothing.
	 */
	public void addTargetShifted(int x, int y, int heightChange) {
		if (calculated)
			throw new IllegalStateException("You have to apply or clear after calculation is done");
		
		if (city.isValid(x, y)) {
			float averageHeight = city.getTile(x, y).ground.getTerrainAverageHeight();
			if (heightChange > 0) {
				int height = (int) Math.floor(averageHeight) + heightChange;
				setTargetHeight(x, y, Math.max(getActualHeight(x, y), height));
				setTargetHeight(x + 1, y, Math.max(getActualHeight(x + 1, y), height));
				setTargetHeight(x, y + 1, Math.max(getActualHeight(x, y + 1), height));
				setTargetHeight(x + 1, y + 1, Math.max(getActualHeight(x + 1, y + 1), height));
			}
			else
			if (heightChange < 0) {
				// Rounding up mirrors the floor above, so lowering an average of 3.5 by 1 gives 3.
				int height = (int) Math.ceil(averageHeight) + heightChange;
				setTargetHeight(x, y, Math.min(getActualHeight(x, y), height));
				setTargetHeight(x + 1, y, Math.min(getActualHeight(x + 1, y), height));
				setTargetHeight(x, y + 1, Math.min(getActualHeight(x, y + 1), height));
				setTargetHeight(x + 1, y + 1, Math.min(getActualHeight(x + 1, y + 1), height));
			}
		}
	}
	
	/**
	 * Planned heights take precedence, so calculate compares each corner against neighbours that
	 * are already planned.
	 */
	private int getTargetHeight(int x, int y) {
		int xy = PackedInt.pack(x, y);
		if (targetHeights.containsKey(xy))
			return targetHeights.get(xy, 0);
		return getActualHeight(x, y);
	}
	
	private void setTargetHeight(int x, int y, int height) {
		// Corners run from 0 to width and from 0 to height inclusive, one more than the tile count
		// along each axis.
		if (x >= 0 && y >= 0 && x <= city.getWidth() && y <= city.getHeight())
			targetHeights.put(PackedInt.pack(x, y), height);
	}
	
	/**
	 * Up to four tiles share corner (x, y), and the height is read from the first of them that
	 * exists. Corners on the far right and bottom edges therefore come from the tile up and to the
	 * left, and 0 is returned when no such tile exists.
	 */
	private int getActualHeight(int x, int y) {
		if (city.isValid(x, y))
			return city.getTile(x, y).ground.getTerrainHeight(0, 0);
		if (city.isValid(x - 1, y - 1))
			return city.getTile(x - 1, y - 1).ground.getTerrainHeight(1, 1);
		if (city.isValid(x - 1, y))
			return city.getTile(x - 1, y).ground.getTerrainHeight(1, 0);
		if (city.isValid(x, y - 1))
			return city.getTile(x, y - 1).ground.getTerrainHeight(0, 1);
		return 0;
	}
	
	/**
	 * A tile qualifies only if it is on the map and has no water, border, road, wire or rail, and
	 * any building or tree on it has a draft that supports a slope.
	 */
	private boolean canModify(int x, int y) {
		if (city.isValid(x, y)) {
			Tile tile = city.getTile(x, y);
			Tree tree = tile.tree;
			Building building = tile.building;
			
			return !tile.ground.isWater() && !tile.ground.isBorder() && !tile.hasRoad() && !tile.hasWire() &&
					(building == null || building.getDraft().supportsSlope) &&
					(tree == null || tree.getDraft().supportsSlope) && !tile.hasRail();
		}
		return false;
	}
	
	public void calculate() {
		if (calculated)
			throw new IllegalStateException("Already calculated");
		
		// Seeds the queue with each target that really changes a corner. A single height outside
		// 0..15 marks the edit unbuildable and stops seeding.
		for (IntIntMap.Entry entry : targetHeights) {
			int x = PackedInt.unpackX(entry.key);
			int y = PackedInt.unpackY(entry.key);
			int height = entry.value;
			
			if (height == getActualHeight(x, y))
				continue;
			
			if (height < 0 || height > 15) {
				buildable = false;
				break;
			}
			
			int xy = PackedInt.pack(x, y);
			xyQueue.add(xy);
			xySet.add(xy);
		}
		
		// Each changed corner pulls any neighbour that is more than one step away to within one
		// step of it, then queues that neighbour. A corner planned at 5 beside one at 2 sets the
		// neighbour to 4, and that neighbour later pulls its own neighbour at 2 up to 3.
		while (!xyQueue.isEmpty() && buildable) {
			int xy = xyQueue.remove();
			xySet.remove(xy);
			int x = PackedInt.unpackX(xy);
			int y = PackedInt.unpackY(xy);
			int sourceHeight = getTargetHeight(x, y);
			
			if (sourceHeight == getActualHeight(x, y))
				continue;
			
			// Each tile sharing a changed corner must allow the change; one refusal makes the
			// whole edit unbuildable and ends the loop.
			if (city.isValid(x, y))
				buildable &= canModify(x, y);
			if (city.isValid(x - 1, y))
				buildable &= canModify(x - 1, y);
			if (city.isValid(x, y - 1))
				buildable &= canModify(x, y - 1);
			if (city.isValid(x - 1, y - 1))
				buildable &= canModify(x - 1, y - 1);
			
			// i 0..2 is the row above, left to right; 3..4 the right column; 5..6 the row below,
			// right to left; 7 the left corner.
			for (int i = 0; i < 8; i++) {
				int dx = i - 1, dy = -1;
				
				if (i >= 3 && i < 5) {
					dx = 1;
					dy = i - 3;
				} else if (i >= 5 && i < 7) {
					dx = 5 - i;
					dy = 1;
				} else if (i == 7) {
					dx = -1;
					dy = 0;
				}
				
				int nx = x + dx, ny = y + dy;
				
				if (nx >= 0 && ny >= 0 && nx <= city.getWidth() && ny <= city.getHeight()) {
					int nheight = getTargetHeight(nx, ny);
					
					if (Math.abs(sourceHeight - nheight) > 1) {
						int targetHeight = sourceHeight > nheight ? sourceHeight -1 : sourceHeight + 1;
						setTargetHeight(nx, ny, targetHeight);
						int nxy = PackedInt.pack(nx, ny);
						if (!xySet.contains(nxy)) {
							xyQueue.add(nxy);
							xySet.add(nxy);
						}
					}
				}
			}
		}
		// An early stop can leave entries behind, so they are removed before the next calculation.
		xyQueue.clear();
		xySet.clear();
		
		for (IntIntMap.Entry entry : targetHeights) {
			int x = PackedInt.unpackX(entry.key);
			int y = PackedInt.unpackY(entry.key);
			movedEarth += Math.abs(getActualHeight(x, y) - entry.value);
		}
		
		calculated = true;
	}
	
	public boolean isBuildable() {
		// Stays false before calculate, even when no check has failed.
		return buildable && calculated;
	}
	
	public int getMovedEarth() {
		return movedEarth;
	}
	
	public void apply() {
		if (!calculated)
			throw new IllegalStateException("You have to calculate it first");
		if (!buildable)
			throw new IllegalStateException("Not buildable");
		
		// Each planned corner is written into every tile that shares it, using the same corner
		// mapping as getActualHeight.
		if (movedEarth > 0) {
			for (IntIntMap.Entry entry : targetHeights) {
				int x = PackedInt.unpackX(entry.key);
				int y = PackedInt.unpackY(entry.key);
				int height = entry.value;
				
				if (city.isValid(x, y))
					city.getTile(x, y).ground.setTerrainHeight(0, 0, (byte) height);
				if (city.isValid(x - 1, y))
					city.getTile(x - 1, y).ground.setTerrainHeight(1, 0, (byte) height);
				if (city.isValid(x, y - 1))
					city.getTile(x, y - 1).ground.setTerrainHeight(0, 1, (byte) height);
				if (city.isValid(x - 1, y - 1))
					city.getTile(x - 1, y - 1).ground.setTerrainHeight(1, 1, (byte) height);
			}
			
		}
		
		clear();
	}
	
}
