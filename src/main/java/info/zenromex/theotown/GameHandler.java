/*
 * Singleton that keeps the player's persistent economy: diamond balances, fast-forward and
 * double-income days, timed boosts, daily and ad rewards, free tunnels, the last city and
 * purchased feature events. init must run first. It opens the SSP store, keeps the context that
 * resolveString needs, resolves the two diamond event ids that also serve as storage keys, loads
 * the saved values and registers games-service and backend sync. Diamonds are counted three ways
 * (games-service-confirmed, pending, backend), and a balance takes the larger of the local sum and
 * the backend value. Most mutators write the whole state back through saveData at once.
 */
package info.zenromex.theotown;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.utils.Base64Coder;

import info.zenromex.theotown.backend.Backend;
import info.zenromex.theotown.backend.EventsService;
import info.zenromex.theotown.backend.PurchasesService;
import info.zenromex.theotown.components.DefaultBudget;
import info.zenromex.theotown.components.DefaultDate;
import info.zenromex.theotown.crossplatform.GamesService;
import info.zenromex.theotown.crossplatform.TheoTown;
import info.zenromex.theotown.draft.FeatureDraft;
import info.zenromex.theotown.map.City;
import info.zenromex.theotown.map.components.People;
import info.zenromex.theotown.resources.BuildingPeopleCounter;
import info.zenromex.theotown.resources.Drafts;
import info.zenromex.theotown.resources.Features;
import info.zenromex.theotown.resources.InternetTime;
import info.zenromex.theotown.resources.Resources;
import info.zenromex.theotown.resources.Settings;
import info.zenromex.theotown.ui.SuccessOverlay;
import info.zenromex.theotown.util.SSP;
import info.zenromex.theotown.util.StringFormatter;

import io.fenvatix.stapel2d.gamestack.Stapel2DGameContext;
import io.fenvatix.stapel2d.util.IntList;
import io.fenvatix.stapel2d.util.Setter;
import io.fenvatix.stapel2d.util.Tuple;
import io.fenvatix.stapel2d.util.json.JSONArray;
import io.fenvatix.stapel2d.util.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Set;

public class GameHandler {
	private static GameHandler instance;
	/**
	 * Name of the SSP store; the static getters below open it directly, so they work before init.
	 */
	private static final String DATA_BUFFER = "info.zenromex.theotown.theotown.game";

	/** Consume fast forward every frame */
	private static final boolean IDLE_FF_CONSUMPTION = false;

	/** How much idle time will be consumed */
	private static final int IDLE_FF_CONSUMPTION_FACTOR = 20;

	/* Events */
	private static String EVENT_EARNED_DIAMONDS;
	/**
	 * Both ids are filled by init from translated strings; they are event ids for the games
	 * service and backend and also SSP keys, so loadData and saveData need them resolved first.
	 */
	private static String EVENT_SPEND_DIAMONDS;

	private SSP ssp;

	/**
	 * Only counts increments the games service accepted; rejected ones go to
	 * notGSSyncedEarnedDiamonds until the status listener flushes them.
	 */
	private int earnedDiamonds;
	private int notGSSyncedEarnedDiamonds;

	private int spendDiamonds;
	private int notGSSyncedSpendDiamonds;

	/**
	 * Last value fetched from the backend, also raised locally on each earn; getEarnedDiamonds
	 * takes the larger of this and the local sum.
	 */
	private int onlineEarnedDiamonds;
	private int onlineSpendDiamonds;

	/**
	 * Persisted under "google game services" and overwritten by each status callback.
	 */
	public static boolean useServices;

	/** In-game days */
	private int fastForwardDays;

	/** Time of last reward */
	private long lastReward;

	/**
	 * Settings.playTimeSeconds at the last daily reward; isTimeForReward refuses another within
	 * 120 s of play time.
	 */
	private long lastRewardPlayTimeSeconds;

	/**
	 * Streak day of the daily reward; isTimeForReward resets it after more than 72 h without a
	 * reward.
	 */
	private int rewardCount;

	private long lastAdReward;

	private int adRewardCount;

	private int doubleIncomeDays;

	private String lastCityPath, lastCityName;

	/** Feature-Draft-ID (Event) */
	private Set<String> unlockedFeatureEvents = new HashSet<String>();

