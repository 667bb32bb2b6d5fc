package info.zenromex.theotown.components.management.attribute;

import info.zenromex.theotown.map.components.InfluenceType;
import info.zenromex.theotown.map.objects.Building;

/**
 * Hidden attribute to represent fire danger.
 */
public class FireDangerAttribute extends Attribute {

	FireDangerAttribute() {
		super(false, false, 1272);
	}
	
	@Override
	public float evaluateFirstTime(HappinessContext context) {
		return 0;
	}

	@Override
	public float evaluate(HappinessContext context) {
		// Collect data
		
		Building building = context.building;
		// A negative result marks the attribute as not applicable; unburnable buildings are
		// skipped rather than given zero danger.
		if (building != null && !isBurnable(building)) {
			return -1;
		}
		
		float danger = 1;
		
		// Fire department influence
		
		float fd = context.influences[InfluenceType.FIREDEPARTMENT.ordinal()];
		
		// Factor in
		
		danger *= 1-fd; 
		
		// Squaring makes coverage count more: fd = 0.5 leaves 0.25 of the danger, not 0.5.
		danger *= danger; // (1-fd)^2
		
		// More people make a fire more likely
		
		danger *= 1-(float)Math.exp(-0.0002f*context.people);
		
		// Caps the result at 0.1, since the other factors stay within 0 and 1 for influences
		// clamped to that range.
		danger *= 0.1f;
		
		return danger;
	}
	
	private boolean isBurnable(Building building) {
		return building.getDraft().destroyable && 
				!building.inConstruction() &&
				building.getCurrentPeople() > 1;
	}
}
