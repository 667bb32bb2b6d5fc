/*
 * Base for tools that start a disaster on click: it passes the clicked tile and the subclass's
 * disaster class to the catastrophe component.
 */
package info.zenromex.theotown.tools;

import info.zenromex.theotown.components.DefaultCatastrophe;
import info.zenromex.theotown.map.Tile;
import info.zenromex.theotown.map.components.Disaster;
import info.zenromex.theotown.resources.Resources;

public abstract class DisasterTool extends BuildTool {

	@Override
	public int getIcon() {
		return Resources.ICON_CATASTROPHES;
	}

	@Override
	public void onClick(int x, int y, Tile t, float px, float py, int mx, int my) {
		DefaultCatastrophe catastrophe = (DefaultCatastrophe) city.getComponent(6);
		catastrophe.issueDisaster(getDisasterType(), x, y);
	}

	/**
	 * Subclasses choose which disaster class a click issues.
	 */
	protected abstract Class<? extends Disaster> getDisasterType();

}
