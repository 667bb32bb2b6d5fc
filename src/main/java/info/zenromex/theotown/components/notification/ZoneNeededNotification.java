/*
 * Tells the player that a zone is needed. The ZoneNeededCondition for the zone is wrapped in a
 * DelayedConditionDecorator with the given delay, and the notification offers an action that
 * applies the zone's tool.
 */
package info.zenromex.theotown.components.notification;

import info.zenromex.theotown.components.notification.condition.DelayedConditionDecorator;
import info.zenromex.theotown.components.notification.condition.ZoneNeededCondition;
import info.zenromex.theotown.draft.ZoneDraft;
import info.zenromex.theotown.map.City;
import info.zenromex.theotown.map.components.Notification;
import info.zenromex.theotown.map.components.NotificationAction;
import info.zenromex.theotown.map.components.Tool;
import info.zenromex.theotown.resources.Resources;
import info.zenromex.theotown.tools.ToolResolver;

import java.util.List;

public class ZoneNeededNotification extends Notification {

	private ZoneDraft zone;
	private int textId;
	
	public ZoneNeededNotification(City city, ZoneDraft zone, int textId, int delay) {
		super(city, new DelayedConditionDecorator(new ZoneNeededCondition(city, zone), delay));
		this.zone = zone;
		this.textId = textId;
	}

	@Override
	public String getID() {
		// Concatenating the zone's string form gives each zone draft its own ID.
		return "$neededzone" + zone;
	}

	@Override
	public int getIconID() {
		return Resources.PEOPLE_MANAGER;
	}

	@Override
	public String getMessage() {
		return translator.translate(textId);
	}
	
	@Override
	public List<NotificationAction> getActions() {
		List<NotificationAction> actions = super.getActions();

		// Resolved anew on each getActions call and captured by the runnable. Its icon also
		// becomes the action's icon.
		final Tool tool = new ToolResolver(city).resolve(zone);
		actions.add(new NotificationAction(tool.getIcon(), new Runnable() {
			
			@Override
			public void run() {
				city.applyComponent(tool);
			}
		}));
		
		return actions;
	}
	
}
