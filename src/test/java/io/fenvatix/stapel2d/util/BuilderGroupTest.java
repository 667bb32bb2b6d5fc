package io.fenvatix.stapel2d.util;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/**
 * A builder group as the game stage runs its interface builders.
 */
public class BuilderGroupTest {

	/**
	 * Each builder finishes once, after every builder of the group built, and not again when it
	 * is collected.
	 */
	@Test
	public void finishesEachBuilderOnceAfterAllBuilt() throws Exception {
		List<String> steps = Collections.synchronizedList(new ArrayList<String>());
		BuilderGroup<List<String>> group = new BuilderGroup<List<String>>(steps);
		for (int i = 0; i < 2; i++) {
			final int id = i;
			group.addBuilder(new Builder<List<String>>(steps) {
				@Override
				public void build() {
					getBuilderContext().add("build" + id);
				}

				@Override
				public void finish() {
					getBuilderContext().add("finish" + id);
				}
			});
		}
		group.build();
		group = null;
		for (int i = 0; i < 5; i++) {
			System.gc();
			System.runFinalization();
			Thread.sleep(20);
		}
		assertEquals(Arrays.asList("build0", "build1", "finish0", "finish1"), steps);
	}
}