	private long lastSaveTime;

	/**
	 * Package-private so FastForwardDecayThread can read it; it is not persisted, so it is 0 until
	 * setFastForwardDays runs in this session.
	 */
	long lastFastForwardSet = 0;

	/** Event ID */
	private Set<String> redeemedEvents = new HashSet<String>();

	/**
	 * Each boost is active while start + duration lies after the InternetTime clock, in
	 * milliseconds.
	 */
	private long shortBuildTimeStartTime, shortBuildTimeDuration;
	private long halfTunnelPriceStartTime, halfTunnelPriceDuration;
	private long doubledIncomeStartTime, doubledIncomeDuration;

	/**
	 * Kept at zero or above by addFreeTunnels and consumeFreeTunnels.
	 */
	private int freeTunnels;

	private Stapel2DGameContext context;

	private GameHandler() {
		/* Nothing to do */
	}

	/**
	 * The SSP store and context must be set before the event ids are resolved, and the ids before
	 * loadData, which uses them as keys.
	 */
	public void init(Stapel2DGameContext context) {
		ssp = new SSP(DATA_BUFFER);

		this.context = context;

		EVENT_EARNED_DIAMONDS = resolveString(457);
		EVENT_SPEND_DIAMONDS = resolveString(1586);

		loadData();

		// Uses the useServices value that loadData just read.
		TheoTown.gamesService.setup(useServices);
		/* Add a status listener stopping and enabling services */
		TheoTown.gamesService.registerStatusListener(new GamesService.StatusListener() {
			@Override
			public void handle(boolean status) {
				// A status change stores the new flag; when signed in, each pending counter is
				// cleared only if its increment call reports success, so failures stay pending for
				// the next callback.
				useServices = status;

				// Locks the handler so this callback does not interleave with the synchronized
				// mutators that change the same counters.
				synchronized (GameHandler.this) {
					if (TheoTown.gamesService.isSignedIn()) {
						/* Sync diamonds to the Google Play Game Services */
						if (notGSSyncedEarnedDiamonds > 0)
							if (TheoTown.gamesService.incrementEvent(EVENT_EARNED_DIAMONDS, notGSSyncedEarnedDiamonds))
								notGSSyncedEarnedDiamonds = 0;

						if (notGSSyncedSpendDiamonds > 0)
							if (TheoTown.gamesService.incrementEvent(EVENT_SPEND_DIAMONDS, notGSSyncedSpendDiamonds))
								notGSSyncedSpendDiamonds = 0;
					}

					saveData();
				}
			}

			@Override
			public void handleEvents(JSONArray events) {
				synchronized (GameHandler.this) {
					/* Update events from GS */
					for (int i = 0; i < events.length(); i++) {
						JSONObject entry = events.optJSONObject(i);
						String id = entry.optString("id");
						long value = entry.optLong("value");

						// Remote counts are merged with Math.max, so they can raise but never
						// lower the local totals. Any other id with a positive value is taken as
						// an unlocked feature event.
						if (id.equals(EVENT_EARNED_DIAMONDS))
							earnedDiamonds = Math.max((int) value, earnedDiamonds);
						else if (id.equals(EVENT_SPEND_DIAMONDS))
							spendDiamonds = Math.max((int) value, spendDiamonds);
						else /* Assume that if the value is bigger than zero, the feature is unlocked */
						if (value > 0)
							unlockedFeatureEvents.add(id);
					}

					saveData();
				}
			}
		});

		setUpFFConsumption();

		setUpBackendEvents();

		setUpBackendPurchases();

		logDiamonds();
	}

	private void setUpFFConsumption() {

	}

