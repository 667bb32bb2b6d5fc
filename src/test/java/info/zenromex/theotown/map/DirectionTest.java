package info.zenromex.theotown.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DirectionTest {

	@Test
	public void rotatesAndStepsLikeTheMapAndTheRoadTools() {
		// 1, 2, 4 and 8 are the four single directions as bits.
		for (int dir = 1; dir <= 8; dir *= 2) {
			for (int r = 0; r < 4; r++) {
				// A map step turned r times by City.originalToRotated ((dx, dy) -> (dy, -dx)) is
				// the step of rotateCW(dir, r); the drawing code picks frames this way.
				int dx = Direction.differenceX(dir), dy = Direction.differenceY(dir);
				for (int i = 0; i < r; i++) {
					int t = dx;
					dx = dy;
					dy = -t;
				}
				assertEquals(Direction.fromDifferential(dx, dy), Direction.rotateCW(dir, r));
			}
			assertEquals(dir, Direction.fromIndex(Direction.toIndex(dir)));
			assertEquals(dir, Direction.turnCCW(Direction.turnCW(dir)));
		}
		// 0 to 15 covers every combination of the four direction bits.
		for (int dirs = 0; dirs < 16; dirs++)
			for (int r = 0; r < 4; r++)
				assertEquals(dirs, Direction.rotateCCW(Direction.rotateCW(dirs, r), r));

		// RoadDraftLoader derives road frame 2 (+y) from frame 1 (+x) by one counter-clockwise turn.
		assertEquals(2, Direction.rotateCCW(1, 1));
		// 3 is 1 | 2; its opposite is 4 | 8 = 12.
		assertEquals(12, Direction.opposite(3));
		// Direction 4 lies on the axis 1 | 4 = 5.
		assertEquals(5, Direction.axis(4));
		assertTrue(Direction.isBend(3));
		assertFalse(Direction.isBend(10));

		// A drag follows its dominant axis; RoadBuilder steps along it.
		assertEquals(4, Direction.fromDifferential(-6, 2));
		assertEquals(8, Direction.fromDifferential(1, -3));
		assertEquals(-1, Direction.differenceY(Direction.fromDifferential(1, -3)));
	}
}
