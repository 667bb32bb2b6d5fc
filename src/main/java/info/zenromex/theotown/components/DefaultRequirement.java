/*
 * Splits every draft in Drafts.ALL into locked and unlocked lists by whether it has a requirement,
 * and sets the drafts' shared unlocked flags to match. Loading moves saved ids into the unlocked
 * list. Each nextDay, including the one prepare triggers, moves drafts whose requirement now holds
 * into that list. It queues them for notification unless sand mode alone fulfilled them. Rank
 * tracking raises the city's XP from its population and climbs through Drafts.RANKS.
 */
package info.zenromex.theotown.components;

import info.zenromex.theotown.draft.Draft;
import info.zenromex.theotown.draft.RankDraft;
import info.zenromex.theotown.draft.UpgradeDraft;
import info.zenromex.theotown.draft.requirement.DraftRequirement;
import info.zenromex.theotown.map.components.Requirement;
import info.zenromex.theotown.resources.Drafts;
import info.zenromex.theotown.resources.Settings;

import io.fenvatix.stapel2d.util.json.JsonReader;
import io.fenvatix.stapel2d.util.json.JsonWriter;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Queue;

public final class DefaultRequirement extends Requirement {
	/** List of all drafts that have a requirement and are not unlocked yet */
	private List<Draft> lockedDrafts;
	/** List of all drafts which have a requirement and are not locked */
	private List<Draft> unlockedDrafts;
	/** List of newly unlocked drafts. Written by nextDay. Can be flushed by flushUnlocked. */
	private Queue<Draft> lastUnlocked;
	/** flag if a new rank has been reached */
	private boolean hasNewRank;
	/** the new rank */
	private RankDraft newRank;

	public DefaultRequirement() {
		lockedDrafts = new ArrayList<Draft>();
		unlockedDrafts = new ArrayList<Draft>();
		lastUnlocked = new ArrayDeque<Draft>();

		// The unlocked flag lives on the shared Draft objects, so building this component resets
		// it for every draft.
		for (Draft draft : Drafts.ALL.values()) {
			if (draft.hasRequirement()) {
				lockedDrafts.add(draft);
				draft.setUnlocked(false);
			} else {
				draft.setUnlocked(true);
			}
		}
	}

	public DefaultRequirement(JsonReader src) throws IOException {
		this();

		while (src.hasNext()) {
			switch (src.nextName()) {
				case "unlocked drafts":
					src.beginArray();
					while (src.hasNext()) {
						final String draftId = src.nextString();
						// Unknown ids are skipped. Drafts without a requirement are skipped too,
						// since the no-argument constructor already unlocked them.
						if (Drafts.ALL.containsKey(draftId)) {
							final Draft draft = Drafts.ALL.get(draftId);
							if (draft.hasRequirement()) {
								draft.setUnlocked(true);
								lockedDrafts.remove(draft);
								unlockedDrafts.add(draft);
							}
						}
					}
					src.endArray();
					break;
				default:
					src.skipValue();
					break;
			}
		}
	}

	public void save(JsonWriter dest) throws IOException {
		dest.name("unlocked drafts");
		dest.beginArray();
		for(int i=0; i<unlockedDrafts.size(); i++) {
			Draft draft = unlockedDrafts.get(i);
			dest.value(draft.id);
		}
		dest.endArray();
	}

	@Override
	public void prepare() {
		super.prepare();
		nextDay();
	}
	
	/**
	 * A missing requirement counts as met. The caller is handed through to the requirement check.
	 */
	public boolean checkUpgrade(UpgradeDraft draft, Object caller) {
		DraftRequirement requirement = draft.getRequirement();
		if (requirement == null || requirement.isFulfilled(city, caller)) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public void nextDay() {
		super.nextDay();

		Settings.maxRank = Math.max(city.getRank().ordinal, Settings.maxRank);
		// Calling getNewRank here also raises the city's XP as a side effect, before any draft is
		// checked.
		hasNewRank = getNewRank() != city.getRank();

		for (Iterator<Draft> it = lockedDrafts.iterator(); it.hasNext();) {
			Draft draft = it.next();
			DraftRequirement requirement = draft.getRequirement();
			if (requirement.isFulfilled(city, null)) {
				it.remove();
				unlockedDrafts.add(draft);
				draft.setUnlocked(true);
				// Drafts unlocked only through sand mode are still unlocked, but no notification
				// is queued for them.
				if (!requirement.isFulfilledBecauseOfSandMode(city)) {
					lastUnlocked.add(draft);
				}
			}
		}

		// Re-check the requirements of all unlocked drafts
		for (Iterator<Draft> it = unlockedDrafts.iterator(); it.hasNext();) {
			Draft draft = it.next();
			DraftRequirement requirement = draft.getRequirement();
			// The flag can turn false again, but the draft stays in unlockedDrafts. It is still
			// saved and never returns to the locked list.
			draft.setUnlocked(requirement.isFulfilled(city, null));
		}
	}

	@Override
	public boolean hasNewUnlockedDraft() {
		return !lastUnlocked.isEmpty();
	}

	@Override
	public Draft getNewUnlockedDraft() {
		if (lastUnlocked.isEmpty())
			throw new IllegalStateException("No new unlocked draft!");
		// Drafts come out in the order nextDay queued them.
		return lastUnlocked.poll();
	}

	@Override
	public void flushUnlocked() {
		lastUnlocked.clear();
	}

	@Override
	public boolean hasNewRank() {
		// Reading clears the flag, so each detected rank change reports true only once.
		boolean hasNew = hasNewRank;
		hasNewRank = false;
		return hasNew;
	}

	@Override
	public RankDraft getNewRank() {
		if (city.getGameMode().hasInfinityMoney()) {
			// Sand mode
			return city.getRank();
		}
		// Calculate XP
		final int minXP = Math.max(city.getRank().xp, ((DefaultPeople) city.getComponent(9)).getPeople());
		city.setXp(Math.max(city.getXp(), minXP));
		final int xp = city.getXp();

		// Find rank
		if (newRank == null) {
			newRank = city.getRank();
		}
		// The search starts after the cached newRank, so the result only climbs. With rank XP
		// thresholds 0, 100 and 500, XP 250 and rank 0, it stops on the second rank.
		for (int i = newRank.ordinal + 1; i < Drafts.RANKS.size(); i++) {
			RankDraft rank = Drafts.RANKS.get(i);
			if (xp >= rank.xp) {
				newRank = rank;
			} else {
				break;
			}
		}
		return newRank;
	}

	public void setNewRank(RankDraft rank) {
		this.newRank = rank;
	}
}
