package io.fenvatix.stapel2d.gamestack;

/**
 * A screen that lives on a GameStack. The stack calls bind on push, prepare once before the stage
 * first runs, enter and leave each time it becomes or stops being the running top, update once per
 * frame while it runs, and drop when it is popped.
 */
public class Stage {

	private GameStack gameStack;

	/** Whether prepare has run during the current stay on the stack; kept by GameStack. */
	boolean prepared;

	public void prepare() {
	}

	public void enter() {
	}

	public void update() {
	}

	public void leave() {
	}

	public void drop() {
	}

	/**
	 * Called on push. The stack stays set after a pop, so a stage may pop itself and push again.
	 */
	protected void bind(GameStack stack) {
		// An override must call super, or getGameStack stays null.
		gameStack = stack;
	}

	public GameStack getGameStack() {
		return gameStack;
	}
}
