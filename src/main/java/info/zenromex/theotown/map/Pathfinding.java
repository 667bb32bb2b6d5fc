/*
 * Finds a route over road parcels (each tile split into 2×2 parcels) from start parcels to target
 * tiles, searching across stacked road levels from -2 to 16. Callers set road flags, register
 * targets and starts, then call calculate, which expands parcels best-first from a
 * LazyPriorityQueue ordered by estimated distance to the targets' bounding box. Each expanded
 * parcel writes, into a per-tile short in markers, the direction it was entered from. On reaching
 * a target, those directions are walked back into a Way. All markers touched during a run are
 * zeroed afterwards, so the same instance can run again.
 */
package info.zenromex.theotown.map;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.utils.TimeUtils;

import info.zenromex.theotown.draft.RoadDraft;
import info.zenromex.theotown.map.objects.Building;
import info.zenromex.theotown.map.objects.Road;
import info.zenromex.theotown.map.objects.Way;
import info.zenromex.theotown.util.PackedInt;

import io.fenvatix.stapel2d.util.IntList;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.PriorityQueue;
import java.util.Queue;

/**
 * Pathfinding algorithm used by TheoTown.
 *
 */
public final class Pathfinding {

	private static final int START_MARKER_MASK = 1755;
	/**
	 * Bit 12 of a tile's marker, above the four 3-bit parcel fields; it marks the whole tile as a
	 * target.
	 */
	private static final int TARGET_MARKER_MASK = (1 << 12);
	/**
	 * Field value 3 with the reached bit 4 clear; the back-trace in calculate stops when it reads
	 * 3, so this marks where a path began.
	 */
	private static final int START_MARKER_PARCEL_MASK = (1 << 0) | (1 << 1);
	// pool of parcel objects that can be reused
	private final List<Parcel> freeParcels = new ArrayList<Parcel>();

	/**
	 * Holds parcels in best-first order; priority is only the estimated remaining distance, not
	 * the length already walked.
	 */
	private final City city;
	private final LazyPriorityQueue queue = new LazyPriorityQueue();
	/**
	 * Entries are stored relative to level -2, so they stay valid after getMarkerIndex grows the
	 * array downward and shifts everything.
	 */
	private final IntList touchedTiles = new IntList(); // parcels touched by
														// the algorithm


	protected Way result;
	/**
	 * Parcel-coordinate bounding box of all targets: minX, minY, maxX, maxY.
	 */
	private final int[] targetBB;
	private boolean shortcut;
	private final int width, heigth;
	/**
	 * Indexed by getMarkerIndex; per parcel field m, bits 3m..3m+2 are (4 | direction index),
	 * where 4 means reached.
	 */
	private short[] markers; // 3 bits per parcel for the direction it was reached from, bit 12 marks a target
	private int doneCalculations;
	private long doneTime;
	private int failedCalculations;
	private int maxLevel, minLevel;
	/**
	 * Weight of a road's traffic amount in the distance estimate; 0 ignores traffic.
	 */
	private float trafficFactor = 4F;
	/**
	 * Only roads sharing at least one bit with this mask are entered or queued.
	 */
	private int roadFlags;
	/**
	 * Marker slots per level, one per tile.
	 */
	private final int levelStride;

	public Pathfinding(final City city) {
		this.minLevel = 0;
		this.maxLevel = 1;
		this.city = city;
		targetBB = new int[4];
		resetTargetBB();
		shortcut = false;
		width = city.getWidth();
		heigth = city.getHeight();
		levelStride = width * heigth;
		markers = new short[(maxLevel - minLevel + 1) * levelStride];
	}

	/**
	 * The inverted box makes the first registerToTargetBB call set all four bounds to that parcel.
	 */
	private final void resetTargetBB() {
		targetBB[0] = Integer.MAX_VALUE;
		targetBB[1] = Integer.MAX_VALUE;
		targetBB[2] = 0;
		targetBB[3] = 0;
	}

	private final void registerToTargetBB(final int parcelX, final int parcelY) {
		targetBB[0] = Math.min(targetBB[0], parcelX);
		targetBB[1] = Math.min(targetBB[1], parcelY);
		targetBB[2] = Math.max(targetBB[2], parcelX);
		targetBB[3] = Math.max(targetBB[3], parcelY);
	}

