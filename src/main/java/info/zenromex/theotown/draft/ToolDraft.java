/*
 * Extends ViewportDraft with command id and text, a price and click transitions.
 */
package info.zenromex.theotown.draft;

import java.util.List;

public class ToolDraft extends ViewportDraft {
	public String cmdId, cmdText;
	public int price;
	public List<Transition> onClickTransitions;
}
