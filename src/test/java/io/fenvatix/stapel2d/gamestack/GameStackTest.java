package io.fenvatix.stapel2d.gamestack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class GameStackTest {

	private final List<String> log = new ArrayList<>();

	private final GameStack stack = new GameStack();

	/** Records its hooks and pops itself from within the hook named popIn. */
	private class Rec extends Stage {
		private final String name, popIn;

		Rec(String name, String popIn) {
			this.name = name;
			this.popIn = popIn;
		}

		private void hook(String hook) {
			log.add(name + "." + hook);
			if (hook.equals(popIn)) {
				// The pop happens inside a hook, so the stack's handling of a pop during its own
				// calls is exercised.
				getGameStack().pop();
			}
		}

		@Override
		protected void bind(GameStack stack) {
			// super.bind first so getGameStack works if this hook pops.
			super.bind(stack);
			hook("bind");
		}

		@Override
		public void prepare() {
			hook("prepare");
		}

		@Override
		public void enter() {
			hook("enter");
		}

		@Override
		public void update() {
			hook("update");
		}

		@Override
		public void leave() {
			hook("leave");
		}

		@Override
		public void drop() {
			hook("drop");
		}
	}

	private void assertLog(String... expected) {
		// The log is cleared so the next check sees only the hooks that follow.
		assertEquals(Arrays.asList(expected), log);
		log.clear();
	}

	/**
	 * A stage that pops itself in its update is left only at the next update, so the rest of the
	 * update that popped it still finds it whole.
	 */
	@Test
	public void topRunsLazilyAndSelfPoppedStageIsLeftAtNextUpdate() {
		stack.push(new Rec("A", null));
		stack.push(new Rec("B", "update"));
		// A push only binds; prepare and enter wait for the next update.
		assertLog("A.bind", "B.bind");

		stack.update();
		assertLog("B.prepare", "B.enter", "B.update");

		stack.update();
		// A was never prepared, so it is prepared as well as entered.
		assertLog("B.leave", "B.drop", "A.prepare", "A.enter", "A.update");
	}

	@Test
	public void pushLeavesRunningStageAtNextUpdateAndPopReentersIt() {
		stack.push(new Rec("A", null));
		stack.update();
		log.clear();

		stack.push(new Rec("B", "prepare"));
		Rec c = new Rec("C", null);
		stack.push(c);
		assertLog("B.bind", "C.bind");

		stack.update();
		// Only the top stage runs, so B stays unprepared beneath C.
		assertLog("A.leave", "C.prepare", "C.enter", "C.update");

		assertSame(c, stack.pop());
		// A pop runs no hooks at once; they wait for the next update.
		assertLog();

		// B pops itself in prepare, so it is never entered; A is entered again without preparing.
		stack.update();
		assertLog("C.leave", "C.drop", "B.prepare", "B.drop", "A.enter", "A.update");
	}
}
