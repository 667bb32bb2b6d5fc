/*
 * Rates residential happiness from religion influence as 0.5 + 0.5*religion, so it ranges from 0.5
 * to 1 for clamped influences.
 */
package info.zenromex.theotown.components.management.attribute;

import info.zenromex.theotown.map.ZoneManager;
import info.zenromex.theotown.map.components.InfluenceType;
import info.zenromex.theotown.resources.Resources;

public class ReligionHappiness extends Attribute {

	public ReligionHappiness() {
		super(true, true, 1010, Resources.ICON_RELIGION);
		setAdjustRatio(0.1f);
	}
	
	@Override
	public float evaluateFirstTime(HappinessContext context) {
		// Only zones whose base is RESIDENTIAL0 start with a value; all others start at -1,
		// meaning none.
		return context.zone.base == ZoneManager.RESIDENTIAL0 ? 0.5f : -1;
	}

	@Override
	protected float evaluateResidential(HappinessContext context) {
		return 0.5f + 0.5f * context.influences[InfluenceType.RELIGION.ordinal()];
	}
}
