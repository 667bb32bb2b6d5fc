/*
 * Finds a rail route on a grid that splits each city tile into 2 by 2 sub-cells, so a rail tile
 * can carry separate lanes. Call setStart, setTarget and setGroundLevel before calculate; the
 * start is in sub-cell coordinates and the target in tile coordinates. calculate polls points from
 * a priority queue and expands each through addPoint, which reads the tile's rail on the ground
 * level and asks getDirs which exits the sub-cell allows. The resulting Way is read through
 * hasResult and getResult.
 */
package info.zenromex.theotown.map;

import info.zenromex.theotown.map.objects.Rail;
import info.zenromex.theotown.map.objects.Way;
import info.zenromex.theotown.resources.Settings;

import io.fenvatix.stapel2d.util.IntList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.PriorityQueue;
import java.util.Queue;

public final class TrainPathfinding {
	
	private City city;
	/**
	 * Holds, per sub-cell, the direction used to enter it: -1 while unvisited and 0 for the start
	 * cell. The back trace in calculate follows these entries.
	 */
	private byte[][] visited;
	private int sx, sy, sDir;
	private int tx, ty;
	private Way way;
	private Queue<Point> queue;
	private int groundLevel;
	/**
	 * Lists the encoded sub-cells addPoint examined, so calculate resets only those entries
	 * instead of refilling the whole array.
	 */
	private IntList touchedTilesXY = new IntList();
	private int width;
	private int height;
	/**
	 * Holds polled points that addPoint reuses instead of allocating new ones.
	 */
	private List<Point> unusedPoints;
	
	public TrainPathfinding(City city) {
		unusedPoints = new ArrayList<Point>();
		this.city = city;
		visited = new byte[2 * city.getWidth()][2 * city.getHeight()];
		for (int x = 0; x < visited.length; x++)
			Arrays.fill(visited[x], (byte)-1);
		queue = new PriorityQueue<Point>();
		width = city.getWidth();
		height = city.getHeight();
	}
	
	public void setStart(int x, int y) {
		setStart(x, y, 15);
	}
	
	public void setStart(int x, int y, int dir) {
		this.sx = x;
		this.sy = y;
		this.sDir = dir;
	}
	
	public void setTarget(int x, int y) {
		this.tx = x;
		this.ty = y;
	}
	
	public void setGroundLevel(int level) {
		this.groundLevel = level;
	}
	
	public void calculate() {
		way = null;
		
		addPoint(sx, sy, 0, 0, sDir, 0);
		
		while (!queue.isEmpty()) {
			Point current = queue.poll();
			int xy = current.xy;
			// Positions are encoded as x + y * 2 * width. With width 10, x 5 and y 3 give 65, and
			// 65 % 20 and 65 / 20 give back 5 and 3.
			int x = xy % (2 * width);
			int y = xy / (2 * width);
			if (x / 2 == tx && y / 2 == ty) { 
				// found target
				way = new Way(current.length);
				int dir;
				// Steps back against each stored entry direction until it reaches the start, whose
				// entry is 0. Directions therefore go to addDir from the target end back to the
				// start.
				while ((dir = visited[x][y]) > 0) {
					way.addDir(dir);
					x -= Direction.differenceX(dir);
					y -= Direction.differenceY(dir);
				}
				way.setStart(sx, sy, 1);
				queue.clear();
			} else {
				// Tries each single-bit direction 1, 2, 4 and 8 that the current point allows. The
				// neighbour gets mask 15, so only its own rail limits its exits.
				for (int dir = 1; dir <= 8; dir *= 2) {
					if (Direction.isIn(dir, current.dir))
						addPoint(x + Direction.differenceX(dir), y + Direction.differenceY(dir), dir, current.lastDir, 15, current.length + 1);
				}
			}
			
			unusedPoints.add(current);
		}

		for (int i = 0; i < touchedTilesXY.size(); i++) {
			int xy = touchedTilesXY.get(i);
			int x = xy % (2 * width);
			int y = xy / (2 * width);
			visited[x][y] = -1;
		}
		touchedTilesXY.clear();
	}
	
	private Point addPoint(int x, int y, int fromDir, int preDir, int dirMask, int length) {
		// The sign checks are needed because integer division turns -1 into 0, which would pass
		// the tile check.
		if (x < 0 || y < 0 ||  !city.isValid(x / 2, y / 2))
			return null;
		if (visited[x][y] != -1)
			return null;
		// Recorded before the rail checks, so a rejected sub-cell can be recorded again; a
		// duplicate only resets the same entry twice.
		touchedTilesXY.add(x + y * 2 * width);
		Tile tile = city.getTile(x / 2, y / 2);
		Rail rail = tile.getRail(groundLevel);
		if (rail == null)
			return null;
		int dir = dirMask & getDirs(rail, x % 2, y % 2);
		if (dir == 0)
			return null;
		int distance = Math.max(Math.abs(2 * tx - x), Math.abs(2 * ty - y));
		Point point;
		if (unusedPoints.isEmpty())
			point = new Point();
		else
			point = unusedPoints.remove(unusedPoints.size() - 1);
		point.xy = x + y * 2 * width;
		point.distance = distance;
		point.dir = dir;
		point.lastDir = fromDir;
		point.length = length;
		
		queue.add(point);
		visited[x][y] = (byte) fromDir;
		return point;
	}
	
	public boolean hasResult() {
		return way != null;
	}
	
	public Way getResult() {
		return way;
	}
	
	private static final class Point implements Comparable {
		int xy;
		int distance;
		int dir;
		int lastDir;
		int length;
		
		@Override
		public int compareTo(Object another) {
			if (another instanceof Point)
				return distance - ((Point) another).distance;
			return 0;
		}
	}
	
	/**
	 * Returns the exit directions of sub-cell (x, y), where each coordinate is 0 or 1. A direction
	 * counts only if a step in its turned direction stays inside the tile; the turn is clockwise
	 * with left-side traffic and counter-clockwise otherwise, which fixes one side per travel
	 * direction. The rail alignment then decides, with a separate rule when it holds exactly two
	 * directions and differs from its opposite.
	 */
	private int getDirs(Rail rail, int x, int y) {
		int result = 0;
		int align = rail.getAlign();
		for (int dir = 1; dir <= 8; dir *= 2) {
			int turnedDir;
			if (Settings.leftSideTraffic)
				turnedDir = Direction.turnCW(dir);
			else
				turnedDir = Direction.turnCCW(dir);
			if (stillWithin(x, y, turnedDir)) {
				if (Direction.countDirections(align) == 2 && Direction.opposite(align) != align) {
					if (Direction.isIn(dir, align)) {
						if (!stillWithin(x, y, dir) || !Direction.isIn(dir, turnedDir))
							result += dir;
					} else if (Direction.isIn(Direction.opposite(dir), align) && stillWithin(x, y, dir) && !Direction.isIn(dir, turnedDir)) {
						result += dir;
					}
				} else {
					if (Direction.isIn(dir, align)) {
						result += dir;
					} else if (Direction.isIn(Direction.opposite(dir), align) && stillWithin(x, y, dir)) {
						result += dir;
					} else if (turnedDir == align && stillWithin(x, y, dir)) {
						result += dir;
					}
				}
			}
		}
		return result;
	}
	
	private boolean stillWithin(int x, int y, int dir) {
		int testX = x + Direction.differenceX(dir);
		int testY = y + Direction.differenceY(dir);
		if (testX < 0 || testY < 0 || testX > 1 || testY > 1)
			return false;
		return true;
	}

}