	/**
	 * Takes parcel coordinates; the tile is x/2, y/2, and the parcel index is x%2 + 2*(y%2).
	 */
	public final void addStartParcel(final int x, final int y, final int absoluteLevel) {
		if (city.isValid(x / 2, y / 2) && x >= 0 && y >= 0) {
			final Tile tile = city.getTile(x / 2, y / 2);
			final Road road = tile.getAbsoluteRoad(absoluteLevel);
			if (road != null) {
				if ((road.flags & roadFlags) != 0) {
					addToQueue(x, y, absoluteLevel, road, 0);
					final int index = getMarkerIndex(x / 2, y / 2, absoluteLevel);
					touchTile(index);
					// Writes value 3 into this parcel's field; e.g. parcel (5,2) has index 1, so 3
					// is shifted by 3 bits.
					markers[index] |= START_MARKER_PARCEL_MASK << (3 * (x % 2 + 2 * (y % 2)));
				}
			}
		}
	}

	/**
	 * Each parcel goes through addStartParcel, so parcels without a matching road are skipped.
	 */
	public final void addStart(final MapArea area) {
		for (int i = 0; i < area.countParcels(); i++)
			addStartParcel(area.getParcelX(i), area.getParcelY(i), area.getParcelLevel(i));
	}

	/**
	 * Adds a whole tile as target to the algorithm
	 */
	public final void addTarget(final int x, final int y, final int absoluteLevel) {
		// Takes tile coordinates; registering both opposite corner parcels makes the bounding box
		// cover all four parcels of the tile.
		if (city.isValid(x, y)) {
			final Tile tile = city.getTile(x, y);
			final Road road = tile.getAbsoluteRoad(absoluteLevel);
			if (road != null) {
				if ((road.flags & roadFlags) != 0) {
					registerToTargetBB(2 * x, 2 * y);
					registerToTargetBB(2 * x + 1, 2 * y + 1);
					final int index = getMarkerIndex(x, y, absoluteLevel);
					touchTile(index);
					markers[index] |= TARGET_MARKER_MASK;
				}
			}
		}
	}

	/**
	 * Unlike the tile version, this does not check roadFlags, and the target bit still marks the
	 * whole tile, even though only this parcel enters the bounding box.
	 */
	public final void addTargetParcel(final int x, final int y, final int absoluteRoad) {
		if (city.isValid(x / 2, y / 2) && x >= 0 && y >= 0) {
			final Tile tile = city.getTile(x / 2, y / 2);
			if (tile.getAbsoluteRoad(absoluteRoad) != null) {
				registerToTargetBB(x, y);
				final int index = getMarkerIndex(x / 2, y / 2, absoluteRoad);
				touchTile(index);
				markers[index] |= TARGET_MARKER_MASK;
			}
		}
	}

	/**
	 * Levels from -2 to 16 outside the allocated range grow the array before indexing; levels
	 * beyond that range are not handled here.
	 */
	private final int getMarkerIndex(int x, int y, int level) {
		if (level < minLevel && level >= -2) {
			final long ms = TimeUtils.millis();
			final short[] m = new short[(maxLevel - level + 1) * levelStride];
			// Copying at offset (minLevel - level) * levelStride keeps every old level at its new
			// index once minLevel is lowered.
			System.arraycopy(markers, 0, m, (minLevel - level) * levelStride, markers.length);
			markers = m;
			minLevel = level;
			Gdx.app.debug("Pathfinding", "lowered min level to " + level + " in " + (TimeUtils.millis() - ms) + "ms");
		} else if (level > maxLevel && level <= 16) {
			final long ms = TimeUtils.millis();
			final short[] m = new short[(level - minLevel + 1) * levelStride];
			System.arraycopy(markers, 0, m, 0, markers.length);
			markers = m;
			maxLevel = level;
			Gdx.app.debug("Pathfinding", "Increased max level to " + level + " in " + (TimeUtils.millis() - ms) + "ms");
		}
		// Example: width 10, height 10, minLevel -1, tile (3,4) on level 1 gives 3 + 40 + 2*100 =
		// 243.
		return x + y * width + (level - minLevel) * levelStride;
	}

