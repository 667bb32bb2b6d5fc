/*
 * Build-menu entry for the eyedropper tool. It wraps the tool draft looked up by its fixed id in
 * Drafts.ALL and costs nothing. On selection it runs the base selection and then applies a new
 * EyeDropperTool to the city.
 */
package info.zenromex.theotown.ui.selectable;

import info.zenromex.theotown.draft.Draft;
import info.zenromex.theotown.draft.ToolDraft;
import info.zenromex.theotown.map.City;
import info.zenromex.theotown.resources.Drafts;
import info.zenromex.theotown.resources.Resources;
import info.zenromex.theotown.tools.EyeDropperTool;

public class SelectableEyedropper extends SelectableDraft {

	private ToolDraft draft;

	public SelectableEyedropper(City city) {
		super(city);
		draft = (ToolDraft) Drafts.ALL.get("$tool_eyedropper00");
	}

	@Override
	public void select() {
		super.select();
		city.applyComponent(new EyeDropperTool());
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
	public int getSelectIcon() {
		return Resources.ICON_EYE_DROPPER;
	}
	
	@Override
	public String getSelectText() {
		// Uses the shared static context for translation rather than the city's translator.
		return context.translate(462);
	}

}
