package io.fenvatix.stapel2d.key;

import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.InputAdapter;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.utils.TimeUtils;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Queue;

/**
 * Turns libGDX key events into per-frame key states. Key codes are those of libGDX Input.Keys.
 */
public class KeyMapper {

	/** Auto-repeat starts after this many ms and then fires every REPEAT_INTERVAL ms. */
	private static final long REPEAT_DELAY = 400, REPEAT_INTERVAL = 50;

	/**
	 * One slot per libGDX key code. A code outside 0..MAX_KEYCODE makes the getters throw
	 * ArrayIndexOutOfBoundsException.
	 */
	private final boolean[] down = new boolean[Keys.MAX_KEYCODE + 1];

	private final boolean[] hit = new boolean[down.length];

	private final boolean[] repeatedHit = new boolean[down.length];

	private final long[] nextRepeat = new long[down.length];

	/** Key presses (as Integer) and typed chars (as Character) in the order they came. */
	private final Queue<Object> events = new ArrayDeque<>();

	private Character typedChar;

	public final InputProcessor processor = new InputAdapter() {
		@Override
		public boolean keyDown(int keycode) {
			// Codes out of range are never queued, so update can index hit without a check.
			if (keycode >= 0 && keycode < down.length) {
				down[keycode] = true;
				events.add(keycode);
			}
			return true;
		}

		@Override
		public boolean keyUp(int keycode) {
			if (keycode >= 0 && keycode < down.length) {
				down[keycode] = false;
			}
			return true;
		}

		@Override
		public boolean keyTyped(char character) {
			events.add(character);
			return true;
		}
	};

	/**
	 * Takes over the keys pressed since the last frame and at most one typed char, in the order
	 * they came: a key pressed after that char, or pressed twice, waits for a later frame, so
	 * Enter never overtakes the chars typed before it and no press is lost.
	 */
	public void update() {
		long now = TimeUtils.millis();
		Arrays.fill(hit, false);
		typedChar = null;
		// The loop ends after taking one char, or at a key already hit this frame. Either one
		// stays queued for the next frame.
		for (Object event = events.peek(); event != null && typedChar == null; event = events.peek()) {
			if (event instanceof Character) {
				typedChar = (Character) event;
			} else if (hit[(Integer) event]) {
				break;
			} else {
				hit[(Integer) event] = true;
			}
			events.poll();
		}
		for (int k = 0; k < down.length; k++) {
			if (hit[k]) {
				// Pressed at t = 1000, a held key repeats at 1400, 1450, 1500 and so on.
				nextRepeat[k] = now + REPEAT_DELAY;
			}
			// && binds before ||, so a fresh hit counts whether or not the key is still held.
			repeatedHit[k] = hit[k] || down[k] && now >= nextRepeat[k];
			if (repeatedHit[k] && !hit[k]) {
				nextRepeat[k] = now + REPEAT_INTERVAL;
			}
		}
	}

	/**
	 * Forgets all keys and typed chars.
	 */
	public void flush() {
		Arrays.fill(down, false);
		Arrays.fill(hit, false);
		Arrays.fill(repeatedHit, false);
		events.clear();
		typedChar = null;
	}

	/**
	 * @return whether the key is held
	 */
	public boolean keyDown(int keycode) {
		return down[keycode];
	}

	/**
	 * @return whether the key was pressed for this frame
	 */
	public boolean keyHit(int keycode) {
		return hit[keycode];
	}

	/**
	 * @return whether the key was pressed for this frame or repeats while held
	 */
	public boolean keyRepeatedHit(int keycode) {
		return repeatedHit[keycode];
	}

	public boolean hasTypedChar() {
		return typedChar != null;
	}

	public char getTypedChar() {
		// Call this only when hasTypedChar is true; unboxing a null Character throws
		// NullPointerException.
		return typedChar;
	}

	/**
	 * @return the number of keys held right now
	 */
	public int getActualActiveKeys() {
		int count = 0;
		for (boolean d : down) {
			if (d) {
				count++;
			}
		}
		return count;
	}
}