	/**
	 * Adds all parcels that are next to the building as targets on a given
	 * level
	 */
	public final void addTarget(final Building building, final int level) {

		// Covers the rows just above and below the building and the columns just left and right of
		// it; diagonal corner tiles are not included.
		for (int x = building.getX(); x < building.getX() + building.getWidth(); x++) {
			addTarget(x, building.getY() - 1, level);
			addTarget(x, building.getY() + building.getHeight(), level);
		}
		for (int y = building.getY(); y < building.getY() + building.getHeight(); y++) {
			addTarget(building.getX() - 1, y, level);
			addTarget(building.getX() + building.getWidth(), y, level);
		}
	}

	/**
	 * Adds all given parcels as targets to the algorithm
	 */
	public final void addTarget(final MapArea area) {
		for (int i = 0; i < area.countParcels(); i++)
			addTargetParcel(area.getParcelX(i), area.getParcelY(i), area.getParcelLevel(i));
	}

	/**
	 * Stored value = index + (minLevel + 2) * levelStride; calculate adds (-2 - minLevel) *
	 * levelStride back, which stays correct even if minLevel drops in between.
	 */
	private final void touchTile(final int markerIndex) {
		touchedTiles.add(markerIndex - (-2 - minLevel) * levelStride);

	}

	/**
	 * Returns false without queueing if the road lacks the required flags. Priority = Manhattan
	 * distance to the target box (0 on an axis inside it) times (1 + trafficFactor *
	 * trafficAmount) / speed. Example: parcel (10,4), box 2..3 × 2..3 gives 7 + 1 = 8; with factor
	 * 4, traffic 0.5 and speed 2, the priority is 8 * 3 / 2 = 12.
	 */
	private final boolean addToQueue(final int x, final int y, final int level, final Road fromRoad, final int length) {
		if ((fromRoad.flags & roadFlags) != 0) {
			final int deltaX = positive(Math.max(targetBB[0] - x, x - targetBB[2]));
			final int deltaY = positive(Math.max(targetBB[1] - y, y - targetBB[3]));
			final int distance = Math.round((deltaX + deltaY) * (1F + trafficFactor * fromRoad.trafficAmount) / fromRoad.draft.speed);
			// Reuses a pooled Parcel when one is available.
			final Parcel p = freeParcels.isEmpty() ? new Parcel() : freeParcels.remove(freeParcels.size() - 1);
			p.xy = PackedInt.pack(x, y);
			p.distance = distance;
			p.length = length;
			p.level = level;
			queue.add(p);
			return true;
		}
		return false;
	}
	
	public final void setRoadFlags(final int flags) {
		this.roadFlags = flags;
	}

	public void setTrafficFactor(float trafficFactor) {
		this.trafficFactor = trafficFactor;
	}

