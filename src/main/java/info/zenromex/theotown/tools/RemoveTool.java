/*
 * Bulldozes a dragged rectangle of tiles. build first records what every tile in the area holds.
 * It then visits the tiles again, and on each tile that still matches its record it tries an
 * ordered list of remove operations until one reports that it handled the tile. Removed items are
 * charged or refunded through the budget and get one destruction animation per tile. The
 * animations are queued by start time and also indexed by packed position, so drawing can find
 * them and update can drop expired ones. Buildings with an unpaid diamond price are gathered
 * instead and removed only through a confirmation question.
 */
package info.zenromex.theotown.tools;

import com.badlogic.gdx.utils.IntMap;
import com.badlogic.gdx.utils.TimeUtils;

import info.zenromex.theotown.components.DefaultSoundManager;
import info.zenromex.theotown.components.soundsource.BuildingSoundSource;
import info.zenromex.theotown.components.soundsource.TileSoundSource;
import info.zenromex.theotown.draft.BuildingDraft;
import info.zenromex.theotown.draft.ZoneDraft;
import info.zenromex.theotown.map.Drawer;
import info.zenromex.theotown.map.Tile;
import info.zenromex.theotown.map.components.ToolAction;
import info.zenromex.theotown.map.objects.Building;
import info.zenromex.theotown.map.objects.BusStop;
import info.zenromex.theotown.map.objects.Rail;
import info.zenromex.theotown.map.objects.Road;
import info.zenromex.theotown.map.objects.Tree;
import info.zenromex.theotown.map.objects.Wire;
import info.zenromex.theotown.resources.Resources;
import info.zenromex.theotown.resources.SoundType;
import info.zenromex.theotown.util.PackedInt;
import info.zenromex.theotown.util.StringFormatter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public class RemoveTool extends TwoModesTool {

	/**
	 * Entries are added in start-time order, so the oldest running animation is always at the
	 * front.
	 */
	private Queue<DestructionAnimation> destructionAnimations = new LinkedList<DestructionAnimation>();
	/**
	 * Keyed by PackedInt.pack(x, y) and holds only the newest animation per tile. A second removal
	 * on the same tile replaces the entry while the older one stays in the queue.
	 */
	private IntMap<DestructionAnimation> position2Animation = new IntMap<DestructionAnimation>();

	/**
	 * Read when collectRemoveOperations builds the priority list, so flipping it only affects the
	 * next build.
	 */
	protected boolean removeUnder;

	public RemoveTool() {
		// Adds a toggle button to the tool's actions. Pressing it flips removeUnder, and isPressed
		// reports the current state.
		actions.add(new ToolAction() {

			@Override
			public int getIcon() {
				return Resources.ICON_REMOVE_UNDER;
			}

			@Override
			public String getId() {
				return "cmdRemoveUnder";
			}

			@Override
			public void onClick() {
				removeUnder = !removeUnder;
			}

			@Override
			public boolean isPressed() {
				return removeUnder;
			}
		});
	}

	@Override
	protected void build(int sx, int sy, int tx, int ty) {
		// Normalizing the corners lets the drag go in any direction.
		int minX = Math.min(sx, tx);
		int minY = Math.min(sy, ty);
		int maxX = Math.max(sx, tx);
		int maxY = Math.max(sy, ty);
		// Every tile is recorded before anything is removed. Removing a multi-tile building or
		// road from one tile can change the other tiles. Those changed tiles then fail isSame and
		// are skipped, so one drag removes at most one layer per tile.
		final TileGhost[][] tileGhosts = new TileGhost[maxX - minX + 1][maxY - minY + 1];
		final DefaultSoundManager soundManager = (DefaultSoundManager) city.getComponent(15);
		for (int x = minX; x <= maxX; x++) {
			for (int y = minY; y <= maxY; y++) {
				Tile tile = city.getTile(x, y);
				tileGhosts[x - minX][y - minY] = new TileGhost(tile);
			}
		}
		// The list is refilled on each build. The question's runnable keeps its own copy.
		diamondBuildings.clear();
		List<RemoveOperation> removeOperations = collectRemoveOperations();
		// Diamond buildings add no animation here. If only they were found, no area sound plays.
		int oldAnimationSize = destructionAnimations.size();
		for (int x = minX; x <= maxX; x++) {
			for (int y = minY; y <= maxY; y++) {
				Tile t = city.getTile(x, y);
				TileGhost ghost = tileGhosts[x - minX][y - minY];
				// Tiles already changed by an earlier removal in this pass are skipped.
				if (ghost.isSame(t)) {
					// do all removing operations until one succeeded
					for (int i = 0; i < removeOperations.size(); i++) {
						RemoveOperation removeOperation = removeOperations.get(i);
						// An operation returning true stops the list for this tile, even if it
						// removed nothing.
						if (removeOperation.remove(t, x, y, ghost))
							break;
					}
				}
			}
		}

		// One sound covers the whole area instead of one per tile.
		if (destructionAnimations.size() > oldAnimationSize)
			soundManager.playOnce(Resources.SOUND_DESTROY, SoundType.GAME, new TileSoundSource(city, minX, minY, maxX
					- minX + 1, maxY - minY + 1));

		// Buildings that still need diamonds are removed only if the question's runnable runs.
		// That path adds animations and sounds but makes no budget call.
		if (!diamondBuildings.isEmpty()) {
			final List<Building> askedBuildings = new ArrayList<Building>(diamondBuildings);
			questionListener.ask(Resources.ICON_REMOVE, city.getTranslator().translate(362), StringFormatter
					.format(city.getTranslator().translate(311), diamondBuildings.size()), new Runnable() {

				@Override
				public void run() {
					// Works on a copy of the list taken when the question was asked, so a later
					// build() does not change what this answer removes.
					for (int i = 0; i < askedBuildings.size(); i++) {
						Building building = askedBuildings.get(i);
						modifier.remove(building);
						addDestructionAnimation(building.getX(), building.getY(), building.getWidth(),
								building.getHeight());
						soundManager.playOnce(Resources.SOUND_DESTROY, SoundType.GAME, new BuildingSoundSource(city,
								building));
					}
				}
			}, null);
		}
	}

	/**
	 * Holds references to a tile's contents, compared by identity in isSame.
	 */
	private class TileGhost {
		private Building building;
		private BusStop[] busStop;
		private Tree tree;
		private Wire[] wires;
		private ZoneDraft zone;
		private Rail[] rail;
		private Road[] roads;

		public TileGhost(Tile tile) {
			// Roads use 19 slots for levels -2 to 16, stored at index level + 2. Wires use 4 slots
			// for levels -1 to 2, stored at index level + 1. Bus stops share the road indexing.
			busStop = new BusStop[19];
			wires = new Wire[4];
			roads = new Road[19];

			building = tile.building;
			for (int i = -2; i <= 16; i++) {
				roads[i - -2] = tile.getRoad(i);
			}
			for (int i = 0; i < 19; i++) {
				// Bus stops are stored per road, so adding or removing a stop also counts as a
				// change.
				busStop[i] = roads[i] == null ? null : roads[i].getBusStop();
			}
			tree = tile.tree;
			for (int i = -1; i <= 2; i++) {
				wires[i - -1] = tile.getWire(i);
			}
			zone = tile.zone;
			rail = new Rail[] { tile.getRail(0), tile.getRail(1) };
		}

		public boolean isSame(Tile tile) {
			for (int i = -2; i <= 16; i++) {
				if (tile.getRoad(i) != roads[i - -2])
					return false;
			}
			for (int i = 0; i < 19; i++) {
				Road road = tile.getRoad(i - 2);
				// Bus stops are compared only where both the old and the current road exist. A
				// road change on its own is already caught by the loop above.
				if (roads[i] != null && road != null && roads[i].getBusStop() != road.getBusStop())
					return false;
			}
			for (int i = -1; i <= 2; i++) {
				Wire wire = tile.getWire(i);
				if (wires[i - -1] != wire)
					return false;
			}
			// Rail levels 0 and 1 are the only rail levels recorded.
			return tile.building == building && tile.tree == tree && tile.zone == zone && tile.getRail(0) == rail[0]
					&& tile.getRail(1) == rail[1];
		}
	}

	/**
	 * Returns true when the tile held the kind of item this operation handles, which ends the
	 * search on that tile.
	 */
	private interface RemoveOperation {

		public boolean remove(Tile tile, int x, int y, TileGhost ghost);
	}

	/**
	 * A building covering several tiles is met once per tile while it stays in place. The contains
	 * check keeps it in the list only once.
	 */
	private List<Building> diamondBuildings = new ArrayList<Building>();

	private List<RemoveOperation> collectRemoveOperations() {
		final RemoveOperation removeBuilding = new RemoveOperation() {

			@Override
			public boolean remove(Tile tile, int x, int y, TileGhost context) {
				Building building = tile.building;
				if (building != null) {
					BuildingDraft draft = building.getDraft();
					// A locked building is left alone but still returns true, so the layers below
					// it on that tile are not touched.
					if (!building.isLocked()) {
						if (building.getDraft().diamondPrice > 0 && !building.getDraft().isBoughtInFeature(city)) {
							if (!diamondBuildings.contains(building))
								diamondBuildings.add(building);
						} else {
							modifier.remove(building);
							// The price starts at zero. Non-RCI buildings paid with money (bought,
							// or with no diamond price) get a negative price of half their build
							// price. For example, if getPrice returns 1000, the price becomes -500
							// and 500 is earned.
							long bulldozePrice = 0;
							if (!building.getZone().rci && (draft.isBoughtInFeature(city) || draft.diamondPrice == 0))
								bulldozePrice = -getBudget().getPrice(draft, 1) / 2;
							// A draft's own bulldozePrice overrides the computed one unless it
							// holds the Integer.MIN_VALUE marker.
							if (draft.bulldozePrice != Integer.MIN_VALUE)
								bulldozePrice = draft.bulldozePrice;

							// A price of zero or less earns its negation, and a positive price is
							// spent. Both are placed at the building's centre; for example, x = 10
							// and width 3 gives 10 + 1.5 - 0.5 = 11.
							if (bulldozePrice <= 0)
								getBudget().earn(-bulldozePrice, building.getX() + building.getWidth() / 2f - 0.5f,
										building.getY() + building.getHeight() / 2f - 0.5f);
							else
								getBudget().spend(bulldozePrice, building.getX() + building.getWidth() / 2f - 0.5f,
										building.getY() + building.getHeight() / 2f - 0.5f);

							addDestructionAnimation(building.getX(), building.getY(), building.getWidth(),
									building.getHeight());
						}
					}
					return true;
				}
				return false;
			}
		};

		// Rails on the ground sit at level 0, elevated ones at level 1.
		final List<RemoveOperation> removeRails = new ArrayList<RemoveTool.RemoveOperation>();
		// Builds one operation for rail level 0 and one for level 1. Each captures its own level.
		for (int i = 0; i <= 1; i++) {
			final int level = i;
			removeRails.add(new RemoveOperation() {

				@Override
				public boolean remove(Tile tile, int x, int y, TileGhost context) {
					Rail rail = tile.getRail(level);
					if (rail != null) {
						getBudget().spend(0, x, y);
						modifier.remove(rail);
						addDestructionAnimation(x, y);
						return true;
					}
					return false;
				}
			});
		}

		final RemoveOperation removeWire1 = new RemoveOperation() {

			@Override
			public boolean remove(Tile tile, int x, int y, TileGhost context) {
				Wire wire = tile.getWire(1);
				if (wire != null) {
					// Refunds half the wire's draft price, rounded down by integer division; a
					// price of 5 refunds 2.
					getBudget().earn(wire.getDraft().price / 2, x, y);
					modifier.remove(wire, x, y);
					addDestructionAnimation(x, y);
					return true;
				}
				return false;
			}
		};

		final RemoveOperation removeWire0 = new RemoveOperation() {

			@Override
			public boolean remove(Tile tile, int x, int y, TileGhost context) {
				Wire wire = tile.getWire(0);
				if (wire != null) {
					getBudget().earn(wire.getDraft().price / 2, x, y);
					modifier.remove(wire, x, y);
					addDestructionAnimation(x, y);
					return true;
				}
				return false;
			}
		};

		final List<RemoveOperation> removeRoads = new ArrayList<RemoveTool.RemoveOperation>();
		// Builds one operation per road level from 0 to 16. List index equals level, which the
		// ordering below relies on.
		for (int i = 0; i <= 16; i++) {
			final int level = i;
			removeRoads.add(new RemoveOperation() {

				@Override
				public boolean remove(Tile tile, int x, int y, TileGhost context) {
					Road road = tile.getRoad(level);
					if (road != null) {
						// A road carrying a bus stop loses only the stop in this pass. The road
						// itself goes on a later drag.
						BusStop busStop = road.getBusStop();
						if (busStop != null) {
							getBudget().spend(0, x, y);
							modifier.remove(busStop, x, y);
							addDestructionAnimation(x, y);
						} else {
							getBudget().spend(0, x, y);
							modifier.removeRoad(tile, x, y, road.level);
							addDestructionAnimation(x, y);
						}

						return true;
					}
					return false;
				}
			});
		}

		RemoveOperation removeRoadU = new RemoveOperation() {

			@Override
			public boolean remove(Tile tile, int x, int y, TileGhost context) {
				Road road = tile.getRoad(-1);
				// A level -1 road is handled only when its dLevel is nonzero. Otherwise this
				// returns false and the tree operation can run.
				if (road != null && road.dLevel != 0) {
					BusStop busStop = road.getBusStop();
					if (busStop != null) {
						getBudget().spend(0, x, y);
						modifier.remove(busStop, x, y);
						addDestructionAnimation(x, y);
					} else {
						getBudget().spend(0, x, y);
						modifier.removeRoad(tile, x, y, road.level);
						addDestructionAnimation(x, y);
					}

					return true;
				}
				return false;
			}
		};

		RemoveOperation removeTree = new RemoveOperation() {

			@Override
			public boolean remove(Tile tile, int x, int y, TileGhost context) {
				Tree tree = tile.tree;
				if (tree != null) {
					getBudget().spend(0, x, y);
					modifier.remove(tree, x, y);
					addDestructionAnimation(x, y);
					return true;
				}
				return false;
			}
		};

		// Default priority runs from top to bottom: building, high road levels 16 to 3, wire 1,
		// road 2, rail 1, road 1, wire 0, rail 0, road 0, road -1, and tree last.
		List<RemoveOperation> operations = new ArrayList<RemoveTool.RemoveOperation>();
		operations.add(removeBuilding);
		// Adds road levels 16 down to 3, highest first.
		for (int i = removeRoads.size() - 1; i >= 3; i--) {
			operations.add(removeRoads.get(i));
		}
		operations.add(removeWire1);
		operations.add(removeRoads.get(2));
		operations.add(removeRails.get(1));
		operations.add(removeRoads.get(1));
		operations.add(removeWire0);
		operations.add(removeRails.get(0));
		operations.add(removeRoads.get(0));
		operations.add(removeRoadU);
		operations.add(removeTree);

		// Reversed, the tree is removed first and the building last.
		if (removeUnder)
			Collections.reverse(operations);
		return operations;
	}

	@Override
	protected boolean isValid(int x, int y) {
		// Any single tile may be picked as a corner.
		return true;
	}

	@Override
	protected boolean isValid(int sx, int sy, int tx, int ty) {
		// The longer side may span at most 15 tiles. Dragging from 0 to 14 spans 15 and is
		// allowed; 0 to 15 spans 16 and is rejected.
		return Math.max(Math.abs(tx - sx), Math.abs(ty - sy)) + 1 <= 15;
	}

	@Override
	public void drawOnTop(int x, int y, Tile t, Drawer d) {
		switch (mode) {
		case 1: {
			// In mode 1 the picked corner gets the base frame. Other tiles in a valid area get
			// offset 1 if they hold something visible to remove, and offset 10 if they are empty.
			if (x != selectedX || y != selectedY) {
				if (isValid(selectedX, selectedY, x, y)) {
					if (t.building == null && !t.hasVisibleRoad() && t.tree == null && !t.hasOvergroundWire()
							&& t.zone == null) {
						drawTileOverlayFrame(d, t, Resources.FRAME_TOOLMARK + 16 + 10);
					} else
						drawTileOverlayFrame(d, t, Resources.FRAME_TOOLMARK + 16 + 1);
				}
			} else
				drawTileOverlayFrame(d, t, Resources.FRAME_TOOLMARK + 16);
			break;
		}
		}

		drawAnimations(x, y, t, d);
	}

	protected void drawAnimations(int x, int y, Tile t, Drawer d) {
		long time = getTime();
		int count = Resources.FRAMES_DESTRUCTION_COUNT;

		DestructionAnimation destructionAnimation = position2Animation.get(PackedInt.pack(x, y));
		if (destructionAnimation != null && destructionAnimation.valid) {
			// Each frame lasts 200 ms. With count 8 the animation runs 1600 ms, and at 500 ms p =
			// 0.3125, which gives frame 2.
			float p = (float) (time - destructionAnimation.time) / (count * 200);
			if (p > 1f)
				destructionAnimation.valid = false;
			else {
				int frame = Math.min((int) (p * count), count);
				// Drawn raised by the tile's terrain height, 12 units per step.
				d.draw(Resources.IMAGE_WORLD, 0, -d.terrainHeight * 12, Resources.FRAMES_DESTRUCTION + frame);
			}
		}
	}

	@Override
	public void update() {
		super.update();
		long time = getTime();
		// Stops at the first entry still running, because every entry behind it started later.
		while (!destructionAnimations.isEmpty()) {
			if (!destructionAnimations.peek().valid
					|| (float) (time - destructionAnimations.peek().time) / (Resources.FRAMES_DESTRUCTION_COUNT * 200) >= 1f) {
				DestructionAnimation anim = destructionAnimations.poll();
				int pos = PackedInt.pack(anim.x, anim.y);
				// The map key is removed only if a newer animation has not replaced this one.
				if (position2Animation.get(pos) == anim)
					position2Animation.remove(pos);
			} else
				break;
		}
	}

	@Override
	public int getIcon() {
		return Resources.ICON_REMOVE;
	}

	/**
	 * Adds one animation per tile of the footprint.
	 */
	protected void addDestructionAnimation(int x, int y, int w, int h) {
		for (int ix = 0; ix < w; ix++)
			for (int iy = 0; iy < h; iy++) {
				addDestructionAnimation(x + ix, y + iy);
			}
	}

	protected void addDestructionAnimation(int x, int y) {
		DestructionAnimation anim = new DestructionAnimation();
		anim.x = x;
		anim.y = y;
		anim.time = getTime();
		anim.valid = true;
		destructionAnimations.add(anim);
		position2Animation.put(PackedInt.pack(x, y), anim);
		issueMovement();
	}

	private class DestructionAnimation {
		int x, y;
		long time;
		boolean valid;
	}

	@Override
	public void drawTree(int x, int y, Tile tile, Drawer d) {
		// The tree is drawn at transparency 80, then reset to 255 so later drawing is unaffected.
		d.engine.setTransparency(80);
		tile.tree.draw(d);
		d.engine.setTransparency(255);
	}

	private long getTime() {
		// Wall-clock milliseconds, used for all animation start times and progress.
		return TimeUtils.millis();
	}

	@Override
	public String getName() {
		return city.getTranslator().translate(598);
	}
}
