/*
 * Shows an alert whose condition is a LowBudgetCondition built with 1000 and the city. The alert
 * uses translated text 1801 and a judge icon. getActions returns the base actions with nothing
 * added.
 */
package info.zenromex.theotown.components.notification;

import info.zenromex.theotown.components.notification.condition.LowBudgetCondition;
import info.zenromex.theotown.map.City;
import info.zenromex.theotown.map.components.Notification;
import info.zenromex.theotown.map.components.NotificationAction;
import info.zenromex.theotown.resources.Resources;

import java.util.List;

public class LowBudgetNotification extends Notification {

	public LowBudgetNotification(City city) {
		super(city, new LowBudgetCondition(1000, city));
	}

	@Override
	public String getID() {
		return "$lowbudget";
	}

	@Override
	public int getIconID() {
		return Resources.PEOPLE_JUDGE;
	}

	@Override
	public String getMessage() {
		return translator.translate(1801);
	}

	@Override
	public List<NotificationAction> getActions() {
		List<NotificationAction> list = super.getActions();
		return list;
	}
}