	/**
	 * Runs until the queue empties, a target is found, or time runs out; result stays null when no
	 * path is found.
	 */
	public final void calculate(final int timeout) {
		result = null;
		long startMS = TimeUtils.millis();
		int counter = 1;
		while (!queue.isEmpty()) {
			// The clock and interrupt flag are checked only every 256 iterations; clearing the
			// queue ends the loop with result still null.
			if ((counter & 255) == 0) {
				final int delta = (int) (TimeUtils.millis() - startMS);
				if (delta >= timeout || Thread.currentThread().isInterrupted()) {
					queue.clear();
					continue;
				}
			}
			// active parcel:
			final Parcel parcel = queue.poll();
			// Goes back to the pool at once; its fields are read below before the next addToQueue
			// can reuse it.
			freeParcels.add(parcel);
			final int xy = parcel.xy;
			int parcelX = PackedInt.unpackX(xy);
			int parcelY = PackedInt.unpackY(xy);
			final int parcelIndex = parcelX % 2 + 2 * (parcelY % 2);
			int tileX = parcelX / 2;
			int tileY = parcelY / 2;
			final int level = parcel.level;
			Tile tile = city.getTile(tileX, tileY);
			Road road = tile.getAbsoluteRoad(level);
			int index = getMarkerIndex(tileX, tileY, level);
			// A ramp on the level below rises into this level, so a parcel queued one level up may
			// actually sit on that ramp; a flat lower road is ignored.
			if (road == null && level > -2) {
				road = tile.getAbsoluteRoad(level - 1); // maybe there is a road
														// on the lower level
				index = getMarkerIndex(tileX, tileY, level - 1);
				if (road != null)
					if (road.dLevel == 0)
						road = null;
			}
			int marker = markers[index];
			int parcelLength = parcel.length;
			if (road != null) {
				// The target bit is per tile, so reaching any parcel of a target tile ends the
				// search.
				if ((marker & TARGET_MARKER_MASK) != 0) {
					// need to build a way
					result = new Way(Math.max(parcelLength, 2));
					int lvl = level;
					Tile _tile = city.getTile(tileX, tileY);
					Road _r = _tile.getAbsoluteRoad(lvl);
					// Follows each parcel's stored entry direction back toward the start until a
					// field holds the start value 3.
					for (int dir = (marker >> (3 * parcelIndex)) & 7; dir != 3; dir = (marker >> (3 * (parcelX % 2 + 2 * (parcelY % 2)))) & 7) {

						// Stepping back against a ramp's rising direction means the previous
						// parcel was one level higher.
						if (lvl < 16 && _r != null)
							if (_r.dLevel == Direction.opposite(Direction.fromIndex(dir & 3)))
								lvl++;

						parcelX -= getDifX(dir & 3);
						parcelY -= getDifY(dir & 3);
						tileX = parcelX / 2;
						tileY = parcelY / 2;
						// Field value 0 means the parcel was never reached, so the chain is broken
						// and no way is produced.
						if (dir == 0) {
							result = null;
							break;
						}

						_tile = city.getTile(tileX, tileY);
						_r = _tile.getAbsoluteRoad(lvl);
						if (_r == null && lvl > -2) {
							lvl -= 1;
							_r = _tile.getAbsoluteRoad(lvl);
							if (_r == null || _r.dLevel == 0) {
								result = null;
								break;
							}
						}

						index = getMarkerIndex(tileX, tileY, lvl);
						marker = markers[index];
						// index of parcel: parcelY%2*2+parcelX%2
						if (result.size() >= parcelLength) {
							result = null; // bug occurred
							break;
						}
						result.addDir(Direction.fromIndex(dir & 3));
					}
					// Directions were appended from target back toward start, and the loop ends at
					// the start parcel, which becomes the way's start.
					if (result != null)
						result.setStart(parcelX, parcelY, lvl);
					// Clearing the queue ends the search after the first target hit.
					queue.clear();
				} else {
					// Fast path when no other parcel of this tile is marked and the tile is not a
					// target: precalculated data from calculateMarkers marks the parcels reached
					// inside the tile and queues its exits in one step.
					if ((marker & ~(7 << (3 * parcelIndex))) == 0) {
						// Apply the precalculated markers and exits of the road
						// at once
						final int[] precalculatedPaths = road.draft.pathfindingMarkers[4 * road.getFrame() + parcelIndex];
						// Entry 0 holds the fields of the tile's other parcels reachable from this
						// one, so they are never queued separately.
						markers[index] = (short) (marker | precalculatedPaths[0]);
						for (int i = 1; i < precalculatedPaths.length; i++) {
							final int value = precalculatedPaths[i];
							// Each exit entry packs a signed x move (top byte), a signed y move
							// (next byte), a step count and a direction index; the shifts
							// sign-extend both moves.
							final int moveX = value >> 24;
							final int moveY = (value << 8) >> 24; // sign extend
							final int length = (value >> 8) & 255;
							final int dir = value & 255;
							final int pX = parcelX + moveX;
							final int pY = parcelY + moveY;
							if (pX >= 0 && pY >= 0 && pX / 2 < city.getWidth() && pY / 2 < city.getHeight()) {
								tileX = pX / 2;
								tileY = pY / 2;
								tile = city.getTile(tileX, tileY);
								int targetLevel = level;
								// Leaving a ramp in its rising direction goes up one level;
								// otherwise, if there is no road at this level, entering a lower
								// ramp against its rise goes down one level.
								if (targetLevel < 16 && road.dLevel != 0 && road.dLevel == Direction.fromIndex(dir))
									targetLevel++;
								else {
									if (targetLevel > -2) {
										if (tile.getAbsoluteRoad(targetLevel) == null) {
											Road _r = tile.getAbsoluteRoad(targetLevel - 1);
											if (_r != null)
												if (_r.dLevel == Direction.opposite(Direction.fromIndex(dir)))
													targetLevel--;
										}
									}
								}
								if (tile.getAbsoluteRoad(targetLevel) != null) {
									index = getMarkerIndex(tileX, tileY, targetLevel);
									final int m = pX % 2 + 2 * (pY % 2);
									marker = markers[index];
									if (marker == 0)
										touchTile(index);
									// A parcel is queued only once: the new value keeps the target
									// bit and the other three fields and sets this field to 4 |
									// dir. Example: m = 2, dir 1 writes 5 into bits 6 to 8.
									if (((marker >> (3 * m)) & 7) == 0)
										if (addToQueue(pX, pY, targetLevel, road, parcelLength + length))
											markers[index] = (short) (((4 | dir) << (3 * m)) | (marker & (0xf000 | ~(7 << (3 * m)) & 0xfff)));
								}
							}
						}
					} else {
						// Read roads around the current parcel and add them to
						// the queue
						final int roadDirs = road.draft.dirs[4 * road.getFrame() + parcelIndex];
						// Slow path: each step to a neighbouring parcel counts as length 1.
						parcelLength += 1;
						for (int dir = 0; dir < 4; dir++) {
							if (Direction.isIn(1 << dir, roadDirs)) {
								final int pX = parcelX + getDifX(dir);
								final int pY = parcelY + getDifY(dir);
								if (pX >= 0 && pY >= 0 && pX / 2 < city.getWidth() && pY / 2 < city.getHeight()) {
									final int _tileX = pX / 2;
									final int _tileY = pY / 2;
									final Tile _tile = city.getTile(_tileX, _tileY);
									int targetLevel = level;
									// Levels can change only when the step crosses into another
									// tile.
									if (tile != _tile) {
										if (targetLevel < 16 && road.dLevel != 0 && road.dLevel == Direction.fromIndex(dir))
											targetLevel++;
										else {
											if (targetLevel > -2) {
												if (_tile.getAbsoluteRoad(targetLevel) == null) {
													Road _r = _tile.getAbsoluteRoad(targetLevel - 1);
													if (_r != null)
														if (_r.dLevel == Direction.opposite(Direction.fromIndex(dir)))
															targetLevel--;
												}
											}
										}
									}

									if (_tile.getAbsoluteRoad(targetLevel) != null) {
										index = getMarkerIndex(_tileX, _tileY, targetLevel);
										final int m = pX % 2 + 2 * (pY % 2);
										marker = markers[index];
										if (marker == 0)
											touchTile(index);
										if (((marker >> (3 * m)) & 7) == 0)
											if (addToQueue(pX, pY, targetLevel, road, parcelLength))
												markers[index] = (short) (((4 | dir) << (3 * m)) | (marker & (0xf000 | ~(7 << (3 * m)) & 0xfff)));
									}
								}
							}
						}
					}
				}
			}
			counter++;
		}

		// Guarantees a non-empty way even when a start parcel already lies on a target tile.
		if (result != null)
			if (result.size() == 0)
				result.addDir(0);

		// reset touched tiles
		for (int i = 0; i < touchedTiles.size(); i++) {
			// Converts the level -2 relative entry back using the current minLevel.
			final int index = touchedTiles.get(i) + (-2 - minLevel) * levelStride;
			markers[index] = 0;
		}
		touchedTiles.clear();

		resetTargetBB();

		startMS = TimeUtils.millis() - startMS;

		doneCalculations++;

		// Counts runs and failed runs, including timeouts and broken back-traces.
		if (!hasResult())
			failedCalculations++;
	}

