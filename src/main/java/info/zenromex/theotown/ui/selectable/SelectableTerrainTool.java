/*
 * Free entry for a ToolDraft; selecting it applies a TerrainHillTool built from that draft, and
 * all other behaviour comes from SelectableDraft.
 */
package info.zenromex.theotown.ui.selectable;

import info.zenromex.theotown.draft.Draft;
import info.zenromex.theotown.draft.ToolDraft;
import info.zenromex.theotown.map.City;
import info.zenromex.theotown.tools.TerrainHillTool;

public class SelectableTerrainTool extends SelectableDraft {

	private ToolDraft draft;

	public SelectableTerrainTool(City city, ToolDraft draft) {
		super(city);
		this.draft = draft;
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
	public void select() {
		super.select();
		city.applyComponent(new TerrainHillTool(draft));
	}

}
