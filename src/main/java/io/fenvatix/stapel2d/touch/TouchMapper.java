package io.fenvatix.stapel2d.touch;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.InputAdapter;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.utils.TimeUtils;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;

/**
 * Turns libGDX touch and mouse events into touch points. Events are queued by the processor and
 * applied in update, once per frame, with at most one added and one removed point per frame. A
 * point is removed no earlier than the frame after the one that added it, so a quick click still
 * reaches the gadgets as a press and then a release.
 */
public class TouchMapper {

	private static final int DOWN = 0, UP = 1, DRAG = 2;

	/** Queued events as {type, pointer, x, y, button}. */
	private final Queue<int[]> events = new ArrayDeque<>();

	private final Map<Integer, TouchPoint> points = new HashMap<>();

	private final List<TouchPoint> activePoints = new ArrayList<>();

	private final TouchPoint mousePos = new TouchPoint();

	private boolean mouse;

	private float pendingScroll;

	private int scrollChange;

	/** Point released in the current frame; it becomes invalid at the next update. */
	private TouchPoint removed;

	private TouchUpdate touchUpdate;

	public final InputProcessor processor = new InputAdapter() {
		@Override
		public boolean touchDown(int x, int y, int pointer, int button) {
			return queue(DOWN, pointer, x, y, button);
		}

		@Override
		public boolean touchUp(int x, int y, int pointer, int button) {
			return queue(UP, pointer, x, y, button);
		}

		@Override
		public boolean touchDragged(int x, int y, int pointer) {
			return queue(DRAG, pointer, x, y, 0);
		}

		@Override
		public boolean mouseMoved(int x, int y) {
			mouse = true;
			mousePos.x = x;
			mousePos.y = y;
			return true;
		}

		@Override
		public boolean scrolled(float amountX, float amountY) {
			mouse = true;
			pendingScroll += amountY;
			return true;
		}
	};

	private boolean queue(int type, int pointer, int x, int y, int button) {
		// Pointer 0 moves the mouse position at once, so getMouseX can run ahead of the queued
		// events.
		if (pointer == 0) {
			mousePos.x = x;
			mousePos.y = y;
		}
		events.add(new int[] {type, pointer, x, y, button});
		return true;
	}

	/**
	 * Applies the queued events and builds this frame's TouchUpdate. An event that would add or
	 * remove a second point, or remove the point added in this frame, waits for the next frame.
	 */
	public void update() {
		// The point released last frame stays valid through its release frame and is invalidated
		// only now.
		if (removed != null) {
			removed.valid = false;
		}
		removed = null;
		TouchPoint added = null;
		// The previous positions are saved before the events are applied, so getXSpeed measures
		// this frame's movement.
		for (TouchPoint p : activePoints) {
			p.lastX = p.x;
			p.lastY = p.y;
		}
		// The poll sits in the loop step, so a break leaves the current event queued for the next
		// frame.
		for (int[] e; (e = events.peek()) != null; events.poll()) {
			TouchPoint p = points.get(e[1]);
			if (e[0] == DOWN) {
				if (added != null) {
					break;
				}
				added = p = new TouchPoint();
				p.x = p.firstX = p.lastX = e[2];
				p.y = p.firstY = p.lastY = e[3];
				p.primary = e[1] == 0;
				p.button = e[4];
				// This is whether a mouse has been used so far, not whether this event came from
				// one.
				p.mouse = mouse;
				p.timestamp = TimeUtils.millis();
				points.put(e[1], p);
				activePoints.add(p);
			} else if (p != null) {
				if (e[0] == UP) {
					// An UP for the point added in this same frame waits. A click then spans two
					// frames: first the press, then the release.
					if (removed != null || p == added) {
						break;
					}
					removed = p;
					points.remove(e[1]);
					activePoints.remove(p);
				}
				// An UP also moves the point, so the released point holds the release position.
				p.x = e[2];
				p.y = e[3];
			}
		}
		// The cast drops the fraction and pendingScroll keeps the remainder. Steps of 0.4 give 0,
		// 0, 1 with 0.2 left over; -1.5 gives -1 with -0.5 left over.
		scrollChange = (int) pendingScroll;
		pendingScroll -= scrollChange;
		touchUpdate = new TouchUpdate(added, removed, scrollChange, mousePos);
	}

	/**
	 * Invalidates and forgets all points; their later events are ignored.
	 */
	public void flush() {
		for (TouchPoint p : activePoints) {
			p.valid = false;
		}
		activePoints.clear();
		points.clear();
	}

	/**
	 * @return this frame's update, the same object until the next call of update
	 */
	public TouchUpdate getTouchUpdate() {
		return touchUpdate;
	}

	/**
	 * @return the points that are down, in the order they went down
	 */
	public List<TouchPoint> getActivePoints() {
		return activePoints;
	}

	/**
	 * @return the number of pointers down on the device right now, ahead of the queued events
	 */
	public int countActualActivePoints() {
		int count = 0;
		// This asks the device directly, so it can differ from activePoints while events are still
		// queued.
		for (int i = 0; i < Gdx.input.getMaxPointers(); i++) {
			if (Gdx.input.isTouched(i)) {
				count++;
			}
		}
		return count;
	}

	/**
	 * @return whether a mouse has been used (it moved or scrolled)
	 */
	public boolean isMouse() {
		return mouse;
	}

	public int getMouseX() {
		return (int) mousePos.x;
	}

	public int getMouseY() {
		return (int) mousePos.y;
	}

	/**
	 * @return this frame's wheel amount, not affected by gadgets clearing it in the TouchUpdate
	 */
	public int getScrollChange() {
		return scrollChange;
	}
}
