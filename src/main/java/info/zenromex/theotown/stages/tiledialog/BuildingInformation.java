/*
 * Builds the general dialog section for any building. getText adds one line each for the level,
 * occupants and happiness (RCI types other than decorations only), then the upgrade count, the age
 * in days and a note for untouchable buildings. It reads the building, draft and city set by the
 * base class, along with the city's date and management components. getCityInfos picks the city
 * info panel from the base type. finish adds an upgrade button whose click rebuilds this same
 * dialog into a selector of the draft's upgrades.
 */
package info.zenromex.theotown.stages.tiledialog;

import info.zenromex.theotown.components.DefaultDate;
import info.zenromex.theotown.components.management.DefaultManagement;
import info.zenromex.theotown.components.management.attribute.ConcreteAttributeContainer;
import info.zenromex.theotown.draft.BuildingType;
import info.zenromex.theotown.draft.UpgradeDraft;
import info.zenromex.theotown.resources.Resources;
import info.zenromex.theotown.stages.cityinfo.CityInfo;
import info.zenromex.theotown.stages.cityinfo.EducationCityInfo;
import info.zenromex.theotown.stages.cityinfo.HealthCityInfo;
import info.zenromex.theotown.stages.cityinfo.RCICityInfo;
import info.zenromex.theotown.ui.Dialog;
import info.zenromex.theotown.ui.IconButton;
import info.zenromex.theotown.ui.Selectable;
import info.zenromex.theotown.ui.Selector;
import info.zenromex.theotown.ui.selectable.SelectableUpgrade;
import info.zenromex.theotown.util.DraftLocalizer;
import info.zenromex.theotown.util.StringFormatter;

import io.fenvatix.stapel2d.gamestack.Stage;
import io.fenvatix.stapel2d.gamestack.Stapel2DGameContext;
import io.fenvatix.stapel2d.util.Setter;

import java.util.ArrayList;
import java.util.List;

/**
 * Main section for any building: name, level, occupants and happiness of RCI buildings, upgrades,
 * age and protection; the matching city infos and influences, and a chooser for upgrades.
 */
public class BuildingInformation extends AbstractBuildingInformation {
	/** Level names of residential, commercial and industrial buildings, by level 0 to 2. */
	private static final int[][] LEVEL_NAMES = { { 1278, 1274, 1275 }, { 1395, 1394, 1393 }, { 167, 169, 173 } };

	@Override
	public boolean canHandle() {
		return building != null;
	}

	@Override
	public boolean isMutualExclusive() {
		return false;
	}

	@Override
	public int getIcon() {
		return draft.getIcon();
	}

	@Override
	public String getTitle() {
		return building.getName() != null ? building.getName() : new DraftLocalizer(city).getTitle(draft);
	}

	@Override
	public int getSound() {
		return draft.soundClick;
	}

	@Override
	public String getText() {
		StringBuilder txt = new StringBuilder();
		BuildingType type = building.getBuildingType();
		if (type.isRCI() && type != BuildingType.DECORATION) {
			// Farms and harbors count as industrial.
			int base = type.getBaseType() == BuildingType.RESIDENTIAL ? 0 : type.getBaseType() == BuildingType.COMMERCIAL ? 1 : 2;
			// The level is clamped to 0..2 so that an out-of-range level still picks a name from
			// the row; for example, level 5 of a commercial building reads LEVEL_NAMES[1][2], and
			// level -1 reads index 0.
			txt.append(translator.translate(LEVEL_NAMES[base][Math.min(Math.max(building.getLevel(), 0), 2)])).append('\n');
			// The same base index picks the text and the count: habitants for residential, jobs
			// for commercial and industrial.
			txt.append(StringFormatter.format(translator.translate(base == 0 ? 274 : 1739),
					base == 0 ? building.getCurrentHabitants() : building.getCurrentJobs())).append('\n');
			if (building.getAttributeContainer() instanceof ConcreteAttributeContainer) {
				// Happiness is only computed when the container is a ConcreteAttributeContainer,
				// since the calculator takes that type. The result is a fraction, so 0.75 is
				// formatted as 75.
				float happiness = ((DefaultManagement) city.getComponent(3)).getHappinessCalculator()
						.calculateHappiness((ConcreteAttributeContainer) building.getAttributeContainer(), false);
				txt.append(StringFormatter.format(translator.translate(base == 0 ? 1680 : 1335), 100 * happiness)).append('\n');
			}
		}
		if (draft.hasUpgrades())
			txt.append(StringFormatter.format(translator.translate(1402), building.getUpgrades().size(), draft.upgrades.size())).append('\n');
		long day = ((DefaultDate) city.getComponent(1)).getAbsoluteDay();
		// The age is floored at 0, so a building whose start day lies after the current day shows
		// 0 days.
		txt.append(StringFormatter.format(translator.translate(1506), (long) Math.max(building.getDaysBuilt(day), 0))).append('\n');
		if (building.isUntouchable())
			txt.append(translator.translate(1766)).append('\n');
		return txt.toString();
	}

	@Override
	public CityInfo[] getCityInfos() {
		switch (building.getBuildingType().getBaseType()) {
		case RESIDENTIAL:
		case COMMERCIAL:
		case INDUSTRIAL:
			return new CityInfo[] { new RCICityInfo() };
		case MEDIC:
			return new CityInfo[] { new HealthCityInfo() };
		case EDUCATION:
			return new CityInfo[] { new EducationCityInfo() };
		default:
			// Any other base type gets null rather than an empty array.
			return null;
		}
	}

	@Override
	public int[] getInfluenceVector() {
		return building.getInfluenceInduceVector();
	}

	/**
	 * Buildings with upgrades get a button that turns the dialog into a chooser of the upgrades.
	 */
	@Override
	public void finish(final Dialog dialog, Stapel2DGameContext context, Setter<Stage> stageVisitor) {
		// No upgrade button is added for drafts without upgrades or while the building is still
		// under construction.
		if (!draft.hasUpgrades() || building.inConstruction())
			return;
		new IconButton(Resources.ICON_UPGRADE, translator.translate(263), 0, 0, 0, dialog.getControlLine().getClientHeight(),
				dialog.getControlLine().getThirdPart()) {
			@Override
			protected void onClick() {
				super.onClick();
				List<Selectable> selectables = new ArrayList<Selectable>();
				// Each of the draft's upgrades becomes a selectable bound to this building;
				// choosing one hides the whole dialog.
				for (UpgradeDraft upgrade : draft.upgrades) {
					Selectable selectable = new SelectableUpgrade(city, upgrade, building);
					selectable.setOnSelect(new Runnable() {
						@Override
						public void run() {
							dialog.setVisible(false);
						}
					});
					selectables.add(selectable);
				}
				// Buttons and content are removed before the selector takes over the same content
				// pane, then a hidden cancel button is added back.
				dialog.clearButtons();
				dialog.getContentPane().removeAllChildren();
				dialog.abuseFor(new Selector(translator.translate(263), dialog.getContentPane(), selectables));
				dialog.addHiddenCancelButton();
			}
		};
	}
}