	public final boolean hasResult() {
		return result != null;
	}

	public final boolean isShortcut() {
		return shortcut;
	}

	public final Way getResult() {
		return result;
	}

	private static int positive(final int number) {
		return number > 0 ? number : 0;
	}

	/**
	 * Builds the table read by calculate's fast path: for each frame (align) and each of the four
	 * start parcels, a breadth-first walk inside one tile along road.dirs. Entry 0 is the marker
	 * for the tile's other parcels, and each further entry is an exit out of the tile.
	 * Breadth-first order means each parcel and exit is recorded at its shortest length.
	 */
	public static int[][] calculateMarkers(final RoadDraft road) {
		final int[][] result = new int[road.dirs.length][];
		for (int align = 0; align < result.length / 4; align++) {
			for (int startParcel = 0; startParcel < 4; startParcel++) {
				final IntList list = new IntList(25);
				int marker = 0;
				// One flag per tile edge slot: two parcels per side times four sides, so each exit
				// is recorded once.
				final boolean[] outputReached = new boolean[8];
				final Queue<Parcel> q = new LinkedList<Parcel>();
				Parcel p = new Parcel();
				// Inside one tile, xy is just the parcel index 0–3.
				p.xy = startParcel;
				p.length = 0;
				q.add(p);
				while (!q.isEmpty()) {
					p = q.poll();
					final int xy = p.xy;
					final int parcelX = xy % 2;
					final int parcelY = xy / 2;
					int roadDirs = road.dirs[4 * align + xy];
					for (int dir = 0; dir < 4; dir++) {
						if (Direction.isIn(1 << dir, roadDirs)) {
							final int pX = parcelX + getDifX(dir);
							final int pY = parcelY + getDifY(dir);
							if (pX >= 0 && pY >= 0 && pX <= 1 && pY <= 1) {
								final int m = pX + 2 * pY;
								// The start parcel is skipped so entry 0 never overwrites the
								// start field when OR-ed in at runtime.
								if (m != startParcel)
									if (((marker >> (3 * m)) & 7) == 0) {
										Parcel np = new Parcel();
										np.xy = m;
										np.length = p.length + 1;
										q.add(np);
										marker = (((4 | dir) << (3 * m)) | (marker & (0xf000 | ~(7 << (3 * m)) & 0xfff)));
									}
							} else {
								// Left exits map to 0–1, right exits to 2–3, top exits to 4–5 and
								// bottom exits to 6–7, using the row or column of the exiting
								// parcel.
								final int outputIndex = (pX < 0 ? pY : 0) + (pX > 1 ? pY + 2 : 0) + (pY < 0 ? pX + 4 : 0)
										+ (pY > 1 ? pX + 6 : 0);
								if (!outputReached[outputIndex]) {
									outputReached[outputIndex] = true;
									// Moves are relative to the start parcel; e.g. starting at
									// parcel 1 (x 1) and leaving right to pX 2 gives mx 1. my is
									// masked to a byte and restored by sign extension in
									// calculate.
									final int mx = pX - (startParcel % 2);
									final int my = pY - startParcel / 2;
									final int l = p.length + 1;
									list.add((mx << 24) | ((my & 255) << 16) | (l << 8) | dir);
								}
							}
						}
					}
				}
				// Inserted last so the finished marker comes first.
				list.add(0, marker);
				result[4 * align + startParcel] = list.reduce();
			}
		}
		return result;
	}

