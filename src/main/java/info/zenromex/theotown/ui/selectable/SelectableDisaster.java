/*
 * Selection entry that launches a disaster. The constructor localizes title, description and
 * command label once and registers the title with ToolResolver under the disaster class; the
 * getters then return these cached strings, and select applies the tool the resolver builds for
 * that class.
 */
package info.zenromex.theotown.ui.selectable;

import info.zenromex.theotown.draft.Draft;
import info.zenromex.theotown.draft.ToolDraft;
import info.zenromex.theotown.map.City;
import info.zenromex.theotown.map.components.Disaster;
import info.zenromex.theotown.resources.Resources;
import info.zenromex.theotown.tools.ToolResolver;
import info.zenromex.theotown.util.DraftLocalizer;

public class SelectableDisaster extends SelectableDraft {
	
	private int icon;
	private String title, text, cmdText;
	private Class<? extends Disaster> disasterType;
	private ToolDraft draft;
	
	public SelectableDisaster(City city, ToolDraft draft, Class<? extends Disaster> disasterType) {
		super(city);
		// Takes the draft's first frame as icon, so a draft without frames throws here.
		this.icon = draft.frames[0];
		this.draft = draft;
		DraftLocalizer localizer = new DraftLocalizer(city);
		title = localizer.getTitle(draft);
		cmdText = localizer.localizeKey(draft.cmdId, "CMD");
		text = localizer.getText(draft);
		this.disasterType = disasterType;
		
		// Registration happens at construction, before this entry can be selected.
		ToolResolver.setDisasterName(disasterType, title);
	}
	
	@Override
	public Draft getDraft() {
		return draft;
	}
	
	@Override
	public long getPrice(){
		return 0;
	}
	
	@Override
	public String getText(){
		return text;
	}
	
	@Override
	public String getSelectText(){
		return cmdText;
	}
	
	@Override
	public int getSelectIcon(){
		return Resources.ICON_LOCATE;
	}
	
	@Override
	public String getTitle(){
		return title;
	}
	
	@Override
	protected int getPreviewFrame() {
		return icon;
	}
	
	@Override
	public void select(){
		super.select();
		// The tool is resolved from the disaster class, not from the draft.
		city.applyComponent(new ToolResolver(city).resolve(disasterType));
	}

}
