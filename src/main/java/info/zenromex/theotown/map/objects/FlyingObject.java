/*
 * Models an aircraft or rocket that moves one tile at a time across the map and is saved to and
 * loaded from JSON. The fraction p measures progress toward the neighbouring tile in dir, and
 * update raises it according to time and speed. flyTo then commits the step and sets the next
 * direction, and draw uses p to blend the height and the screen offset. load and save cover the
 * same fields and store p and speed as whole thousandths.
 */
package info.zenromex.theotown.map.objects;

import info.zenromex.theotown.draft.AnimationSpot;
import info.zenromex.theotown.draft.FlyingObjectDraft;
import info.zenromex.theotown.draft.SmokeDraft;
import info.zenromex.theotown.map.Direction;
import info.zenromex.theotown.map.Drawer;
import info.zenromex.theotown.resources.Drafts;
import info.zenromex.theotown.resources.Resources;
import info.zenromex.theotown.util.Saveable;

import io.fenvatix.stapel2d.drawing.Engine;
import io.fenvatix.stapel2d.util.json.JsonReader;
import io.fenvatix.stapel2d.util.json.JsonWriter;

import java.io.IOException;

public final class FlyingObject implements Saveable {
	private static SmokeDraft vapor;
	
	private FlyingObjectDraft draft;
	private int x, y, dir, visibleDir;
	private float height, nextHeight;
	// between 0 and 1; fraction of current position
	private float p;
	/**
	 * Rate at which p grows: update adds 1.5 times the elapsed time times this value. A speed of
	 * zero would leave p fixed, so load replaces a zero.
	 */
	private float speed;
	
	public long data, data2;
	
	private int controllerId;
	
	private int drawRadius;
	private int frame;
	
	private static void init() {
		if (vapor == null)
			vapor = (SmokeDraft) Drafts.ALL.get("$watervapor00");
	}
	
	private FlyingObject() {
		init();
	}
	
	public FlyingObject(FlyingObjectDraft draft, int x, int y, int dir, int height, int controllerId) {
		this();
		this.draft = draft;
		this.x = x;
		this.y = y;
		this.dir = dir;
		visibleDir = dir;
		this.height = height;
		nextHeight = height;
		this.controllerId = controllerId;
		drawRadius = draft.drawRadius;
	}
	
	public FlyingObject(JsonReader src) throws IOException {
		this();
		load(src);
	}
	
	@Override
	public void load(JsonReader src) throws IOException {
		while (src.hasNext())
		switch (src.nextName()) {
		case "id":
			String id = src.nextString();
			// An unknown id stops loading with IllegalArgumentException. drawRadius is taken from
			// the draft that is found.
			if ((draft = (FlyingObjectDraft) Drafts.ALL.get(id)) == null)
				throw new IllegalArgumentException("No flying object " + id + " could be found.");
			drawRadius = draft.drawRadius;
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
		case "visible dir":
			visibleDir = Math.max(src.nextInt(), 1);
			break;
		case "height":
			height = src.nextFloat();
			break;
		case "next height":
			nextHeight = src.nextFloat();
			break;
		case "p":
			// Stored as thousandths, so 456 loads as 0.456. A saved speed of 0 loads as 0.1 so
			// that update can still advance p.
			p = src.nextInt() / 1000f;
			break;
		case "speed":
			speed = src.nextInt() / 1000f;
			if (speed == 0)
				speed = 0.1f;
			break;
		case "data":
			data = src.nextLong();
			break;
		case "data2":
			data2 = src.nextLong();
			break;
		case "controller":
			controllerId = src.nextInt();
			break;
		case "frame":
			frame = src.nextInt();
			break;
		default:
			src.skipValue();
			break;
		}
	}
	@Override
	public void save(JsonWriter dest) throws IOException {
		dest.name("id").value(draft.id);
		dest.name("x").value(x);
		dest.name("y").value(y);
		dest.name("dir").value(dir);
		dest.name("visible dir").value(visibleDir);
		dest.name("height").value(height);
		dest.name("next height").value(nextHeight);
		// Truncates to thousandths: p 0.4567 is written as 456 and reloads as 0.456.
		dest.name("p").value((int) (1000 * p));
		dest.name("speed").value((int) (1000 * speed));
		dest.name("data").value(data);
		dest.name("data2").value(data2);
		dest.name("controller").value(controllerId);
		dest.name("frame").value(frame);
	}
	
	public int getFrame() {
		return frame;
	}
	public void setFrame(int frame) {
		this.frame = frame;
	}
	public void flyTo(int dir, int visibleDir, float height) {
		// Beyond the halfway point the step counts as taken: the object moves one tile along the
		// old dir and the given height becomes the new target. Otherwise it stays on its tile,
		// keeps its height targets and ignores the given height. In both cases dir changes and p
		// restarts at 0.
		if (p > 0.5f) {
			this.height = nextHeight;
			nextHeight = height;
			x += Direction.differenceX(this.dir);
			y += Direction.differenceY(this.dir);
		}
		this.dir = dir;
		this.visibleDir = visibleDir;
		p = 0;
	}
	
