/*
 * Holds a rectangular arrangement of buildings, roads, road decorations and trees placed on a
 * width by height tile grid, built up in two phases. While the composition is not finalized, the
 * add methods check each placement and append it. finish then precomputes four tile orderings,
 * optionally drops buildings whose draft is final, and locks the composition. Lookups such as
 * getBuilding, getRoad and getRoadAlignment scan the lists linearly on every call, and the price,
 * monthly price and influence totals refuse to run until finish has been called. The rotation
 * helpers translate stored coordinates into one of four views.
 */
package info.zenromex.theotown.draft;

import info.zenromex.theotown.map.Direction;
import info.zenromex.theotown.map.components.InfluenceType;

import java.util.ArrayList;
import java.util.List;

public class Composition {
	/**
	 * These lists are public, so code that adds to them directly skips the finalized and bounds
	 * checks done by the add methods.
	 */
	public List<Building> buildings = new ArrayList<Building>();
	public List<Road> roads = new ArrayList<Road>();
	public List<RoadDecoration> roadDecorations = new ArrayList<RoadDecoration>();
	public List<Tree> trees = new ArrayList<Tree>();
	private int width;
	private int height;
	/**
	 * Set only by finish: the add methods require it to be false and the totals require it to be
	 * true.
	 */
	private boolean finalized;
	
	/**
	 * Four arrays of flattened x,y pairs, one per rotation index 0 to 3, each listing every tile
	 * once. It stays null until finish runs, so listXY throws a NullPointerException before then.
	 */
	private int[][] tilesXY;
	
	public Composition(int width, int height) {
		this.width = width;
		this.height = height;
		this.finalized = false;
	}
	
	/**
	 * Rotations 1 and 3 swap width and height, so a 3 by 2 composition appears 2 wide and 3 tall.
	 */
	public int getWidth(int rotation) {
		return rotation == 0 || rotation == 2 ? width : height;
	}
	
	public int getHeight(int rotation) {
		return rotation == 0 || rotation == 2 ? height : width;
	}
	
	/**
	 * Maps a stored tile to its coordinate in the rotated view, matching getWidth and getHeight.
	 * For a 3 by 2 composition at rotation 1, tile (0,0) becomes (0,2) because toVisualY returns
	 * width - 1 - x. Any rotation outside 0 to 3 yields 0.
	 */
	public int toVisualX(int x, int y, int rotation) {
		switch (rotation) {
		case 0: return x;
		case 1: return y;
		case 2: return width - 1 - x;
		case 3: return height - 1 - y;
		}
		return 0;
	}
	
	public int toVisualY(int x, int y, int rotation) {
		switch (rotation) {
		case 0: return y;
		case 1: return width - 1 - x;
		case 2: return height - 1 - y;
		case 3: return x;
		}
		return 0;
	}
	
	/**
	 * ORs together direction values from every road longer than one tile that passes through this
	 * tile. A road adds its own dir at its start tile, the opposite of dir at its end tile, and
	 * the axis of dir on the tiles between, so crossing roads combine. Single-tile roads add
	 * nothing, and the result is 0 when no road contributes.
	 */
	public int getRoadAlignment(int x, int y) {
		int align = 0;
		
		for (int i = 0; i < roads.size(); i++) {
			Road road = roads.get(i);
			if (road.length > 1) {
				if (road.x0 == x && road.x1 == x && y >= Math.min(road.y0, road.y1) && y <= Math.max(road.y0, road.y1)) {
					if (y == road.y0) {
						align |= road.dir;
					}
					else if (y == road.y1) {
						align |= Direction.opposite(road.dir);
					}
					else {
						align |= Direction.axis(road.dir);
					}
				}
				else if (road.y0 == y && road.y1 == y && x >= Math.min(road.x0, road.x1) && x <= Math.max(road.x0, road.x1)) {
					if (x == road.x0) {
						align |= road.dir;
					}
					else if (x == road.x1) {
						align |= Direction.opposite(road.dir);
					}
					else {
						align |= Direction.axis(road.dir);
					}
				}
			}
		}
	
		return align;
	}
	
	public int[] listXY(int rotation) {
		return tilesXY[rotation];
	}
	
	/**
	 * Returns the first building in insertion order whose footprint covers the tile, or null. The
	 * footprint starts at (x,y) and spans draft.width by draft.height tiles.
	 */
	public Building getBuilding(int x, int y) {
		for (int i = 0; i < buildings.size(); i++) {
			Building building = buildings.get(i);
			if (x >= building.x && y >= building.y && x < building.x + building.draft.width && y < building.y + building.draft.height) {
				return building;
			}
		}
		return null;
	}
	
