package info.zenromex.theotown.stages.tiledialog;

import info.zenromex.theotown.map.City;
import info.zenromex.theotown.map.components.Tool;
import info.zenromex.theotown.util.DraftLocalizer;

/**
 * Dialog button that applies a tool to the city when clicked.
 */
public class ToolAction implements Action {
	private int icon;
	private String text;
	private Tool tool;
	private City city;
	
	/**
	 * Create a tool action for the given tool.
	 * @param icon the icon of the action
	 * @param id the title identifier of the action
	 * @param tool the tool to be applied on click
	 * @param city the city on which the tool gets applied
	 */
	public ToolAction(int icon, String id, Tool tool, City city) {
		this.icon = icon;
		// The title is resolved once, at construction.
		text = new DraftLocalizer(city).getTitle(id);
		this.tool = tool;
		this.city = city;
	}

	@Override
	public int getIcon() {
		return icon;
	}

	@Override
	public String getText() {
		return text;
	}

	@Override
	public void onClick() {
		// The same tool instance is applied on every click.
		city.applyComponent(tool);
	}

}
