/*
 * Shows an important, closeable alert while the fire disaster from the catastrophe component is
 * active. checkCondition stores the burning building, and onShow records whether any fire brigade
 * exists. update calls rebuild when that changes, so the message and the action switch between
 * calling the brigade to the burning building and opening the build tool for the first fire
 * brigade draft.
 */
package info.zenromex.theotown.components.notification;

import info.zenromex.theotown.components.DefaultCatastrophe;
import info.zenromex.theotown.components.disaster.FireDisaster;
import info.zenromex.theotown.draft.BuildingType;
import info.zenromex.theotown.map.City;
import info.zenromex.theotown.map.components.Notification;
import info.zenromex.theotown.map.components.NotificationAction;
import info.zenromex.theotown.map.objects.Building;
import info.zenromex.theotown.resources.Drafts;
import info.zenromex.theotown.resources.Resources;
import info.zenromex.theotown.tools.FireBrigadeAlertTool;
import info.zenromex.theotown.tools.ToolResolver;

import java.util.List;

public class FireNotification extends Notification {
	
	/**
	 * Set by checkCondition and null while no fire is active; the call action focuses the city on
	 * it.
	 */
	private Building burningBuilding;
	/**
	 * Fire brigade presence as last recorded by onShow or update.
	 */
	private boolean oldHasFDep;

	@Override
	public String getID() {
		return "$burningid";
	}

	@Override
	public int getIconID() {
		return Resources.PEOPLE_FIREFIGHTER0;
	}

	@Override
	public String getMessage() {
		if (hasFDep()) {
			return city.getTranslator().translate(716);
		} else {
			return city.getTranslator().translate(128);
		}
	}

	@Override
	public void update() {
		super.update();
		if (hasFDep() != oldHasFDep) {
			// The two values differ here, so flipping stores the new state; rebuild then runs only
			// on a change, not on every update.
			oldHasFDep = !oldHasFDep;
			rebuild();
		}
	}

	private boolean hasFDep() {
		return !city.getBuildings().getBuildingsOfType(BuildingType.FIRE_BRIGADE).isEmpty();
	}

	@Override
	public boolean checkCondition() {
		DefaultCatastrophe catastrophe = (DefaultCatastrophe) city.getComponent(6);
		FireDisaster fireDisaster = catastrophe.getDisaster(FireDisaster.class);
		if (fireDisaster.isActive()) {
			burningBuilding = fireDisaster.getBurningBuilding();
		} else {
			burningBuilding = null;
		}
		return fireDisaster.isActive();
	}

	public FireNotification(City city) {
		super(city);
	}

	@Override
	public boolean isImportant() {
		return true;
	}

	@Override
	public boolean isCloseable() {
		return true;
	}

	@Override
	public void onShow() {
		super.onShow();
		oldHasFDep = hasFDep();
	}

	@Override
	public List<NotificationAction> getActions() {
		List<NotificationAction> actions = super.getActions();
		if (hasFDep()) {
			// add at index 1 needs the list from super.getActions() to hold at least one action.
			actions.add(1, new NotificationAction(Resources.ICON_CALL_FIREDEPARTMENT, new Runnable() {
				@Override
				public void run() {
					// Moves the view to the burning building, then applies the fire brigade alert
					// tool.
					city.focus(burningBuilding);
					city.applyComponent(new FireBrigadeAlertTool());
				}
			}));
		} else {
			actions.add(1, new NotificationAction(Resources.ICON_BUILD, new Runnable() {
				@Override
				public void run() {
					// Resolves the tool for the first fire brigade draft and applies it, so the
					// player can place a brigade.
					city.applyComponent(new ToolResolver(city).resolve(Drafts.FIREBRIGADE.get(0)));
				}
			}));
		}
		return actions;
	}
}
