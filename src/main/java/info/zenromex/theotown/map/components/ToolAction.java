/*
 * Action that a tool offers, with an icon, an id and a click handler. By default it is shown
 * unpressed and visible.
 */
package info.zenromex.theotown.map.components;

public abstract class ToolAction{

	public ToolAction(){
	}

	public abstract int getIcon();

	public abstract String getId();

	public abstract void onClick();

	/** Displayed at a locked state */
	public boolean isPressed(){
		return false;
	}

	public boolean isVisible(){
		return true;
	}
}
