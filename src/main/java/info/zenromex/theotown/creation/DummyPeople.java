/*
 * A people component that reports zero people and zero needed space for every level.
 */
package info.zenromex.theotown.creation;

import info.zenromex.theotown.map.components.People;

/**
 * 
 * Dummy people implementation.
 * 
 *
 */
public final class DummyPeople extends People {

	@Override
	public int getPeople(int level) {
		return 0;
	}

	@Override
	public float getPeopleNeededSpace(int level) {
		return 0;
	}

}
