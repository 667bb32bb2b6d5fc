/*
 * City component with type code 11. It exposes newly unlocked drafts and a new rank as paired has
 * and get queries, and offers flushUnlocked.
 */
package info.zenromex.theotown.map.components;

import info.zenromex.theotown.draft.Draft;
import info.zenromex.theotown.draft.RankDraft;

public abstract class Requirement extends CityComponent{
	
	@Override
	public int getType(){
		return 11;
	}
	
	public abstract boolean hasNewUnlockedDraft();
	
	public abstract Draft getNewUnlockedDraft();
	
	public abstract void flushUnlocked();

	public abstract boolean hasNewRank();

	public abstract RankDraft getNewRank();
}
