package info.zenromex.theotown.stages.tiledialog;

import info.zenromex.theotown.GameHandler;
import info.zenromex.theotown.components.DefaultDate;
import info.zenromex.theotown.resources.Constants;
import info.zenromex.theotown.resources.Resources;
import info.zenromex.theotown.resources.TimeSpan;
import info.zenromex.theotown.util.DraftLocalizer;
import info.zenromex.theotown.util.StringFormatter;

/**
 * Buildings under construction or being upgraded: the days left and, for drafts that keep building
 * while the game is closed, the real time that takes. A building not yet built shows nothing else.
 */
public class ConstructionBuildingInformation extends AbstractBuildingInformation {

	@Override
	public boolean canHandle() {
		return building != null && (building.inConstruction() || building.hasPendingUpgrades());
	}

	@Override
	public boolean isMutualExclusive() {
		return building.inConstruction();
	}

	@Override
	public int getIcon() {
		return building.inConstruction() ? Resources.ICON_BUILD : Resources.ICON_UPGRADE;
	}

	@Override
	public String getTitle() {
		return building.inConstruction() ? new DraftLocalizer(city).getTitle(draft) : "";
	}

	@Override
	public String getText() {
		long days = (long) Math.ceil(Math.max(getDaysLeft(), 0));
		String txt = StringFormatter.format(translator.translate(1965), days) + "\n";
		if (draft.idleBuildTime)
			txt += StringFormatter.format(translator.translate(2033), TimeSpan.localize(days * Constants.MS_PER_IDLE_DAY())) + "\n";
		return txt;
	}

	/**
	 * Same end as ConstructionController: a new building needs buildTime / shortBuildTimeFactor
	 * days, an upgrade its own build time.
	 */
	private double getDaysLeft() {
		long day = ((DefaultDate) city.getComponent(1)).getAbsoluteDay();
		if (!building.inConstruction())
			return building.getPendingUpgradeDaysLeft(day);
		int buildTime = draft.buildTime;
		return -(building.getDaysBuilt(day) + buildTime - buildTime / GameHandler.getInstance().getShortBuildTimeFactor());
	}
}