	/**
	 * Each scheduled fetch ignores negative results and records the backend count. If the backend
	 * is behind the local sum, it pushes the local value. Example: earned 50 + pending 5 = 55
	 * against an online 40 sends maxEvent(id, 55).
	 */
	private void setUpBackendEvents() {
		/* Set up backend synchronization */
		EventsService events = new EventsService();
		Backend.getInstance().addScheduledTask(events.getEvent(EVENT_EARNED_DIAMONDS, 0, -1, new Setter<Tuple<Integer, Long>>() {
			@Override
			public void set(Tuple<Integer, Long> value) {
				int v = value.getFirst();
				if (v < 0)
					return;

				onlineEarnedDiamonds = v;

				saveData();

				int localCount = earnedDiamonds + notGSSyncedEarnedDiamonds;
				if (onlineEarnedDiamonds < localCount)
					Backend.getInstance().addTask(events.maxEvent(EVENT_EARNED_DIAMONDS, localCount, null));
			}
		}), 60);

		Backend.getInstance().addScheduledTask(events.getEvent(EVENT_SPEND_DIAMONDS, 0, -1, new Setter<Tuple<Integer, Long>>() {
			@Override
			public void set(Tuple<Integer, Long> value) {
				int v = value.getFirst();
				if (v < 0)
					return;

				onlineSpendDiamonds = v;

				saveData();

				int localCount = spendDiamonds + notGSSyncedSpendDiamonds;
				if (onlineSpendDiamonds < localCount)
					Backend.getInstance().addTask(events.maxEvent(EVENT_SPEND_DIAMONDS, localCount, null));
			}
		}), 60);
	}

	/**
	 * Reconciles purchases both ways: each local event missing remotely is uploaded with
	 * maxPurchase, then the remote ids are merged into the local set.
	 */
	private void setUpBackendPurchases() {
		final PurchasesService purchases = new PurchasesService();
		Backend.getInstance().addScheduledTask(purchases.getPurchases(new Setter<List<Tuple<String, Integer>>>() {
			@Override
			public void set(List<Tuple<String, Integer>> purchasesResp) {
				/* Purchases loaded */
				if (purchasesResp != null) {
					/* Collect purchases */
					Set<String> remoteUnlockedFeatureEvents = new HashSet<String>();
					for (int i = 0; i < purchasesResp.size(); i++) {
						String purchase = purchasesResp.get(i).getFirst();
						remoteUnlockedFeatureEvents.add(purchase);
					}
					synchronized (GameHandler.this) {
						/* List purchases that have to be added */
						for (String event : unlockedFeatureEvents)
							if (!remoteUnlockedFeatureEvents.contains(event))
								Backend.getInstance().addTask(purchases.maxPurchase(event, 1, null));

						// Saves only when the merge added ids, by comparing the set size before
						// and after.
						int size = unlockedFeatureEvents.size();
						unlockedFeatureEvents.addAll(remoteUnlockedFeatureEvents);
						if (size < unlockedFeatureEvents.size())
							saveData();
					}
				}
			}
		}), 60);
	}

	/**
	 * Reads straight from storage without init; defaults to "your city", while loadData defaults
	 * the same key to "".
	 */
	public static String getLastCityNameWithoutActivity() {
		SSP.Reader reader = new SSP(DATA_BUFFER).load();
		return reader.getString("last city name", "your city");
	}

	public static String getLastCityPathWithoutActivity() {
		SSP.Reader reader = new SSP(DATA_BUFFER).load();
		return reader.getString("last city", null);
	}

	// =================HELPER=================

