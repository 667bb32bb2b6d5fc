/*
 * Goal that counts the city's tiles across a set of zone drafts, with a target of the current
 * count plus an amount scaled by the task level.
 */
package info.zenromex.theotown.components.notification.task;

import info.zenromex.theotown.draft.ZoneDraft;
import info.zenromex.theotown.map.City;

import java.util.List;

public class ZoneTask extends DefaultTask {

	private List<ZoneDraft> zones;
	private int amount;

	public ZoneTask(int icon, String text, List<ZoneDraft> zones, int amount, City city) {
		super(icon, text, city);
		this.zones = zones;
		this.amount = amount;
	}

	@Override
	public long getRawValue() {
		// Each draft's tempId indexes the city counter; a draft listed twice would be counted
		// twice.
		int[] zoneCounter = city.getZoneCounter();
		int count = 0;
		for (int i = 0; i < zones.size(); i++)
			count += zoneCounter[zones.get(i).tempId];
		return count;
	}

	@Override
	public long getTargetValue() {
		// Multiplying before dividing limits integer truncation: with amount 30, level 0 adds 30,
		// level 1 adds 40 and level 2 adds 50.
		return getRawValue() + amount * (getLevel() + 3) / 3;
	}
}
