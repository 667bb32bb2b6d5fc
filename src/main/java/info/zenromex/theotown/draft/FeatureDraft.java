/*
 * Describes a purchasable feature with its store pricing, rewards, time window and unlock links to
 * other features. Whether it can be bought depends on buyable and on an optional deadline in unix
 * seconds, extended by a grace period in minutes. getUnlockedReason decides unlock status and
 * returns the feature that grants access. It checks purchase first and then the unlockedBy chain,
 * and in debug builds config lists can force a lock or an unlock.
 */
package info.zenromex.theotown.draft;

import info.zenromex.theotown.GameHandler;
import info.zenromex.theotown.crossplatform.TheoTown;
import info.zenromex.theotown.resources.InternetTime;
import info.zenromex.theotown.resources.Resources;

import io.fenvatix.stapel2d.util.json.JSONArray;
import io.fenvatix.stapel2d.util.json.JSONObject;

public class FeatureDraft extends ViewportDraft {
	public String formattedPrice = "?";
	public int microPrice;
	public String currencyCode;
	public String token;
	public String transactionIdentifier;
	public String sku;
	public String event;
	public boolean buyable;
	public boolean cityBound;
	public boolean consumable;
	public FeatureDraft[] unlockedBy;
	public String[] unlocksIds;
	public FeatureDraft[] unlocks;
	public int ingameMoney;
	public int diamonds;
	public int priceDiamonds;
	/**
	 * Declares its own isFinal, which hides Draft.isFinal, so code reading through a Draft
	 * reference sees the inherited field.
	 */
	public boolean isFinal;
	public int time;
	public int shortBuildTimeMin;
	public int doubledIncomeTimeMin;
	public long minUnixTime;
	public long maxUnixTime;
	public long lockDelayMinutes;
	public int freeTunnels;
	
	/**
	 * After the deadline, a feature stays purchasable for lockDelayMinutes longer. For example,
	 * 300 seconds past maxUnixTime with a 10-minute delay gives -300 + 600 = 300, which passes.
	 */
	public boolean availableForPurchase() {
		return buyable && (!isTimeConstraint() || getRemainingUnlockedSeconds() + 60l * lockDelayMinutes >= 0l);
	}

	public boolean isTimeConstraint() {
		return maxUnixTime != 0l;
	}
	
	/**
	 * Divides the current time by 1000 so it can be compared in seconds. The result is 0 when
	 * there is no deadline.
	 */
	public long getRemainingUnlockedSeconds() {
		if (maxUnixTime != 0l) {
			return maxUnixTime - InternetTime.getInstance().getTime() / 1000l;
		}
		else {
			return 0l;
		}
	}
	
	public boolean isPurchased() {
		return token != null || GameHandler.getInstance().isFeatureBought(this) || TheoTown.PREMIUM;
	}
	
	/**
	 * Overrides the requirement-based check in Draft: a feature is unlocked when getUnlockedReason
	 * finds a source.
	 */
	public boolean isUnlocked() {
		return getUnlockedReason() != null;
	}
	
	public FeatureDraft getUnlockedReason() {
		// Consumables never count as unlocked.
		if (consumable) {
			return null;
		}
		// In debug builds, an id in the test locked drafts list is forced locked before purchases
		// are checked.
		if (TheoTown.DEBUG) {
			JSONObject cfg = Resources.getSpecificConfig("special offer");
			JSONArray lockedDrafts = cfg.optJSONArray("test locked drafts");
			if (lockedDrafts != null) {
				for (int i = 0; i < lockedDrafts.length(); i++) {
					String id = lockedDrafts.optString(i);
					if (this.id.equals(id)) {
						return null;
					}
				}
			}
		}
		if (isPurchased()) {
			return this;
		}
		// Returns the first feature in unlockedBy that is itself unlocked, which follows each
		// feature's own chain in turn.
		if (unlockedBy != null) {
			for (int i = 0; i < unlockedBy.length; i++) {
				if (unlockedBy[i].isUnlocked()) {
					return unlockedBy[i];
				}
			}
		}
		// The test unlocked drafts list applies only when nothing above has unlocked the feature.
		if (TheoTown.DEBUG) {
			JSONObject cfg = Resources.getSpecificConfig("special offer");
			JSONArray unlockedDrafts = cfg.optJSONArray("test unlocked drafts");
			if (unlockedDrafts != null) {
				for (int i = 0; i < unlockedDrafts.length(); i++) {
					String id = unlockedDrafts.optString(i);
					if (this.id.equals(id)) {
						return this;
					}
				}
			}
		}
		return null;
	}

}