	public synchronized void loadData() {
		// Sets are merged into the current contents rather than replaced, and each getStringSet
		// gets the current set as its default.
		SSP.Reader reader = ssp.load();
		earnedDiamonds = reader.getInt(EVENT_EARNED_DIAMONDS, 0);
		spendDiamonds = reader.getInt(EVENT_SPEND_DIAMONDS, 0);
		notGSSyncedEarnedDiamonds = reader.getInt("not synced earned diamonds", 0);
		notGSSyncedSpendDiamonds = reader.getInt("not synced spend diamonds", 0);
		fastForwardDays = reader.getInt("fast forward days", 0);
		useServices = reader.getBoolean("google game services", true);
		lastReward = reader.getLong("last reward", 0);
		rewardCount = reader.getInt("reward count", 0);
		doubleIncomeDays = reader.getInt("double income days", 0);
		lastCityPath = reader.getString("last city", "");
		lastCityName = reader.getString("last city name", "");
		unlockedFeatureEvents.addAll(reader.getStringSet("feature events", unlockedFeatureEvents));
		onlineEarnedDiamonds = reader.getInt("online earned diamonds", 0);
		onlineSpendDiamonds = reader.getInt("online spend diamonds", 0);
		lastSaveTime = reader.getLong("last save time", 0);
		redeemedEvents.addAll(reader.getStringSet("redeemed events", redeemedEvents));

		long time = InternetTime.getInstance().getTime();
		// Logs whole hours since the last reward; for example 90,000,000 ms gives "25h".
		TheoTown.analytics.logEvent("Reward", "Last reward", "" + (time - lastReward) / 1000L / 60L / 60L + "h");

		shortBuildTimeStartTime = reader.getLong("short build time start time", 0L);
		shortBuildTimeDuration = reader.getLong("short build time duration", 0L);
		// A stored remaining time moves the start so that start + duration − now equals it. With
		// rem 60,000 and duration 300,000, the start becomes now − 240,000.
		long rem = reader.getLong("short build time remaining", 0L);
		if (rem != 0)
			shortBuildTimeStartTime = time + rem - shortBuildTimeDuration;

		halfTunnelPriceStartTime = reader.getLong("half tunnel price start time", 0L);
		halfTunnelPriceDuration = reader.getLong("half tunnel price duration", 0L);
		rem = reader.getLong("short build time remaining", 0L);
		if (rem != 0)
			halfTunnelPriceStartTime = time + rem - halfTunnelPriceDuration;

		doubledIncomeStartTime = reader.getLong("doubled income start time", 0L);
		doubledIncomeDuration = reader.getLong("doubled income duration", 0L);
		rem = reader.getLong("short build time remaining", 0L);
		if (rem != 0)
			doubledIncomeStartTime = time + rem - doubledIncomeDuration;

		lastAdReward = reader.getLong("last ad reward", 0L);
		adRewardCount = reader.getInt("ad reward count", 0);

		lastRewardPlayTimeSeconds = reader.getLong("last reward play time seconds", 0);

		freeTunnels = reader.getInt("free tunnels", 0);
	}

	/**
	 * Writes every field in one edit and commits with apply; lastSaveTime is stamped with the
	 * current InternetTime value as part of the write.
	 */
	public synchronized void saveData() {
		SSP.Writer writer = ssp.edit();
		writer.putInt(EVENT_EARNED_DIAMONDS, earnedDiamonds);
		writer.putInt(EVENT_SPEND_DIAMONDS, spendDiamonds);
		writer.putInt("not synced earned diamonds", notGSSyncedEarnedDiamonds);
		writer.putInt("not synced spend diamonds", notGSSyncedSpendDiamonds);
		writer.putInt("fast forward days", fastForwardDays);
		writer.putBoolean("google game services", useServices);
		writer.putLong("last reward", lastReward);
		writer.putInt("reward count", rewardCount);
		writer.putInt("double income days", doubleIncomeDays);
		writer.putString("last city", lastCityPath);
		writer.putString("last city name", lastCityName);
		writer.putStringSet("feature events", unlockedFeatureEvents);
		writer.putInt("online earned diamonds", onlineEarnedDiamonds);
		writer.putInt("online spend diamonds", onlineSpendDiamonds);
		writer.putLong("last save time", lastSaveTime = InternetTime.getInstance().getTime());
		writer.putStringSet("redeemed events", redeemedEvents);

		writer.putLong("short build time start time", shortBuildTimeStartTime);
		writer.putLong("short build time duration", shortBuildTimeDuration);

		writer.putLong("half tunnel price start time", halfTunnelPriceStartTime);
		writer.putLong("half tunnel price duration", halfTunnelPriceDuration);

		writer.putLong("doubled income start time", doubledIncomeStartTime);
		writer.putLong("doubled income duration", doubledIncomeDuration);

		writer.putLong("last ad reward", lastAdReward);
		writer.putInt("ad reward count", adRewardCount);

		writer.putLong("last reward play time seconds", lastRewardPlayTimeSeconds);

		writer.putInt("free tunnels", freeTunnels);

		writer.apply();
	}

	/**
	 * Returns 2 while the half-tunnel-price boost runs or when i is 64 or more, otherwise 1.
	 */
	public int getTunnelPriceFactor(int i) {
		return getRemainingHalfTunnelPriceMS() > 0 || i >= 64 ? 2 : 1;
	}

