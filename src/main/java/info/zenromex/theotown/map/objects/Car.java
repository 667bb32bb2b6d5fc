/*
 * Holds a vehicle's cell, direction and level, the cell it came from, and the Way it follows with
 * its progress along it. It may also hang from a parent car. Cars are built from JSON, from a
 * parent, or from a fresh Way, and driveTo moves a car onto a new Way. save writes the same keys
 * the reader accepts and leaves out values at their defaults.
 */
package info.zenromex.theotown.map.objects;

import info.zenromex.theotown.draft.CarDraft;
import info.zenromex.theotown.map.City;
import info.zenromex.theotown.resources.Drafts;

import io.fenvatix.stapel2d.util.json.JsonReader;
import io.fenvatix.stapel2d.util.json.JsonWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class Car {

	/**
	 * Bits for the flags field, which can be combined.
	 */
	public static final int FLAG_POLICE = 1;
	public static final int FLAG_SWAT = 2;
	public static final int FLAG_MILITARY = 4;
	public static final int FLAG_GARBAGE_COLLECTION = 8;
	public static final int FLAG_TRACTOR = 16;

	public CarDraft draft;
	public int x, y;
	public int level;
	public int dir;
	public int lastX, lastY;
	public int lastLevel;
	public int lastDir;
	/**
	 * parent is the car this one is attached to; absParent is the top of that chain, set by
	 * resolveAbsParent.
	 */
	public Car parent;
	public Car absParent;
	public Way way;
	public int prog;
	public int frame;
	public float p;
	public int lastMovement;
	public int controller;
	public boolean paused = false;
	/**
	 * Stays -1 unless a constructor or the id key sets it; save writes it so that parent links can
	 * be rebuilt.
	 */
	private int id = -1;
	public boolean isImportant = false;
	public boolean invalid;
	public long data = 0;
	public long data2;
	public int flags;
	public float lastSpeed;
	/**
	 * Defines the speed of the car
	 */
	public float speed = 1;

	/**
	 * The draft key must come before frame, because frame is reduced using the draft's frame
	 * count.
	 */
	public Car(JsonReader src, City city, CarResolver resolver) throws IOException {
		prog = 0;
		int wayLength = 32;
		dir = -1;

		while (src.hasNext()) {
			switch (src.nextName()) {
			case "draft":
				draft = (CarDraft) Drafts.ALL.get(src.nextString());
				// An unknown draft skips the remaining entries and returns with draft null and no
				// parent chain resolved.
				if (draft == null) {
					while (src.hasNext()) {
						src.skipValue();
					}
					return;
				}
				break;
			case "x":
				x = src.nextInt();
				break;
			case "y":
				y = src.nextInt();
				break;
			case "dir":
				dir = src.nextInt();
				break;
			case "lx":
				lastX = src.nextInt();
				break;
			case "ly":
				lastY = src.nextInt();
				break;
			case "llvl":
				lastLevel = src.nextInt();
				break;
			case "ldir":
				lastDir = src.nextInt();
				break;
			case "wl":
				// wl only sizes the list for way, so it takes effect only when it comes first.
				wayLength = src.nextInt();
				break;
			case "way":
				src.beginArray();
				List<Short> w = new ArrayList<>(wayLength);
				while (src.hasNext()) {
					w.add((short) src.nextInt());
				}
				src.endArray();
				way = new Way(w);
				break;
			case "wy":
				src.beginObject();
				way = new Way(src);
				src.endObject();
				break;
			case "prog":
				// The prog key is stored two above the progress, while prg2 holds it as is; save
				// writes only prg2.
				prog = (short) (src.nextInt() - 2);
				break;
			case "prg2":
				prog = (short) src.nextInt();
				break;
			case "frame":
				// Reduced modulo frames.length/4, so with 12 frames a saved 7 becomes 1.
				frame = (short) (src.nextInt() % (draft.frames.length / 4));
				break;
			case "p":
				// Stored as a whole percent, so 37 reads as 0.37.
				p = src.nextFloat() / 100f;
				break;
			case "last movement":
				lastMovement = src.nextInt();
				break;
			case "controller":
				controller = src.nextInt();
				break;
			case "id":
				id = src.nextInt();
				break;
			case "paused":
				paused = src.nextBoolean();
				break;
			case "important":
				isImportant = src.nextBoolean();
				break;
			case "data":
				data = src.nextLong();
				break;
			case "data2":
				data2 = src.nextLong();
				break;
			case "ls":
				lastSpeed = src.nextInt() / 100f;
				break;
			case "lvl":
				level = src.nextInt();
				break;
			case "parent":
				int parentId = src.nextInt();
				// The resolver must already hold the parent under this id.
				parent = resolver.get(parentId);
				break;
			case "speed":
				speed = src.nextFloat();
				break;
			default:
				src.skipValue();
				break;
			}
		}

		// With no saved direction, the car takes one from its way at the current progress and
		// treats its current cell as the last; this needs a way to have been read.
		if (dir == -1) {
			dir = way.getDir(prog);
			lastX = x;
			lastY = y;
			lastLevel = level;
			lastDir = dir;
		}

		resolveAbsParent();
	}
	
	/**
	 * Follows parent links to the top; absParent stays null for a car without a parent.
	 */
	private void resolveAbsParent() {
		if (parent != null) {
			absParent = parent;
			while (absParent.parent != null) {
				absParent = absParent.parent;
			}
		}
	}

	/**
	 * Starts on the cell, direction and level its parent last held, with controller -1 and no way.
	 */
	public Car(Car parent, CarDraft draft, int frame, int id) {
		this.draft = draft;
		this.parent = parent;
		controller = -1;
		x = parent.lastX;
		y = parent.lastY;
		dir = parent.lastDir;
		level = parent.lastLevel;
		lastX = x;
		lastY = y;
		lastDir = dir;
		lastLevel = level;
		this.id = id;
		this.frame = (short) frame;
		
		resolveAbsParent();
	}

	/**
	 * Starts at the beginning of the way with zero progress; the last position equals the current
	 * one.
	 */
	public Car(CarDraft draft, Way way, int frame, int controller, int id) {
		this.draft = draft;
		x = way.getStartX();
		y = way.getStartY();
		level = way.getStartLevel();
		this.way = way;
		prog = 0;
		this.frame = (short) frame;
		p = 0;
		this.controller = controller;
		this.id = id;
		dir = way.getDir(prog);
		lastX = x;
		lastY = y;
		lastLevel = level;
		lastDir = dir;
	}

	public void save(JsonWriter dest) throws IOException {
		dest.name("draft").value(draft.id);
		dest.name("x").value(x);
		dest.name("y").value(y);
		dest.name("dir").value(dir);
		dest.name("lx").value(lastX);
		dest.name("ly").value(lastY);
		// Optional keys are written only when they differ from the reader's defaults.
		if (lastLevel != 0)
			dest.name("llvl").value(lastLevel);
		dest.name("ldir").value(lastDir);
		if (way != null) {
			dest.name("wy");
			dest.beginObject();
			way.save(dest);
			dest.endObject();
		}
		dest.name("prg2");
		dest.value(prog);
		dest.name("frame").value(frame);
		// p and lastSpeed are saved as whole percents, matching the reader.
		dest.name("p").value((int) (p * 100));
		dest.name("last movement").value(lastMovement);
		dest.name("controller").value(controller);
		dest.name("id").value(id);
		if (paused)
			dest.name("paused").value(true);
		if (isImportant)
			dest.name("important").value(true);
		if (data != 0)
			dest.name("data").value(data);
		if (data2 != 0)
			dest.name("data2").value(data2);
		if (lastSpeed >= 0.01f)
			dest.name("ls").value(Math.round(lastSpeed * 100));
		if (level != 0)
			dest.name("lvl").value(level);
		if (parent != null)
			dest.name("parent").value(parent.id);
		if (speed != 1)
			dest.name("speed").value(speed);
	}

	public void driveTo(Way way) {
		// The current cell becomes the last one only when the new way has a non-zero first
		// direction and starts elsewhere; a dir of 0 keeps the previous lastDir.
		if (way.getDir(0) != 0 && (x != way.getStartX() || y != way.getStartY())) {
			lastX = x;
			lastY = y;
			lastLevel = level;
			lastDir = dir != 0 ? dir : lastDir;
		}

		x = way.getStartX();
		y = way.getStartY();
		prog = 0;
		p = 0;
		this.way = way;
		level = way.getStartLevel();
		dir = way.getDir(0);
	}

	public int getId() {
		return id;
	}

	@Override
	public int hashCode() {
		// The id serves as the hash, so every car loaded without an id hashes to -1.
		return id;
	}

	/**
	 * Maps saved ids back to loaded cars while parent links are read.
	 */
	public static interface CarResolver {
		public Car get(int id);
	}

}
