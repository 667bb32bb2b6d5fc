/*
 * Shows an important, closeable alert while the illness disaster from the catastrophe component is
 * active and names a building. checkCondition stores that building, and onShow records whether any
 * medic building exists. update calls rebuild when that changes, so the message and the action
 * switch between sending medics to the building and opening the build tool for the first medic
 * draft.
 */
package info.zenromex.theotown.components.notification;

import info.zenromex.theotown.components.DefaultCatastrophe;
import info.zenromex.theotown.components.disaster.IllnessDisaster;
import info.zenromex.theotown.draft.BuildingType;
import info.zenromex.theotown.map.City;
import info.zenromex.theotown.map.components.Notification;
import info.zenromex.theotown.map.components.NotificationAction;
import info.zenromex.theotown.map.objects.Building;
import info.zenromex.theotown.resources.Drafts;
import info.zenromex.theotown.resources.Resources;
import info.zenromex.theotown.tools.MedicAlertTool;
import info.zenromex.theotown.tools.ToolResolver;

import java.util.List;

public class MedicNotification extends Notification {
	
	/**
	 * Set by checkCondition and null when there is no illness; the call action focuses the city on
	 * it.
	 */
	private Building building;
	/**
	 * Medic presence as last recorded by onShow or update.
	 */
	private boolean oldHasMedic;

	@Override
	public String getID() {
		return "$medicid";
	}

	@Override
	public int getIconID() {
		return Resources.PEOPLE_MEDIC;
	}

	@Override
	public String getMessage() {
		if (hasMedic()) {
			return city.getTranslator().translate(1004);
		} else {
			return city.getTranslator().translate(1564);
		}
	}

	@Override
	public void update() {
		super.update();
		if (hasMedic() != oldHasMedic) {
			// Stores the fresh state, so rebuild runs only when medic presence changes.
			oldHasMedic = hasMedic();
			rebuild();
		}
	}

	private boolean hasMedic() {
		return !city.getBuildings().getBuildingsOfType(BuildingType.MEDIC).isEmpty();
	}

	@Override
	public boolean checkCondition() {
		DefaultCatastrophe catastrophe = (DefaultCatastrophe) city.getComponent(6);
		IllnessDisaster illnessDisaster = catastrophe.getDisaster(IllnessDisaster.class);
		if (illnessDisaster.isActive()) {
			building = illnessDisaster.getBuilding();
		} else {
			building = null;
		}
		// An active illness without a building still counts as no alert, unlike the fire
		// notification, which checks only isActive.
		return building != null;
	}

	public MedicNotification(City city) {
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
		oldHasMedic = hasMedic();
	}

	@Override
	public List<NotificationAction> getActions() {
		List<NotificationAction> actions = super.getActions();
		if (hasMedic()) {
			// add at index 1 needs the list from super.getActions() to hold at least one action.
			actions.add(1, new NotificationAction(Resources.ICON_CALL_MEDIC, new Runnable() {
				@Override
				public void run() {
					// Moves the view to the sick building, then applies the medic alert tool.
					city.focus(building);
					city.applyComponent(new MedicAlertTool());
				}
			}));
		} else {
			actions.add(1, new NotificationAction(Resources.ICON_BUILD, new Runnable() {
				@Override
				public void run() {
					// Resolves the tool for the first medic draft and applies it.
					city.applyComponent(new ToolResolver(city).resolve(Drafts.MEDIC.get(0)));
				}
			}));
		}
		return actions;
	}
}