	/**
	 * Turns negative once the boost has expired; callers test for > 0.
	 */
	public long getRemainingHalfTunnelPriceMS() {
		long time = InternetTime.getInstance().getTime();
		return halfTunnelPriceStartTime + halfTunnelPriceDuration - time;
	}

	/**
	 * An active boost is extended; an expired one restarts at now. Example: 5 min left plus 10 min
	 * gives 15 min, while after expiry it gives exactly 10 min. addDoubledIncomeMS and
	 * addShortBuildTime follow the same rule.
	 */
	public synchronized void addHalfTunnelPrice(long time) {
		long nowTime = InternetTime.getInstance().getTime();
		if (halfTunnelPriceStartTime + halfTunnelPriceDuration > nowTime)
			halfTunnelPriceDuration += time;
		else {
			halfTunnelPriceStartTime = nowTime;
			halfTunnelPriceDuration = time;
		}
		saveData();
	}

	public long getRemainingDoubledIncomeMS() {
		long time = InternetTime.getInstance().getTime();
		return doubledIncomeStartTime + doubledIncomeDuration - time;
	}

	public synchronized void addDoubledIncomeMS(long time) {
		long nowTime = InternetTime.getInstance().getTime();
		if (doubledIncomeStartTime + doubledIncomeDuration > nowTime)
			doubledIncomeDuration += time;
		else {
			doubledIncomeStartTime = nowTime;
			doubledIncomeDuration = time;
		}
		saveData();
	}

	public boolean tunnelsAreFree() {
		return Features.getInstance().FEATURE_FREETUNNELS00.get().isUnlocked();
	}

	/**
	 * Factor 8 while the short-build-time boost runs, else 1.
	 */
	public int getShortBuildTimeFactor() {
		return getRemainingShortBuildTimeMS() > 0 ? 8 : 1;
	}

	public long getRemainingShortBuildTimeMS() {
		long time = InternetTime.getInstance().getTime();
		return shortBuildTimeStartTime + shortBuildTimeDuration - time;
	}

	public synchronized void addShortBuildTime(long time) {
		long nowTime = InternetTime.getInstance().getTime();
		if (shortBuildTimeStartTime + shortBuildTimeDuration > nowTime)
			shortBuildTimeDuration += time;
		else {
			shortBuildTimeStartTime = nowTime;
			shortBuildTimeDuration = time;
		}
		saveData();
	}

	// =================PUBLIC=================

	public void submitCity(City city) {
		// Leaderboard ids come from translated strings, and city components are fetched by the
		// indices 9, 0 and 1. Every mode also submits the year below.
		switch (city.getGameMode()) {
		case EASY:
		case MIDDLE:
		case HARD:
			TheoTown.gamesService.submitScore(resolveString(313), ((People) city.getComponent(9)).getPeople());
			TheoTown.gamesService.submitScore(resolveString(1722), ((DefaultBudget) city.getComponent(0)).getEstate());
			break;

		case SANDBOX:
		case NOLOGIC:
		case FREE:
			TheoTown.gamesService.submitScore(resolveString(661), ((People) city.getComponent(9)).getPeople());
			break;
		}

		TheoTown.gamesService.submitScore(resolveString(284), ((DefaultDate) city.getComponent(1)).getYear());
	}

	/**
	 * Example: earned 100 + pending 20 against online 110 gives 120; spent diamonds use the same
	 * rule.
	 */
	private int getEarnedDiamonds() {
		return Math.max(earnedDiamonds + notGSSyncedEarnedDiamonds, onlineEarnedDiamonds);
	}

	private int getSpendDiamonds() {
		return Math.max(spendDiamonds + notGSSyncedSpendDiamonds, onlineSpendDiamonds);
	}

	public synchronized int getDiamonds() {
		int count = getEarnedDiamonds() - getSpendDiamonds();

		/* Anti-cheat check for implausibly high diamond counts */
		if (count > 100000)
			try {
				// When the count exceeds 100000, a class is loaded by a name decoded from Base64,
				// and a static field it names is set to 1 by reflection. Any exception ends the
				// process with status 1.
				String varName = new String(Base64Coder.decode("VkVSRMOEQ0hUSUc="), "UTF-8");
				String className = new String(Base64Coder.decode("aW5mby56ZW5yb21leC50aGVvdG93bi5yZXNvdXJjZXMuQ29uc3RhbnRz"), "UTF-8");

				ClassLoader classLoader = getClass().getClassLoader();
				classLoader.loadClass(className).getDeclaredField(varName).set(null, 1);

			} catch (Exception e) {
				System.exit(1);
			}

		return count;
	}