	/**
	 * Direction index 0 moves +x and 2 moves -x; getDifY uses 1 for +y and 3 for -y.
	 */
	private static int getDifX(final int dirIdx) {
		if (dirIdx == 0)
			return 1;
		if (dirIdx == 2)
			return -1;
		return 0;
	}

	private static int getDifY(final int dirIdx) {
		if (dirIdx == 1)
			return 1;
		if (dirIdx == 3)
			return -1;
		return 0;
	}

	/**
	 * Search node: packed parcel coordinates, priority, steps walked from the start, and absolute
	 * level.
	 */
	private final static class Parcel implements Comparable<Parcel> {
		int xy;
		int distance;
		int length;
		int level;

		@Override
		public int compareTo(final Parcel another) {
			// Lower distance polls first; the subtraction relies on distances staying far from
			// integer overflow.
			return distance - another.distance;
		}
	}

	/**
	 * The LazyPriorityQueue is an implementation of the PriorityQueue data
	 * structure which adds new elements lazily, i.e. it adds the element to an
	 * unsorted list instead of adding it into the queue unless it is the
	 * smallest element so far.<br>
	 * If the queue needs to sort the list it only adds the necessary elements
	 * to the queue, so elements that are larger than the smallest one in the
	 * list don't need to be sorted through the heap.
	 */
	private final static class LazyPriorityQueue {

