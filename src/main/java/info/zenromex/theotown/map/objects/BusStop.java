/*
 * Tracks waiting passengers at one stop against its draft's capacity, plus a smoothed usage
 * figure. That figure selects which group of four images is drawn. State loads from and saves to
 * JSON fields.
 */
package info.zenromex.theotown.map.objects;

import info.zenromex.theotown.draft.BusStopDraft;
import info.zenromex.theotown.map.City;
import info.zenromex.theotown.map.Direction;
import info.zenromex.theotown.map.Drawer;
import info.zenromex.theotown.resources.Drafts;
import info.zenromex.theotown.resources.Resources;

import io.fenvatix.stapel2d.util.json.JsonReader;
import io.fenvatix.stapel2d.util.json.JsonWriter;

import java.io.IOException;

public final class BusStop {
	
	private BusStopDraft draft;
	private int x;
	private int y;
	private long lastVisit = 0;
	/**
	 * Smoothed fill ratio, updated in removeWaiters; getUsage returns the current ratio instead.
	 */
	private float usage = 0;
	private int waiting = 0;
	public final int level;
	
	public BusStop(JsonReader src, City city) throws IOException {
		// Read into a local because the final level field can be assigned only once, after the
		// loop.
		int level = 0;
		while (src.hasNext()) {
			switch (src.nextName()) {
			case "id":
				String draftId = src.nextString();
				draft = (BusStopDraft) Drafts.ALL.get(draftId);
				// An unknown draft id fails the whole load, since frames and capacity come from
				// the draft.
				if (draft == null)
					throw new IllegalArgumentException("BusStop draft with id " + draftId + " could not be found");
				break;
			case "x":
				x = src.nextInt();
				break;
			case "y":
				y = src.nextInt();
				break;
			case "last visit":
				lastVisit = src.nextLong();
				break;
			case "usage":
				usage = src.nextFloat();
				break;
			case "waiting":
				waiting = src.nextInt();
				break;
			case "lvl":
				level = src.nextInt();
				break;
			default:
				src.skipValue();
				break;
			}
		}
		this.level = level;
	}
	
	public void save(JsonWriter dest) throws IOException {
		dest.name("id").value(draft.id);
		dest.name("x").value(x);
		dest.name("y").value(y);
		dest.name("last visit").value(lastVisit);
		dest.name("usage").value(usage);
		dest.name("waiting").value(waiting);
		// Level 0 is omitted; the reader's default restores it.
		if (level != 0)
			dest.name("lvl").value(level);
	}
	
	public BusStop(BusStopDraft draft, int x, int y, int level) {
		this.draft = draft;
		this.x = x;
		this.y = y;
		this.level = level;
	}
	
	public BusStopDraft getDraft() {
		return draft;
	}
	
	public int getX() {
		return x;
	}
	
	public int getY() {
		return y;
	}
	
	public long getLastVisit() {
		return lastVisit;
	}
	
	public void setLastVisit(long lastVisit) {
		this.lastVisit = lastVisit;
	}
	
	public void removeWaiters(int n) {
		// Averages the old usage with the fill before the waiters leave: usage 0.2 with 8 of 10
		// waiting gives 0.5*0.2 + 0.5*0.8 = 0.5. Waiting never drops below zero.
		usage = 0.5f * usage + 0.5f * getUsage();
		waiting = Math.max(waiting - n, 0);
	}
	
	public int getWaiting() {
		return waiting;
	}
	
	public float getUsage() {
		return (float) waiting / draft.capacity;
	}
	
	public float getOverallUsage() {
		return usage;
	}
	
	public boolean addWaiter() {
		// Counts the waiter even past capacity; false tells the caller the stop is over capacity.
		waiting++;
		return waiting <= draft.capacity;
	}
	
	protected int getOffset() {
		// Usage picks a group of four frames, clamped to the first and last group. With 12 frames
		// (3 groups) and usage 0.5, round(4*0.5) = 2, giving offset 8. Usage 0.9 gives round(3.6)
		// = 4, which is clamped to 2.
		return 4 * Math.max(Math.min(Math.round((draft.frames.length / 4 + 1) * usage), draft.frames.length / 4 - 1), 0);
	}
	
	public void drawBack(Drawer drawer, int roadDir) {
		// Each part is drawn only when the road does not run in its direction, raised by the base
		// terrain height.
		if (!Direction.isIn(2, roadDir)) {
			drawer.draw(Resources.IMAGE_WORLD, 0, -drawer.baseTerrainHeight * 12, draft.frames[1 + getOffset()]);
		}
		if (!Direction.isIn(4, roadDir)) {
			drawer.draw(Resources.IMAGE_WORLD, 0, -drawer.baseTerrainHeight * 12, draft.frames[2 + getOffset()]);
		}
	}
	
	public void drawFront(Drawer drawer, int roadDir) {
		if (!Direction.isIn(8, roadDir)) {
			drawer.draw(Resources.IMAGE_WORLD, 0, -drawer.baseTerrainHeight * 12, draft.frames[3 + getOffset()]);
		}
		if (!Direction.isIn(1, roadDir)) {
			drawer.draw(Resources.IMAGE_WORLD, 0, -drawer.baseTerrainHeight * 12, draft.frames[getOffset()]);
		}
	}
	
}