	public synchronized void earnDiamonds(int count, boolean visualFeedback) {
		// Counts of zero or below change nothing, so nothing is saved or logged.
		if (count <= 0)
			return;

		// The online counter is raised first, so getEarnedDiamonds already includes the new
		// diamonds before the backend push below.
		onlineEarnedDiamonds += count;

		// Goes to earnedDiamonds when the games service accepts the increment, otherwise into the
		// pending counter.
		if (TheoTown.gamesService.incrementEvent(resolveString(457), count))
			earnedDiamonds += count;
		else
			notGSSyncedEarnedDiamonds += count;

		saveData();

		Backend.getInstance().addTask(new EventsService().maxEvent(EVENT_EARNED_DIAMONDS, getEarnedDiamonds(), null));

		logDiamonds();

		if (visualFeedback)
			SuccessOverlay.getInstance().addEvent(0, count);
	}

	/**
	 * Give diamonds if in the past not redeemed with this event name
	 */
	public synchronized void earnDiamonds(int count, String eventName) {
		// Marks the event redeemed only if the balance rose by at least count. With count 0
		// nothing is earned, yet after equals before, so the event is still marked.
		if (!isEventRedeemed(eventName)) {
			int before = getDiamonds();
			earnDiamonds(count, true);
			int after = getDiamonds();
			if (after >= before + count) {
				redeemEvent(eventName);
				saveData();
			}
		}
	}

	public synchronized void spendDiamonds(int count) {
		if (count <= 0)
			return;

		// Mirrors earnDiamonds on the spend counters.
		onlineSpendDiamonds += count;

		if (TheoTown.gamesService.incrementEvent(resolveString(1586), count))
			spendDiamonds += count;
		else
			notGSSyncedSpendDiamonds += count;

		saveData();

		Backend.getInstance().addTask(new EventsService().maxEvent(EVENT_SPEND_DIAMONDS, getSpendDiamonds(), null));

		logDiamonds();
	}

	/**
	 * Does not save; earnDiamonds(int, String) calls saveData after redeeming.
	 */
	public synchronized void redeemEvent(String eventName) {
		redeemedEvents.add(eventName);
	}

	public synchronized boolean isEventRedeemed(String eventName) {
		return redeemedEvents.contains(eventName);
	}

	public int getFastForwardDays() {
		return fastForwardDays;
	}

	/**
	 * Clamps at 0, saves, then stamps lastFastForwardSet, which the decay thread measures from.
	 */
	public void setFastForwardDays(int fastForwardDays) {
		this.fastForwardDays = Math.max(fastForwardDays, 0);
		saveData();
		lastFastForwardSet = InternetTime.getInstance().getTime();
	}

	public void addDoubleIncomeDays(int count) {
		doubleIncomeDays += count;
		saveData();
	}

	/**
	 * A held value of 1 or more is decremented and saved, and true is returned. At 0 it briefly
	 * becomes −1, is reset to 0 and false is returned without saving.
	 */
	public boolean consumeDoubleIncomeDays() {
		doubleIncomeDays--;
		if (doubleIncomeDays >= 0) {
			saveData();
			return true;
		} else
			doubleIncomeDays = 0;

		return false;
	}

	public int getDoubleIncomeDays() {
		return doubleIncomeDays;
	}

