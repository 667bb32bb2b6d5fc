/*
 * Builds a one-time notification from the management component's last build result and building
 * survey. While no zone is stored, the condition looks for a residential zoning failure caused by
 * lack of space and a visible bad attribute, at a level where the survey counts no space. When it
 * finds one, it stores the zone, level and reason. While a zone is stored, a later result for the
 * same zone and level clears it if that result succeeds or names a different bad attribute. The
 * notification stays active while a zone is stored, and getID and getMessage read the stored
 * reason and level.
 */
package info.zenromex.theotown.components.notification;

import info.zenromex.theotown.components.BuildCommandResult;
import info.zenromex.theotown.components.management.DefaultManagement;
import info.zenromex.theotown.components.management.attribute.Attribute;
import info.zenromex.theotown.components.notification.condition.Condition;
import info.zenromex.theotown.draft.ZoneDraft;
import info.zenromex.theotown.map.City;
import info.zenromex.theotown.map.ZoneManager;
import info.zenromex.theotown.map.components.BuildingSurvey;
import info.zenromex.theotown.map.components.Notification;
import info.zenromex.theotown.resources.Resources;

/** Notifies the player when a new problem prevents him from zoning new buildings. */
class BadAttributeNotification extends Notification {

	/**
	 * Zone of the recorded failure, or null when nothing is recorded; a non-null value is what
	 * keeps the condition true.
	 */
	private ZoneDraft zone;
	private int level;
	private Attribute reason;

	public BadAttributeNotification(City city) {
		super(city);
		this.condition = new Condition(city) {

			@Override
			public boolean evaluate() {
				DefaultManagement management = (DefaultManagement) city.getComponent(3);
				BuildCommandResult result = management.getLastBuildResult();
				BuildingSurvey survey = management.getBuildingSurvey();
				if (result != null && survey != null) {
					if (zone != null) {
						if (result.getZone() == zone && result.getLevel() == level) {
							// Only results for the same zone and level can clear the record, so
							// failures elsewhere leave the message standing.
							if (result.isSuccessful() || result.getBadAttribute() != reason) {
								zone = null;
							}
						}
					} else {
						if (!result.isSuccessful() && result.hasNoSpace() && result.getArea() > 0) {
							// This local reason hides the field, which is why the field is written
							// through BadAttributeNotification.this below.
							Attribute reason = result.getBadAttribute();
							if (reason != null) {
								// The count matches the result's zone: residential space by
								// default, shopping places for COMMERCIAL0 and producers for
								// INDUSTRIAL0; zero means no free space of that kind at that
								// level.
								int amount = survey.getResidentialSpace(result.getLevel(), 1);
								if (result.getZone() == ZoneManager.COMMERCIAL0) {
									amount = survey.getShoppingPlaces(result.getLevel(), 1);
								}
								if (result.getZone() == ZoneManager.INDUSTRIAL0) {
									amount = survey.getProducers(result.getLevel(), 1);
								}
								if (amount == 0) {
									if (result.getZone() == ZoneManager.RESIDENTIAL0 && reason.isVisible()) {
										zone = result.getZone();
										level = result.getLevel();
										BadAttributeNotification.this.reason = result.getBadAttribute();
									}
								}
							}
						}
					}
				}

				return zone != null;
			}
		};
	}

	@Override
	public boolean showOnlyOnce() {
		return true;
	}

	@Override
	public String getID() {
		// The reason's index makes a separate ID per attribute; before any reason is stored the ID
		// ends in -1.
		return "$badattribdetected" + (reason != null ? reason.getIndex() : -1);
	}

	@Override
	public int getIconID() {
		return Resources.PEOPLE_MANAGER;
	}

	@Override
	public String getMessage() {
		// Levels 1 and 2 pick their own zone-level text and every other level uses this one;
		// reason must be non-null here, which holds once the condition has stored a failure.
		int zoneLevelId = 446;
		if (level == 1) {
			zoneLevelId = 445;
		}
		if (level == 2) {
			zoneLevelId = 448;
		}
		return String.format(translator.translate(1713), translator.translate(reason.getNameLocalizationId()), translator.translate(zoneLevelId));
	}
}
