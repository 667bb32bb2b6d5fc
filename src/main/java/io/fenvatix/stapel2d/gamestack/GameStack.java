package io.fenvatix.stapel2d.gamestack;

import io.fenvatix.stapel2d.util.Setter;

import java.util.ArrayList;
import java.util.List;

/**
 * A stack of stages of which only the top one runs. A push only binds the stage; at the next
 * update the running stage is left and the new top is prepared and entered. A pop takes the top off
 * at once and drops it; the running stage is left and dropped at the next update, so the update in
 * which it popped itself runs to its end. Stages may push and pop from within any of their hooks.
 */
public class GameStack implements Setter<Stage> {

	private final List<Stage> stages = new ArrayList<>();

	/** Unstarted threads that are started once when the app is left. */
	private final List<Thread> leaveAppHooks = new ArrayList<>();

	/** The stage that was entered and not left since, or null. */
	private Stage entered;

	/** Whether the entered stage was popped; it is left and dropped at the next update. */
	private boolean enteredPopped;

	/**
	 * Same as push.
	 */
	@Override
	public void set(Stage stage) {
		push(stage);
	}

	public void push(Stage stage) {
		stages.add(stage);
		stage.bind(this);
	}

	/**
	 * Removes the top stage and drops it; the running stage is left and dropped at the next update.
	 */
	public Stage pop() {
		// The stack must not be empty, or ArrayList.remove throws IndexOutOfBoundsException.
		Stage stage = stages.remove(stages.size() - 1);
		// The flag is cleared so that a stage pushed again later is prepared anew.
		stage.prepared = false;
		if (stage == entered) {
			enteredPopped = true;
		} else {
			stage.drop();
		}
		return stage;
	}

	public void popAll() {
		while (!stages.isEmpty()) {
			pop();
		}
	}

	/**
	 * @return the top stage, or null if the stack is empty
	 */
	public Stage peek() {
		return stages.isEmpty() ? null : stages.get(stages.size() - 1);
	}

	public boolean isEmpty() {
		return stages.isEmpty();
	}

	/**
	 * Makes the top stage the running one, then updates it.
	 */
	public void update() {
		settle();
		if (entered != null) {
			entered.update();
		}
	}

	/**
	 * Leaves and enters the running stage again, e.g. to rebuild its GUI. Does nothing while the
	 * top has not been entered yet.
	 */
	public void refreshCurrentStage() {
		if (entered != null && entered == peek()) {
			leaveEntered();
			settle();
		}
	}

	/**
	 * The app goes to the background: the running stage is left and the leave-app hooks start.
	 */
	public void onPauseApp() {
		if (entered != null) {
			leaveEntered();
		}
		// A Thread can be started only once, so the hooks are cleared after they start.
		for (Thread hook : leaveAppHooks) {
			hook.start();
		}
		leaveAppHooks.clear();
	}

	/**
	 * The app is back: the top stage is entered again.
	 */
	public void onResumeApp() {
		settle();
	}

	/**
	 * Binds every stage again when the stack outlived the app; the top enters anew at the next
	 * update.
	 */
	public void rebind() {
		entered = null;
		// The loop runs over a copy, so a bind that pushes or pops cannot break the iteration.
		for (Stage stage : new ArrayList<>(stages)) {
			stage.bind(this);
		}
	}

	public void addLeaveAppHook(Thread hook) {
		leaveAppHooks.add(hook);
	}

	public void removeLeaveAppHook(Thread hook) {
		leaveAppHooks.remove(hook);
	}

	/**
	 * Leaves, prepares and enters until the top is the entered stage. Hooks may change the stack,
	 * so the top is looked up again after each one.
	 */
	private void settle() {
		// Each pass does one step and the top is looked up again, so a push made from prepare is
		// seen before anything is entered. A stage that is popped and pushed back within one
		// update still counts as popped. It is left, dropped and prepared anew. An empty stack
		// with nothing entered ends the loop at once.
		for (Stage top; (top = peek()) != entered || enteredPopped; ) {
			if (entered != null) {
				leaveEntered();
			} else if (!top.prepared) {
				top.prepared = true;
				top.prepare();
			} else {
				entered = top;
				top.enter();
			}
		}
	}

	private void leaveEntered() {
		Stage stage = entered;
		// entered is cleared before leave runs. A pop from within leave then drops the stage at
		// once instead of marking it again.
		entered = null;
		stage.leave();
		if (enteredPopped) {
			enteredPopped = false;
			stage.drop();
		}
	}
}