	public boolean isTimeForReward() {
		// In ms both constants fit in an int: 57,600,000 and 259,200,000.
		final int REWARD_TIME = 1000 * 60 * 60 * 16; // 16 hours
		final int REWARD_RESET_TIME = 1000 * 60 * 60 * 72; // 3 days

		long currentTime = InternetTime.getInstance().getTime();
		long timeSinceLastReward = currentTime - lastReward;

		// Less than 120 s of play time since the last reward blocks another, whatever the
		// wall-clock gap.
		if (lastRewardPlayTimeSeconds > 0 && Math.abs(Settings.playTimeSeconds - lastRewardPlayTimeSeconds) < 120)
			return false; // Don't give daily reward multiple times in a row

		// A clock earlier than the stored reward restamps it to now. The value returned below
		// still uses the negative gap, so this call returns false.
		if (timeSinceLastReward < 0) {
			lastReward = currentTime;
			saveData();
		}

		// Resets the streak after more than 72 h; this reset is not saved here.
		if (lastReward > 0 && timeSinceLastReward > REWARD_RESET_TIME)
			rewardCount = 0;
		return timeSinceLastReward >= REWARD_TIME;
	}

	public int getRewardDay() {
		return rewardCount;
	}

	/**
	 * Stamps time and play time and advances the streak before earnDiamonds, which saves them
	 * along with the diamonds.
	 */
	public void rewardPlayer(int count) {
		lastReward = InternetTime.getInstance().getTime();
		lastRewardPlayTimeSeconds = Settings.playTimeSeconds;
		rewardCount++;
		earnDiamonds(count, true);
	}

	public void setLastCity(String path, String name, boolean sandbox) {
		/* If present, remove parent path */
		if (path != null && !path.isEmpty()) {
			String parent = TheoTown.APP_DIR.getPath();
			// Strips the app directory and one separator. For example, "/app/cities/a.city" with
			// parent "/app" becomes "cities/a.city".
			if (path.startsWith(parent))
				path = path.substring(parent.length() + 1);
		}

		Gdx.app.debug("GameHandler", "Set last city to " + name + "@" + path);

		lastCityPath = path;
		lastCityName = name;
		saveData();

		String title = "", message = "";

		if (sandbox) {
			title = StringFormatter.format(context.translate(1465), name);
			message = StringFormatter.format(context.translate(1897), name);
		} else {
			// Titles and messages are added in pairs, so one random index selects a matching pair.
			IntList titles = new IntList();
			IntList messages = new IntList();

			titles.add(557);
			messages.add(1775);

			titles.add(863);
			messages.add(820);

			titles.add(1153);
			messages.add(146);

			titles.add(908);
			messages.add(1161);

			int i = Resources.RND.nextInt(titles.size());

			title = StringFormatter.format(context.translate(titles.get(i)), name);
			message = StringFormatter.format(context.translate(messages.get(i)), name);
		}

		// Schedules the "last city" notification with times of 2 h and 23 h given in ms.
		TheoTown.notifications.add("last city", title, message, 1000L * 60L * 60L * 2L, 1000L * 60L * 60L * 23L, 5);
	}

	public String getLastCityPath() {
		return lastCityPath;
	}

	public String getLastCityName() {
		return lastCityName;
	}

	/**
	 * Walks the unlock graph breadth first; each draft is handled once, so unlock cycles end, and
	 * the 1000 size cap stops runaway growth.
	 */
	public synchronized boolean buyFeature(FeatureDraft featureDraft) {
		/* Log event */
		TheoTown.analytics.logEvent("Feature", "Bought " + featureDraft.id, "");

		/* Just buy this single feature */
		Queue<FeatureDraft> queue = new LinkedList<FeatureDraft>();
		queue.add(featureDraft);
		Set<FeatureDraft> visited = new HashSet<FeatureDraft>();
		// Stops when the queue holds more than 1000 drafts, leaving the rest unprocessed.
		while (!queue.isEmpty() && queue.size() <= 1000) {
			FeatureDraft draft = queue.poll();
			if (!visited.add(draft))
				continue;
			// Non-consumables go through setFeaturePurchased, which records the event only once.
			// Consumables just increment their games-service event, if they have one.
			if (!draft.consumable) {
				/* Unlock feature */
				setFeaturePurchased(draft);
			} else if (draft.event != null && !draft.event.isEmpty())
				/* Increment event in Google Play Game Services */
				TheoTown.gamesService.incrementEvent(draft.event, 1);

			/* Give the time */
			if (draft.time > 0)
				setFastForwardDays(getFastForwardDays() + draft.time / 500);

			// Minutes become ms by int arithmetic; 30 min gives 1,800,000. The fast-forward grant
			// above adds draft.time / 500 days, so 2000 gives 4 and anything below 500 adds none.
			if (draft.shortBuildTimeMin > 0)
				addShortBuildTime(draft.shortBuildTimeMin * 60 * 1000);

			/* Give the diamonds */
			if (draft.diamonds > 0)
				earnDiamonds(draft.diamonds, true);

			if (draft.doubledIncomeTimeMin > 0)
				addDoubledIncomeMS(draft.doubledIncomeTimeMin * 60 * 1000);

			if (draft.freeTunnels > 0)
				addFreeTunnels(draft.freeTunnels);

			/* Unlock new items */
			if (draft.unlocks != null)
				queue.addAll(Arrays.asList(draft.unlocks));
		}

		/* Save data */
		saveData();

		// Returns true in every case.
		return true;
	}

