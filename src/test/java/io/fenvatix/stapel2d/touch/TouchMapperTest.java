package io.fenvatix.stapel2d.touch;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class TouchMapperTest {

	/**
	 * A press and release that arrive within one frame reach the gadgets as a press in that frame
	 * and a release in the next, not both at once.
	 */
	@Test
	public void quickClickSpansTwoFrames() {
		TouchMapper mapper = new TouchMapper();
		// Both events arrive before any update, as in a single frame.
		mapper.processor.touchDown(10, 20, 0, 0);
		mapper.processor.touchUp(10, 20, 0, 0);

		mapper.update();
		TouchPoint added = mapper.getTouchUpdate().getAddedTouchPoint();
		assertNotNull(added);
		assertNull(mapper.getTouchUpdate().getRemovedTouchPoint());

		mapper.update();
		assertNull(mapper.getTouchUpdate().getAddedTouchPoint());
		// The release refers to the same touch point that was added.
		assertSame(added, mapper.getTouchUpdate().getRemovedTouchPoint());
	}
}