	public void draw(Drawer d) {
		// The lift is height blended toward nextHeight by p, so with height 0, nextHeight 40 and p
		// 0.25 the object sits 10 pixels up. A flyingType other than 0, 1 or 2 draws nothing.
		float xPos = 16, yPos = -(p * nextHeight + (1 - p) * height);
		int effectiveDir = Direction.rotateCW(dir, d.rotation);
		
		switch (draft.flyingType) {
		case 0:
			drawHelicopter(xPos, yPos, effectiveDir, d);
			break;
		case 1:
			drawRocket(xPos, yPos, effectiveDir, d);
			break;
		case 2:
			drawAirplane(xPos, yPos, effectiveDir, d);
			break;
		}
	}
	
	/**
	 * effectiveDir 0 gives no shift, values up to 2 shift right by 16p, and larger values shift
	 * left.
	 */
	private float movePositionX(int effectiveDir, float p) {
		if (effectiveDir == 0)
			return 0;
		return effectiveDir <= 2 ? 16 * p : -16 * p;
	}
	
	/**
	 * The shift is down by 8p when (2*effectiveDir)%16 is at most 2. effectiveDir 1 and 8 give 2
	 * and 0, so both go down; 2 and 4 give 4 and 8, so both go up.
	 */
	private float movePositionY(int effectiveDir, float p) {
		if (effectiveDir == 0)
			return 0;
		return (2 * effectiveDir) % 16 <= 2 ? 8 * p : -8 * p;
	}
	
	private void drawHelicopter(float xPos, float yPos, int effectiveDir, Drawer d) {
		xPos += movePositionX(effectiveDir, p);
		yPos += movePositionY(effectiveDir, p);
		// Four views make up each animation frame. Adding 4 keeps the index non-negative, so view
		// index 0 at rotation 3 selects view 1.
		d.draw(Resources.IMAGE_WORLD, xPos, yPos, draft.frames[(Direction.toIndex(visibleDir) - d.rotation + 4) % 4 + 4 * frame]);
		
		d.engine.setAdditive(100);
		for (int i = 0; i < draft.animation.size(); i++) {
			AnimationSpot animationSpot = draft.animation.get(i);
			// Below speed 0.5 the rotor frames 0 to 3 cycle at a rate that scales with speed; at
			// speed 0.05 the factor is 0, so it stays on frame 0. Faster objects step through
			// frames 4 to 7, one every 200 time units. The clamp keeps negative remainders in
			// range.
			int rotorFrame = (speed < 0.5f) ? (int) (10 * speed) * (d.time / 10) / 100 % 4 : (4 + (d.time / 200) % 4);
			rotorFrame = Math.min(Math.max(rotorFrame, 0), 7);
			d.draw(Resources.IMAGE_WORLD, xPos + animationSpot.x, yPos + animationSpot.y, animationSpot.draft.frames[rotorFrame]);
		}
		d.engine.setAdditive(0);
	}
	
	private void drawRocket(float xPos, float yPos, int effectiveDir, Drawer d) {
		Engine engine = d.engine;
		// Limits drawing to rows above d.y, so any part of the rocket below that row is hidden.
		// Clipping is reset once the rocket is drawn.
		engine.setClipRect(0, 0, engine.getVirtualWidth(), Math.round(d.y) - 1);
		xPos -= 4;
		d.draw(Resources.IMAGE_WORLD, xPos, yPos, draft.frames[0]);
		
		for (int i = 0; i < draft.animation.size(); i++) {
			AnimationSpot animationSpot = draft.animation.get(i);
			int frame = Math.abs(d.time / 100) % animationSpot.draft.frames.length;
			d.draw(Resources.IMAGE_WORLD, xPos + animationSpot.x, yPos + animationSpot.y, animationSpot.draft.frames[frame + 4 * this.frame]);
		}
		engine.resetClipping();
	}
	
	private void drawAirplane(float xPos, float yPos, int effectiveDir, Drawer d) {
		xPos += movePositionX(effectiveDir, p);
		yPos += movePositionY(effectiveDir, p);
		d.draw(Resources.IMAGE_WORLD, xPos, yPos, draft.frames[(Direction.toIndex(visibleDir) - d.rotation + 4) % 4 + 4 * frame]);
	}
	
	public void update(float time) {
		// p stops at 1, so without a call to flyTo the object stays at the end of its step.
		p = Math.min(1, p + 1.5f * time * speed);
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}
	public int getActualX() {
		// The tile being entered, one step from x along dir.
		return x + Direction.differenceX(dir);
	}

	public int getActualY() {
		return y + Direction.differenceY(dir);
	}

	public float getActualHeight() {
		// The target height of the current step, not the blended height that draw uses.
		return nextHeight;
	}

	public int getDir() {
		return dir;
	}
	public int getVisibleDir() {
		return visibleDir;
	}
	
	public float getHeight() {
		return height;
	}
	public void setHeight(int height) {
		this.height = height;
	}

	public float getNextHeight() {
		return nextHeight;
	}
	public void setNextHeight(int nextHeight) {
		this.nextHeight = nextHeight;
	}
	public FlyingObjectDraft getDraft() {
		return draft;
	}

	public float getP() {
		return p;
	}

	public void setP(float p) {
		this.p = p;
	}

	public float getSpeed() {
		return speed;
	}

	public void setSpeed(float speed) {
		this.speed = speed;
	}

	public int getControllerId() {
		return controllerId;
	}

	public void setControllerId(int id) {
		controllerId = id;
	}
	
	public int getDrawRadius() {
		return drawRadius;
	}
}
