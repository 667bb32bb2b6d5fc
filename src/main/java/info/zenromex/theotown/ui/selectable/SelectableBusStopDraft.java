/*
 * Selection entry for a bus stop draft: its price comes straight from the draft, its preview is a
 * fixed bus stop icon, and selecting it applies a BusStopTool for that draft to the city.
 */
package info.zenromex.theotown.ui.selectable;

import info.zenromex.theotown.draft.BusStopDraft;
import info.zenromex.theotown.draft.Draft;
import info.zenromex.theotown.map.City;
import info.zenromex.theotown.resources.Resources;
import info.zenromex.theotown.tools.BuildTool;
import info.zenromex.theotown.tools.BusStopTool;

public class SelectableBusStopDraft extends SelectableDraft {
	
	private BusStopDraft draft;
	
	public SelectableBusStopDraft(City city, BusStopDraft draft) {
		super(city);
		this.draft = draft;
	}
	
	@Override
	public long getPrice(){
		return draft.price;
	}
	
	@Override
	public Draft getDraft() {
		return draft;
	}
	
	@Override
	protected int getPreviewFrame() {
		return Resources.ICON_BUS_STOP;
	}
	
	@Override
	public void select(){
		super.select();
		// A new tool is created on each selection.
		BuildTool tool = new BusStopTool(draft);
		city.applyComponent(tool);
	}

}