	public Tree getTree(int x, int y) {
		for (int i = 0; i < trees.size(); i++) {
			Tree tree = trees.get(i);
			if (x == tree.x && y == tree.y) {
				return tree;
			}
		}
		return null;
	}
	
	public boolean hasRoad(int x, int y) {
		for (int i = 0; i < roads.size(); i++) {
			Road road = roads.get(i);
			if (road.contains(x, y)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Among the roads on this tile whose level at that tile equals level, picks the one whose
	 * draft has the highest level. Because the test uses >=, a later road wins a tie. Returns null
	 * when no road matches.
	 */
	public Road getRoad(int x, int y, int level) {
		Road result = null;
		for (int i = 0; i < roads.size(); i++) {
			Road road = roads.get(i);
			if (road.contains(x, y) && road.levels[road.getIndex(x, y)] == level) {
				if (result == null || road.draft.level >= result.draft.level) {
					result = road;
				}
			}
		}
		return result;
	}
	
	/**
	 * Returns the slope marker that addRoad stored in dirs for the chosen road at this tile (1, -1
	 * or 0). Returns 0 when no road is at that level.
	 */
	public int getRoadUpDir(int x, int y, int level) {
		Road result = getRoad(x, y, level);
		if (result != null) {
			return result.dirs[result.getIndex(x, y)];
		}
		return 0;
	}
	
	public int getMinRoadLevel(int x, int y) {
		// Integer.MAX_VALUE comes back unchanged when no road covers the tile.
		int level = Integer.MAX_VALUE;
		for (int i = 0; i < roads.size(); i++) {
			Road road = roads.get(i);
			if (road.contains(x, y)) {
				level = Math.min(level, road.levels[road.getIndex(x, y)]);
			}
		}
		return level;
	}
	
	public int getMaxRoadLevel(int x, int y) {
		// Integer.MIN_VALUE comes back unchanged when no road covers the tile.
		int level = Integer.MIN_VALUE;
		for (int i = 0; i < roads.size(); i++) {
			Road road = roads.get(i);
			if (road.contains(x, y)) {
				level = Math.max(level, road.levels[road.getIndex(x, y)]);
			}
		}
		return level;
	}
	
	public RoadDecoration getRoadDecoration(int x, int y) {
		for (int i = 0; i < roadDecorations.size(); i++) {
			RoadDecoration deco = roadDecorations.get(i);
			if (x == deco.x && y == deco.y) {
				return deco;
			}
		}
		return null;
	}
	
	public void addBuilding(BuildingDraft draft, int x, int y, int frame) {
		assertNotFinalized();
		assertLocation(x, y);
		assertLocation(x + draft.width - 1, y + draft.height - 1);
		Building b = new Building();
		b.draft = draft;
		b.x = x;
		b.y = y;
		b.frame = frame;
		buildings.add(b);
	}
	
	/**
	 * Requires both ends to lie inside the grid, the road to run along a single axis, and both end
	 * levels to fall within the draft's supported range. It then precomputes a level and a slope
	 * marker for each tile.
	 */
	public void addRoad(RoadDraft draft, int x0, int y0, int x1, int y1, boolean join, int l0, int l1) {
		assertNotFinalized();
		assertLocation(x0, y0);
		assertLocation(x1, y1);
		if (x0 != x1 && y0 != y1) {
			throw new IllegalArgumentException("Road must be axis aligned");
		}
		if (Math.min(l0, l1) < draft.minSupportedLevel || Math.max(l0, l1) > draft.maxSupportedLevel) {
			throw new IllegalArgumentException("Invalid road level");
		}
		Road r = new Road();
		r.draft = draft;
		r.x0 = x0;
		r.y0 = y0;
		r.x1 = x1;
		r.y1 = y1;
		r.dir = Direction.fromDifferential(r.x1 - r.x0, r.y1 - r.y0);
		// Counts tiles including both ends: (2,1) to (2,4) gives 4, and a single tile gives 1.
		r.length = Math.max(Math.abs(x1 - x0), Math.abs(y1 - y0)) + 1;
		r.join = join;
		r.l0 = l0;
		r.l1 = l1;
		r.levels = new int[r.length];
		r.dirs = new int[r.length];
		// levelDir is the sign of l1 - l0, so neighbouring tiles differ by at most one level.
		int levelDir = Math.min(Math.max(r.l1 - r.l0, -1), 1);
		for (int i = 0; i < r.length; i++) {
			// Levels are counted back from l1 at the far end and clamped so they never pass l0,
			// which puts the whole climb next to (x1,y1). For example, length 5 with l0 0 and l1 2
			// gives 0,0,0,1,2. If the gap exceeds length - 1, the first tile stays away from l0:
			// length 2 with l0 0 and l1 5 gives 4,5.
			r.levels[i] = r.l1 - (r.length - 1 - i) * levelDir;
			if (r.l1 > r.l0) {
				r.levels[i] = Math.max(r.levels[i], r.l0);
			}
			if (r.l1 < r.l0) {
				r.levels[i] = Math.min(r.levels[i], r.l0);
			}
		}
		// End tiles keep 0. An inner tile gets 1 when the next tile is higher, and otherwise -1
		// when the previous tile is higher. Levels 0,0,0,1,2 yield 0,0,1,1,0, and levels 2,2,2,1,0
		// yield 0,0,0,-1,0.
		for (int i = 1; i < r.length - 1; i++) {
			if (r.levels[i] < r.levels[i + 1]) {
				r.dirs[i] = 1;
			}
			else if (r.levels[i] < r.levels[i - 1]) {
				r.dirs[i] = -1;
			}
		}
		roads.add(r);
	}
	
	public void addRoadDecoration(RoadDecorationDraft draft, int x, int y, int level) {
		assertNotFinalized();
		assertLocation(x, y);
		RoadDecoration d = new RoadDecoration();
		d.draft = draft;
		d.x = x;
		d.y = y;
		d.level = level;
		roadDecorations.add(d);
	}
	
	public void addTree(TreeDraft draft, int x, int y, int frame) {
		assertNotFinalized();
		assertLocation(x, y);
		Tree tree = new Tree();
		tree.draft = draft;
		tree.x = x;
		tree.y = y;
		tree.frame = frame;
		trees.add(tree);
	}
	
	/**
	 * Does not check the finalized flag itself. It builds the tile orderings for all four
	 * rotations before it sets finalized.
	 */
	public void finish(boolean removeFinalContents) {
		tilesXY = new int[4][];
		// Begins with direction value 6 and turns counter-clockwise once per rotation, so
		// tilesXY[i] is built from the x and y differences of the direction turned i times.
		for (int i = 0, fromDir = 6; i < 4; i++) {
			tilesXY[i] = listTiles(width, height, Direction.differenceX(fromDir), Direction.differenceY(fromDir));
			fromDir = Direction.turnCCW(fromDir);
		}
		if (removeFinalContents) {
			for (int i = 0; i < buildings.size(); i++) {
				if (buildings.get(i).draft.isFinal) {
					// Decrementing i after each removal stops the loop from skipping the element
					// that shifts into slot i. Only buildings are filtered; roads, decorations and
					// trees stay.
					buildings.remove(i);
					i--;
				}
			}
		}
		finalized = true;
	}
	
	/**
	 * Adds up the one-off draft price of every building, road, decoration and tree. The monthly
	 * price below counts only buildings and roads.
	 */
	public int getPrice() {
		assertFinalized();		
		int price = 0;
		for (int i = 0; i < buildings.size(); i++) {
			price += buildings.get(i).draft.price;
		}
		for (int i = 0; i < roads.size(); i++) {
			price += roads.get(i).draft.price;
		}
		for (int i = 0; i < roadDecorations.size(); i++) {
			price += roadDecorations.get(i).draft.price;
		}
		for (int i = 0; i < trees.size(); i++) {
			price += trees.get(i).draft.price;
		}
		return price;
	}
	
	public int getMonthlyPrice() {
		assertFinalized();
		int monthlyPrice = 0;
		for (int i = 0; i < buildings.size(); i++) {
			monthlyPrice += buildings.get(i).draft.monthlyPrice;
		}
		for (int i = 0; i < roads.size(); i++) {
			monthlyPrice += roads.get(i).draft.monthlyPrice;
		}
		return monthlyPrice;
	}
	
	public int[] getInfluenceInduceVector() {
		assertFinalized();		
		// The total has one slot per influence type, so a draft vector longer than that throws
		// ArrayIndexOutOfBoundsException. Road decorations are not counted.
		int[] vector = new int[InfluenceType.cachedValues().length];
		for (int i = 0; i < buildings.size(); i++) {
			int[] inf = buildings.get(i).draft.influenceInduceVector;
			for (int j = 0; j < inf.length; j++) {
				vector[j] += inf[j];
			}
		}
		for (int i = 0; i < roads.size(); i++) {
			int[] inf = roads.get(i).draft.influenceInduceVector;
			for (int j = 0; j < inf.length; j++) {
				vector[j] += inf[j];
			}
		}
		for (int i = 0; i < trees.size(); i++) {
			int[] inf = trees.get(i).draft.influenceInduceVector;
			for (int j = 0; j < inf.length; j++) {
				vector[j] += inf[j];
			}
		}
		return vector;
	}
	
	private void assertFinalized() {
		if (!finalized) {
			throw new IllegalStateException("Composition is not finalized yet!");
		}
	}
	
	private void assertNotFinalized() {
		if (finalized) {
			throw new IllegalStateException("Composition is already finalized!");
		}
	}
	
	private void assertLocation(int x, int y) {
		if (x < 0 || y < 0 || x >= width || y >= height) {
			throw new IllegalArgumentException("Location is out of composition!");
		}
	}
	
	/**
	 * Fills xy with every tile's x,y pair in diagonal sweeps. It starts at the corner picked by
	 * the signs of fromX and fromY, where the factor 10000 pushes any nonzero value past the edge
	 * before clamping. It walks each line along (fromY, -fromX) and shifts by (-fromX, 0) between
	 * lines. For a 2 by 2 grid with fromX = fromY = 1, the order is (1,1), (0,1), (1,0), (0,0).
	 */
	private static int[] listTiles(int width, int height, int fromX, int fromY) {
		int[] xy = new int[2 * width * height];
		// An empty grid returns the array without filling it.
		if (width <= 0 || height <= 0) {
			return xy;
		}
		int ptr = 0;
		int stepDX = fromY, stepDY = -fromX;
		int lineDX = -fromX, lineDY = 0;
		int x = Math.max(Math.min(10000 * fromX, width - 1), 0);
		int y = Math.max(Math.min(10000 * fromY, height - 1), 0);
		while (true) {
			// Move to inner border
			while (x >= 0 && y >= 0 && x < width && y < height) {
				x -= stepDX;
				y -= stepDY;
			}
			x += stepDX;
			y += stepDY;
			// Move through inner border until out of bounds again
			while (x >= 0 && y >= 0 && x < width && y < height) {
				xy[ptr++] = x;
				xy[ptr++] = y;
				x += stepDX;
				y += stepDY;
			}
			// Move to next inner border line
			x += lineDX;
			y += lineDY;
			int ctr = 0;
			// ctr caps the search back along the line at width + height steps, so the loop ends
			// after the last line instead of stepping forever.
			while (!(x >= 0 && y >= 0 && x < width && y < height) && ctr < width + height) {
				x -= stepDX;
				y -= stepDY;
				ctr++;
			}
			if (ctr >= width + height) {
				break;
			}
		}
		return xy;
	}
	
	public class Building {
		public BuildingDraft draft;
		public int x;
		public int y;
		public int frame;
	}
	
	/**
	 * One axis-aligned segment from (x0,y0) to (x1,y1). levels and dirs hold one entry per tile,
	 * indexed from the start tile.
	 */
	public class Road {
		public RoadDraft draft;
		public int x0, y0, l0, x1, y1, l1, dir;
		public int length;
		public boolean join;
		public int[] levels;
		public int[] dirs;
	
		/**
		 * Multiplies the offset from the start tile by the x or y difference of dir to get the
		 * index into levels and dirs. Returns -1 for a tile that lies on neither line through the
		 * start, which is why callers test contains first.
		 */
		public int getIndex(int x, int y) {
			int dx = x - x0;
			int dy = y - y0;
			if (dx != 0 && dy != 0) {
				return -1;
			}
			else if (dx != 0) {
				return dx * Direction.differenceX(dir);
			}
			else if (dy != 0) {
				return dy * Direction.differenceY(dir);
			}
			else {
				return 0;
			}
		}
		
		/**
		 * True for any tile on the segment in either orientation. For a single-tile road, both
		 * branches test the same point.
		 */
		public boolean contains(int x, int y) {
			return (x0 == x && x1 == x && y >= Math.min(y0, y1) && y <= Math.max(y0, y1))
					|| (y0 == y && y1 == y && x >= Math.min(x0, x1) && x <= Math.max(x0, x1));
		}
	}
	
	public class RoadDecoration {
		public RoadDecorationDraft draft;
		public int x;
		public int y;
		public int level;
	}
	
	public class Tree {
		public TreeDraft draft;
		public int x;
		public int y;
		public int frame;
	}
}
