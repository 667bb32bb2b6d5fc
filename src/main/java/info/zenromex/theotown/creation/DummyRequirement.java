/*
 * A requirement checker that never reports anything new: both has-checks return false, both
 * getters return null, and flushUnlocked does nothing.
 */
package info.zenromex.theotown.creation;

import info.zenromex.theotown.draft.Draft;
import info.zenromex.theotown.draft.RankDraft;
import info.zenromex.theotown.map.components.Requirement;

/**
 * 
 * Dummy requirement checker implementation.
 * 
 *
 */
public final class DummyRequirement extends Requirement {

	@Override
	public boolean hasNewUnlockedDraft() {
		return false;
	}

	@Override
	public Draft getNewUnlockedDraft() {
		return null;
	}

	@Override
	public void flushUnlocked() {}

	@Override
	public boolean hasNewRank() {
		return false;
	}

	@Override
	public RankDraft getNewRank() {
		return null;
	}

}
