/*
 * Selection entry that groups other selectables under a category draft; it costs nothing, shows
 * the draft's first frame as preview, and keeps its children in the order they were added.
 */
package info.zenromex.theotown.ui.selectable;

import info.zenromex.theotown.draft.CategoryDraft;
import info.zenromex.theotown.draft.Draft;
import info.zenromex.theotown.map.City;
import info.zenromex.theotown.ui.Selectable;

import java.util.ArrayList;
import java.util.List;

public class SelectableCategory extends SelectableDraft {
	
	private CategoryDraft draft;
	/**
	 * Duplicates are allowed, and getChildren hands out this same list, so changes made by callers
	 * alter the category.
	 */
	private List<Selectable> children = new ArrayList<Selectable>();
	/**
	 * Defaults to true; this class only stores the flag and does not act on it.
	 */
	private boolean markNewChildren = true;
	
	public SelectableCategory(City city, CategoryDraft draft) {
		super(city);
		this.draft = draft;
	}
	
	public void addChild(Selectable child){
		children.add(child);
	}
	
	public List<Selectable> getChildren(){
		return children;
	}
	
	@Override
	public long getPrice(){
		return 0;
	}
	
	@Override
	public Draft getDraft() {
		return draft;
	}
	
	@Override
	protected int getPreviewFrame() {
		// Needs a draft with at least one frame, otherwise this throws
		// ArrayIndexOutOfBoundsException.
		return draft.frames[0];
	}
	
	public boolean markNewChildren(){
		return markNewChildren;
	}
	
	public void setMarkNewChildren(boolean markNewChildren){
		this.markNewChildren = markNewChildren;
	}

}
