/*
 * Rocket launch entry. It counts as unlocked only while the city has at least one rocket launcher
 * building, always reports a requirement, and costs nothing. Its draft is a bare Draft that
 * carries only the launcher draft's id. On select, every launcher that exists at that moment is
 * added to a new RocketAimTool, which is then applied.
 */
package info.zenromex.theotown.ui.selectable;

import info.zenromex.theotown.draft.BuildingDraft;
import info.zenromex.theotown.draft.Draft;
import info.zenromex.theotown.map.City;
import info.zenromex.theotown.map.objects.Building;
import info.zenromex.theotown.resources.Drafts;
import info.zenromex.theotown.resources.Resources;
import info.zenromex.theotown.tools.RocketAimTool;
import info.zenromex.theotown.util.DraftLocalizer;
import info.zenromex.theotown.util.SafeListAccessor;

/**
 * Dummy selectable.
 */
public class SelectableRocketTool extends SelectableDraft {

	private Draft draft;
	private BuildingDraft launcherDraft;

	public SelectableRocketTool(City city) {
		super(city);

		// The launcher draft is looked up by a fixed id and cast to BuildingDraft; both unlock
		// state and the launcher list depend on it.
		launcherDraft = (BuildingDraft) Drafts.ALL.get("$mltry_rocketlauncher00");
		draft = new Draft();
		draft.id = launcherDraft.id;
	}

	@Override
	public boolean isUnlocked() {
		return !city.getBuildings().getBuildingsOfDraft(launcherDraft).isEmpty();
	}

	@Override
	public boolean hasRequirement() {
		return true;
	}

	@Override
	public int getSelectIcon() {
		return Resources.ICON_RED_BUTTON;
	}

	@Override
	public String getSelectText() {
		return new DraftLocalizer(city).getTitle("launch_rocket");
	}

	@Override
	public void select() {
		super.select();

		// Apply the rocket aim tool, for which we have to figure out all launchers
		RocketAimTool rocketAimTool = new RocketAimTool();
		// Launchers are gathered only when the entry is selected; launchers built after that are
		// not in this tool.
		for (Building launcher : new SafeListAccessor<>(city.getBuildings().getBuildingsOfDraft(launcherDraft)))
			rocketAimTool.addLauncher(launcher);
		city.applyComponent(rocketAimTool);
	}

	@Override
	public long getPrice() {
		return 0;
	}

	@Override
	public Draft getDraft() {
		return draft;
	}

	@Override
	protected int getPreviewFrame() {
		return Resources.ICON_ROCKETAIMTOOL;
	}

}