		/**
		 * Heap for elements moved out of the list by poll.
		 */
		private Queue<Parcel> queue;
		private List<Parcel> list;
		/**
		 * Entry i is the minimum distance of list elements 0..i, so popping from the end restores
		 * the list minimum in constant time.
		 */
		private IntList smallestValueSoFarInList;
		private int smallestValueInList;
		/**
		 * When set, this element is no larger than every element in list and heap, so poll returns
		 * it without touching either.
		 */
		private Parcel smallestParcel; // smallest that is not in any of the two

		LazyPriorityQueue() {
			queue = new PriorityQueue<Parcel>();
			list = new ArrayList<Parcel>();
			smallestValueSoFarInList = new IntList();
			smallestValueInList = Integer.MAX_VALUE;
		}

		/**
		 * A new minimum replaces the held element, which moves to the list; without a held element
		 * a new overall minimum is held; everything else is appended unsorted.
		 */
		void add(Parcel p) {

			// -- use cheaper operations if possible
			if (smallestParcel != null && p.distance <= smallestParcel.distance) {
				list.add(smallestParcel);
				smallestValueInList = smallestParcel.distance;
				smallestValueSoFarInList.add(smallestValueInList);
				smallestParcel = p;
			} else if (smallestParcel == null && p.distance <= smallestValueInList && (queue.isEmpty() || p.distance <= queue.peek().distance)) {
				smallestParcel = p;
			} else {
				list.add(p);
				smallestValueInList = Math.min(p.distance, smallestValueInList);
				smallestValueSoFarInList.add(smallestValueInList);
			}
		}

		/**
		 * Returns the smallest element, or null when empty.
		 */
		Parcel poll() {
			if (smallestParcel != null) {
				Parcel p = smallestParcel;
				smallestParcel = null;
				return p;
			}

			Parcel result = null;

			// Only when the list holds something smaller than the heap top does it scan from the
			// end, moving elements into the heap until it reaches the list minimum. Example: list
			// [5,3,7,4] with prefix minima [5,3,3,3]: 4 and 7 go to the heap, 3 is returned, and
			// the list minimum becomes 5.
			if (queue.isEmpty() || queue.peek().distance > smallestValueInList) {
				for (int i = list.size() - 1; i >= 0; i--) {
					Parcel p = list.remove(i);
					smallestValueSoFarInList.removeAt(i);
					if (p.distance <= smallestValueInList || i == 0) { // found!
						result = p;
						if (i > 0)
							smallestValueInList = smallestValueSoFarInList.get(i - 1);
						else {
							smallestValueInList = Integer.MAX_VALUE;
						}
						break;
					}
					// Larger elements found while scanning are sorted only now, by the heap.
					queue.add(p);
				}
			}
			// -- use queue as default
			return result != null ? result : queue.poll();
		}

		/**
		 * Only correct if the elements in the queue and the list aren't
		 * modified.
		 */
		boolean isEmpty() {
			return smallestParcel == null && queue.isEmpty() && list.isEmpty();
		}

		/**
		 * Counts the held element, heap and list together.
		 */
		int size() {
			return (smallestParcel != null ? 1 : 0) + queue.size() + list.size();
		}

		/**
		 * Also resets the list minimum so later adds compare against an empty list.
		 */
		void clear() {
			smallestParcel = null;
			smallestValueInList = Integer.MAX_VALUE;
			list.clear();
			smallestValueSoFarInList.clear();
			queue.clear();
		}

	}

}
