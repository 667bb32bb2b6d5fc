/*
 * Presents three per-level draft lists as one list, with level 1 first, then level 2, then level
 * 3. add routes each draft by its level field, so the level must be 1 to 3 or drafts.get throws.
 * Index methods walk the levels, subtracting each size until the index falls inside one of them.
 */
package info.zenromex.theotown.util;

import info.zenromex.theotown.draft.BuildingDraft;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

public class BuildingDraftList extends AbstractList<BuildingDraft>  {
	
	private List<List<BuildingDraft>> drafts;
	
	public BuildingDraftList() {
		drafts = new ArrayList<List<BuildingDraft>>(3);
		drafts.add(new ArrayList<BuildingDraft>());
		drafts.add(new ArrayList<BuildingDraft>());
		drafts.add(new ArrayList<BuildingDraft>());
	}
	
	/**
	 * The position is ignored, and the draft is appended to its level's list, since list order
	 * follows level.
	 */
	@Override
	public void add(int location, BuildingDraft object) {
		add(object);
	}

	@Override
	public boolean add(BuildingDraft object) {
		drafts.get(object.level - 1).add(object);
		return true;
	}

	@Override
	public void clear() {
		drafts.get(0).clear();
		drafts.get(1).clear();
		drafts.get(2).clear();
	}

	@Override
	public boolean contains(Object object) {
		return drafts.get(0).contains(object) || drafts.get(1).contains(object) || drafts.get(2).contains(object);
	}

	@Override
	public BuildingDraft get(int location) {
		// With level sizes 2, 0 and 4, location 3 becomes 1 after level 0, stays 1 after the empty
		// level 1, and then selects index 1 of level 2.
		int level = 0;
		while(level < 3 && location >= drafts.get(level).size()) {
			location -= drafts.get(level).size();
			level++;
		}
		return drafts.get(level).get(location);
	}
	
	/**
	 * Takes a zero-based index, unlike the one-based draft level: index 0 holds level 1.
	 */
	public List<BuildingDraft> getForLevel(int level) {
		return drafts.get(level);
	}

	@Override
	public boolean isEmpty() {
		return drafts.get(0).isEmpty() && drafts.get(1).isEmpty() && drafts.get(2).isEmpty();
	}

	@Override
	public BuildingDraft remove(int location) {
		int level = 0;
		while(level < 3 && location >= drafts.get(level).size()) {
			location -= drafts.get(level).size();
			level++;
		}
		return drafts.get(level).remove(location);
	}

	@Override
	public boolean remove(Object object) {
		// Removes the object from at most one level, the first whose list contains it.
		return drafts.get(0).remove(object) || drafts.get(1).remove(object) || drafts.get(2).remove(object);
	}

	@Override
	public BuildingDraft set(int location, BuildingDraft object) {
		int level = 0;
		while(level < 3 && location >= drafts.get(level).size()) {
			location -= drafts.get(level).size();
			level++;
		}
		return drafts.get(level).set(location, object);
	}

	@Override
	public int size() {
		return drafts.get(0).size() + drafts.get(1).size() + drafts.get(2).size();
	}

}
