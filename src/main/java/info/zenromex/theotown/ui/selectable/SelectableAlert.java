/*
 * Base for alert commands that use a placeholder draft, cost nothing and show the locate icon.
 * hasRequirement always returns true, so the subclass's isUnlocked decides both selectability and
 * the locked preview. select runs the stored callback first and then applies the subclass's
 * AlertTool to the city.
 */
package info.zenromex.theotown.ui.selectable;

import info.zenromex.theotown.draft.Draft;
import info.zenromex.theotown.map.City;
import info.zenromex.theotown.resources.Resources;
import info.zenromex.theotown.tools.AlertTool;

/**
 * For use as advanced commands for alerts.
 *
 */
public abstract class SelectableAlert extends SelectableDraft {

	protected Draft draft = new Draft();

	public SelectableAlert(City city) {
		super(city);
		// Gives the placeholder draft a fixed id.
		draft.id = "no draft set";
	}

	@Override
	public long getPrice() {
		return 0;
	}

	@Override
	public boolean isActive() {
		return true;
	}

	@Override
	public int getSelectIcon() {
		return Resources.ICON_LOCATE;
	}

	@Override
	public Draft getDraft() {
		return draft;
	}

	@Override
	public String getSelectText() {
		return city.getTranslator().translate(1014);
	}

	@Override
	protected abstract int getPreviewFrame();

	@Override
	public boolean hasRequirement() {
		return true;
	}

	@Override
	public abstract boolean isUnlocked();

	@Override
	public void select() {
		// The callback runs before the tool is applied to the city.
		super.select();
		AlertTool tool = getAlertTool();
		city.applyComponent(tool);
	}

	protected abstract AlertTool getAlertTool();
}
