/*
 * Base for idle games whose stages each hold an upgrade level; the size of the level list is the
 * stage count. Subclasses register specs and properties in their constructors, override pricing,
 * income and texts, and draw stage icons. Adding a stage may start a paused timed lock, whose
 * waiting time grows with the stage count. Overall income adds up only the stages whose needed
 * properties are all ready.
 */
package info.zenromex.theotown.minigame;

import info.zenromex.theotown.crossplatform.TheoTown;
import info.zenromex.theotown.map.objects.Building;
import info.zenromex.theotown.resources.Resources;
import info.zenromex.theotown.util.Localizer;
import info.zenromex.theotown.util.Saveable;
import info.zenromex.theotown.util.TimeUnlockable;

import io.fenvatix.stapel2d.drawing.Engine;
import io.fenvatix.stapel2d.util.IntList;
import io.fenvatix.stapel2d.util.Setter;
import io.fenvatix.stapel2d.util.json.JSONObject;
import io.fenvatix.stapel2d.util.json.JsonReader;
import io.fenvatix.stapel2d.util.json.JsonWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public abstract class IdleGame implements Saveable {

	/**
	 * Read once for all games; only the "min per stage" value is used, defaulting to 90.
	 */
	private static JSONObject idleConfig = Resources.getSpecificConfig("idle game");

	private IntList levels = new IntList();
	private List<Spec> specs = new ArrayList<>();
	private List<Property> properties = new ArrayList<>();

	private Currency currency;

	private int id;
	private int rank;

	/**
	 * Null means the next stage is not time-locked.
	 */
	private TimeUnlockable stageLock;

	private boolean active;

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public abstract void setBuilding(Building building);

	public IdleGame(Currency currency) {
		this.currency = currency;
		// With no stages yet the waiting time for 0 is 0, so a new game starts without a lock.
		updateLock();
	}

	@Override
	public void load(JsonReader src) throws IOException {
		// Reset first, so a save without "lock" or "active" loads unlocked and active.
		stageLock = null;
		active = true;
		while (src.hasNext()) {
			switch (src.nextName()) {
			case "levels":
				levels.clear();
				src.beginArray();
				while (src.hasNext()) {
					levels.add(src.nextInt());
				}
				src.endArray();
				break;
			case "id":
				id = src.nextInt();
				break;
			case "lock":
				src.beginObject();
				stageLock = new TimeUnlockable(src);
				src.endObject();
				break;
			case "active":
				active = src.nextBoolean();
				break;
			default:
				src.skipValue();
				break;
			}
		}
	}

	@Override
	public void save(JsonWriter dest) throws IOException {
		dest.name("levels").beginArray();
		for (int i = 0; i < levels.size(); i++) {
			dest.value(levels.get(i));
		}
		dest.endArray();
		dest.name("id").value(id);
		// The lock key is left out when there is no lock, which load reads back as null.
		if (stageLock != null) {
			dest.name("lock").beginObject();
			stageLock.save(dest);
			dest.endObject();
		}
		dest.name("active").value(active);
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getRank() {
		return rank;
	}

	public void setRank(int rank) {
		this.rank = rank;
	}

	public Currency getCurrency() {
		return currency;
	}

	protected void addSpec(Spec spec) {
		specs.add(spec);
	}

	protected void addProperty(Property property) {
		properties.add(property);
	}

	public int countSpecs() {
		return specs.size();
	}

	public Spec getSpec(int i) {
		return specs.get(i);
	}

	public int countProperties() {
		return properties.size();
	}

	public Property getProperty(int i) {
		return properties.get(i);
	}

	public void upgrade(int stage) {
		upgrade(stage, 1);
	}

	public void upgrade(int stage, int amount) {
		// Raises the level by amount; the stage must already exist.
		levels.set(stage, levels.get(stage) + amount);
	}

	public void addStage() {
		levels.add(0);
		updateLock();
	}

	private void updateLock() {
		// Uses the stage count after the change: after the sixth stage, 6 is even and above 3, so
		// the default wait is 90 * 6 = 540 minutes, or 32,400,000 ms.
		int duration = getStageWaitingTimeMinutes(countStages());
		if (duration <= 0 || TheoTown.PREMIUM) {
			stageLock = null;
		} else {
			stageLock = new TimeUnlockable(duration * 60 * 1000);
			// Created paused, so the countdown does not run until something resumes it.
			stageLock.pause();
		}
	}

	public int getLevel(int stage) {
		return levels.get(stage);
	}

	/**
	 * Writes the zero-based first and last level of the level's major band into out, which needs
	 * at least two slots; level 4 becomes 5 and lands in [5, 9], stored as [4, 8].
	 */
	public void getMajorLevelRange(int stage, int level, int[] out) {
		++level;
		if (level < 5) {
			out[0] = 1;
			out[1] = 4;
		} else if (level < 10) {
			out[0] = 5;
			out[1] = 9;
		} else if (level < 25) {
			out[0] = 10;
			out[1] = 24;
		} else if (level < 50) {
			out[0] = 25;
			out[1] = 49;
		} else if (level < 100) {
			out[0] = 50;
			out[1] = 99;
		} else {
			// Above 99 the bands are hundreds wide: level 150 becomes 151 and gives [100, 199],
			// stored as [99, 198].
			out[0] = 100 * (level / 100);
			out[1] = out[0] + 99;
		}
		--out[0];
		--out[1];
	}

	/**
	 * Same bands as getMajorLevelRange, numbered from 0: level 4 gives 1, level 99 gives 100 / 100
	 * + 4 = 5, and level 199 gives 6.
	 */
	public int getMajorLevel(int stage, int level) {
		++level;
		if (level < 5) {
			return 0;
		} else if (level < 10) {
			return 1;
		} else if (level < 25) {
			return 2;
		} else if (level < 50) {
			return 3;
		} else if (level < 100) {
			return 4;
		} else {
			return (level / 100) + 4;
		}
	}

	public int getStageWaitingTimeMinutes(int stage) {
		// Only even stage counts above 3 wait, for the configured minutes times the count; 4 waits
		// 360 minutes by default, and 5 waits none.
		return (stage % 2 == 0 && stage > 3) ? (idleConfig.optInt("min per stage", 90) * stage) : 0;
	}

	public TimeUnlockable getStageLock() {
		return stageLock;
	}

	public int countStages() {
		return levels.size();
	}

	public double priceOfStage(int stage) {
		// Truncated to a whole number: stage 2 costs 9.
		return (long) (Math.pow(3, stage) * 1.0);
	}

	public double priceOfUpgrade(int stage, int level) {
		return 0;
	}

	public double income(int stage, int level) {
		return 1;
	}

	public String getName() {
		return "MY IDLE GAME";
	}

	public int getIcon() {
		return Resources.ICON_RANDOM;
	}

	public String getStageTitle(int stage) {
		int level = getLevel(stage) + 1;
		return "LEVEL " + level;
	}

	public String getStageSubTitle(int stage) {
		return Localizer.localizeBigNumber(income(stage, getLevel(stage)), true) + currency.getUnit();
	}

	public String getUnlockTitle(int stage) {
		return "UNLOCK";
	}

	public String getUnlockSubTitle(int stage) {
		return "ADD YOUR " + (stage + 1) + "TH LANE";
	}

	public String getUpgradeTitle(int stage) {
		return "UPGRADE";
	}

	public String getIncomeTitle() {
		return "INCOME";
	}

	public String getUnlockImmediatelyTitle() {
		return "UNLOCK IMMEDIATELY";
	}

	public String getUnlockImmediatelyText() {
		return "ARE YOU SURE?!";
	}

	public int maxStageCount() {
		return 20;
	}

	public boolean propertiesFulfilled(int stage) {
		for (int i = 0; i < properties.size(); i++) {
			Property property = properties.get(i);
			if (property.isNeeded(stage) && !property.isReady(stage)) {
				return false;
			}
		}
		return true;
	}

	public abstract void drawStageIcon(Engine engine, int x, int y, int w, int h, int stage);

	/**
	 * Stages whose needed properties are not ready add nothing, such as a bus stage with fewer
	 * than two stops on its route.
	 */
	public double getOverallIncome() {
		double income = 0;
		for (int i = 0; i < levels.size(); i++) {
			if (propertiesFulfilled(i)) {
				income += income(i, levels.get(i));
			}
		}
		return income;
	}

	public interface Property {
		public boolean isNeeded(int stage);
		public boolean isReady(int stage);

		public String getName();
		public int getIcon();

		public void onClick(int stage, Setter<Boolean> overlayVisibility);
	}

	public interface Spec {
		String getName();
		double getValue(int stage, int level, int rank);
		String getUnit();
		boolean isInt();
	}

}
