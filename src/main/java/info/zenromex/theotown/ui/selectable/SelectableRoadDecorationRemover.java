/*
 * Remover entry for road decorations: it has a fixed select id, translated text and title, and a
 * removal icon as preview, and selecting it applies the removal tool that ToolResolver resolves
 * for this city.
 */
package info.zenromex.theotown.ui.selectable;

import info.zenromex.theotown.map.City;
import info.zenromex.theotown.resources.Resources;
import info.zenromex.theotown.tools.ToolResolver;

public class SelectableRoadDecorationRemover extends SelectableRemover {

	public SelectableRoadDecorationRemover(City city) {
		super(city);
	}

	@Override
	public String getSelectId() {
		return "cmdSelectableSelect$Remove$RoadDecoration";
	}

	@Override
	public String getText() {
		return city.getTranslator().translate(1366);
	}

	@Override
	public String getTitle() {
		return city.getTranslator().translate(1641);
	}

	@Override
	protected int getPreviewFrame() {
		return Resources.ICON_REMOVE_ROAD_DECORATION;
	}

	@Override
	public void select() {
		super.select();
		city.applyComponent(new ToolResolver(city).resolveRemoveRoadDecorationTool());
	}

}