	/**
	 * The event is recorded locally, incremented on the games service and queued as a backend
	 * purchase, even if it is already present.
	 */
	public synchronized void purchaseRaw(String event) {
		/* Store in own list not to sync multiple times with services */
		unlockedFeatureEvents.add(event);

		/* Sync with services */
		TheoTown.gamesService.incrementEvent(event, 1);

		/* Backend */
		Backend.getInstance().addTask(new PurchasesService().addPurchase(event, 1, null));
	}

	/**
	 * Get all feature raw IDs
	 */
	public synchronized List<String> getRawPurchases() {
		// Returns a copy, so callers cannot change the stored set.
		return new ArrayList<String>(unlockedFeatureEvents);
	}

	/**
	 * Consumables are rejected with an exception. Returns true only when a not-yet-purchased draft
	 * with an event gets recorded.
	 */
	private synchronized boolean setFeaturePurchased(FeatureDraft featureDraft) {
		if (featureDraft.consumable)
			throw new IllegalArgumentException("No consumables allowed");

		if (!featureDraft.isPurchased() && featureDraft.event != null) {
			purchaseRaw(featureDraft.event);

			/* Update feature */
			if (Drafts.BUILDING_PEOPLE_COUNTER != null)
				Drafts.BUILDING_PEOPLE_COUNTER = new BuildingPeopleCounter(); /* Update this resource */
			// Rebuilds the counter only if it already exists, so purchases made before it is
			// created do not build it.
			return true;
		}

		return false;
	}

	public synchronized boolean isFeatureBought(FeatureDraft draft) {
		return draft.event != null && !draft.consumable && unlockedFeatureEvents.contains(draft.event);
	}

	// =================INFO=================

	private String resolveString(int i) {
		// Requires init to have stored the context.
		return context.translate(i);
	}

	public static GameHandler getInstance() {
		if (instance == null)
			instance = new GameHandler();
		return instance;
	}

	/**
	 * Goes through getDiamonds, so the high-balance check runs here too.
	 */
	private void logDiamonds() {
		int d = getDiamonds();
		TheoTown.analytics.logEvent("Diamonds", "Have", "" + d);
	}

	/**
	 * With no ad reward yet, lastAdReward is 0 and the whole current time is returned.
	 */
	public long timeSinceLastAdReward() {
		long currentTime = InternetTime.getInstance().getTime();
		return currentTime - lastAdReward;
	}

	public int getAdRewardCount() {
		return adRewardCount;
	}

	/**
	 * Setting the count also stamps the current time as the last ad reward.
	 */
	public void setAdRewardCount(int count) {
		adRewardCount = count;
		lastAdReward = InternetTime.getInstance().getTime();
		saveData();
	}

	public synchronized int getFreeTunnels() {
		return freeTunnels;
	}

	/**
	 * Clamps at 0: holding 3 and adding −5 leaves 0.
	 */
	public synchronized void addFreeTunnels(int i) {
		freeTunnels = Math.max(freeTunnels + i, 0);
		saveData();
	}

	/**
	 * Grants what is available: holding 3 and asking for 5 returns 3 and leaves 0.
	 */
	public synchronized int consumeFreeTunnels(int i) {
		int ret = Math.min(freeTunnels, i);
		freeTunnels -= ret;
		saveData();
		return ret;
	}

	/**
	 * True while the balance is at most 99000.
	 */
	public synchronized boolean canEarnDiamonds() {
		return getDiamonds() <= 99000;
	}
}
