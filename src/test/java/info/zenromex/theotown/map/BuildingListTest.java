/*
 * Checks that BuildingList keeps its per-draft, per-type, base-type and RCI indexes in step with
 * adds and removes. Three buildings go in out of x order, so the sorted lists are tested and not
 * insertion order. Removing one farm and the park then shows that each index drops only the
 * removed entries.
 */
package info.zenromex.theotown.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import info.zenromex.theotown.draft.BuildingDraft;
import info.zenromex.theotown.draft.BuildingType;
import info.zenromex.theotown.map.objects.Building;

import org.junit.Test;

public class BuildingListTest {

	/**
	 * Only id, type and car count are set; the farm gets 3 cars and the park 0, and the test
	 * expects just the two farms in getRciCarBuildings.
	 */
	private static BuildingDraft draft(String id, BuildingType type, int rciCars) {
		BuildingDraft draft = new BuildingDraft();
		draft.id = id;
		draft.buildingType = type;
		draft.rciCars = rciCars;
		return draft;
	}

	@Test
	public void indexesFollowAddAndRemove() {
		BuildingDraft farm = draft("$test_farm", BuildingType.FARM, 3);
		BuildingDraft park = draft("$test_park", BuildingType.PARK, 0);
		BuildingList list = new BuildingList();
		// farmRight (x 9) is added before farmLeft (x 2), so finding farmLeft first proves the
		// lists sort by x.
		Building farmRight = new Building(farm, 9, 0, 0, 0, 0, true);
		Building farmLeft = new Building(farm, 2, 0, 0, 0, 0, true);
		Building parkB = new Building(park, 5, 5, 0, 0, 0, true);
		list.add(farmRight);
		list.add(parkB);
		list.add(farmLeft);

		// Per-draft and per-type lists are sorted by x, as BuildingSampler and the station search
		// expect; farms count as industrial base type, RCI and car spawning.
		assertEquals(2, list.getBuildingsOfDraft(farm).size());
		assertSame(farmLeft, list.getBuildingsOfDraft(farm).get(0));
		assertSame(farmLeft, list.getBuildingsOfType(BuildingType.FARM).get(0));
		assertEquals(2, list.getBuildingsOfBaseType(BuildingType.INDUSTRIAL).size());
		assertEquals(2, list.getRciBuildings().size());
		assertEquals(2, list.getRciCarBuildings().size());
		assertEquals(1, list.getBuildingsOfType(BuildingType.PARK).size());

		// After these removals only farmRight is left; the park list must come back empty rather
		// than fail.
		list.remove(farmLeft);
		list.remove(parkB);
		assertEquals(1, list.size());
		assertEquals(1, list.getBuildingsOfDraft(farm).size());
		assertSame(farmRight, list.getBuildingsOfType(BuildingType.FARM).get(0));
		assertEquals(1, list.getBuildingsOfBaseType(BuildingType.INDUSTRIAL).size());
		assertEquals(1, list.getRciCarBuildings().size());
		assertTrue(list.getBuildingsOfType(BuildingType.PARK).isEmpty());
	}
}
