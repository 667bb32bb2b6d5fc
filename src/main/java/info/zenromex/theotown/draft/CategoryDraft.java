/*
 * Keeps the drafts of one category in a SortedList ordered by each child's ordinal, and addChild
 * and removeChild pass straight through to that list.
 */
package info.zenromex.theotown.draft;

import info.zenromex.theotown.util.SortedList;

public class CategoryDraft extends ViewportDraft {
	public SortedList<Draft> children = new SortedList<Draft>(new SortedList.Interpreter<Draft>() {
		@Override
		public int interprete(Draft draft) {
			return draft.ordinal;
		}
	});
	
	public void addChild(Draft draft) {
		children.add(draft);
	}
	
	public void removeChild(Draft draft) {
		children.remove(draft);
	}
}
