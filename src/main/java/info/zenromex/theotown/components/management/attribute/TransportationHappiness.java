/*
 * Scores transport only for buildings that need a road. Reachability counts for more as the
 * building ages, and nearby bus and train passenger influence raises the score. Traffic influence
 * lowers it, and the result is capped at 1.
 */
package info.zenromex.theotown.components.management.attribute;

import info.zenromex.theotown.components.DefaultDate;
import info.zenromex.theotown.map.components.InfluenceType;
import info.zenromex.theotown.resources.Resources;

public class TransportationHappiness extends Attribute {

	TransportationHappiness() {
		super(true, true, 357, Resources.ICON_BUS_TRANSPORT);
	}

	@Override
	public float evaluate(HappinessContext context) {
		if (context.building != null && context.building.getDraft().needsRoad) {
			// Age in days is the current absolute day from component 1, read as a DefaultDate,
			// minus the building's build day.
			long daysBuilt = ((DefaultDate) context.city.getComponent(1)).getAbsoluteDay() - context.building.getBuildDay();
			context.building.getCurrentPeople();
			float weight = growingExpectation(daysBuilt, 100f, 3200f);
			// At weight 0 the base is 0.5 whatever the reachability; at weight 1 it is half the
			// reachability, with reachability capped at 1.
			float result = (1 - weight) * 0.5f + 0.5f * weight * Math.min(context.building.getReachability(), 1);
			result += 0.5f * (context.influences[InfluenceType.PASSENGER_BUS.ordinal()] + context.influences[InfluenceType.PASSENGER_TRAIN.ordinal()]);
			// Full traffic influence of 1 halves the score, so 0.8 becomes 0.4.
			result *= 1 - 0.5f * context.influences[InfluenceType.TRAFFIC.ordinal()];
			result = Math.min(result, 1);
			return result;
		} else {
			return -1;
		}
	}

}
