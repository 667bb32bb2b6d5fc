/*
 * Free tool entry for following a car. It creates its own bare Draft with a fixed id instead of
 * looking one up. On selection it runs the base selection and then applies a new FollowCarTool to
 * the city.
 */
package info.zenromex.theotown.ui.selectable;

import info.zenromex.theotown.draft.Draft;
import info.zenromex.theotown.map.City;
import info.zenromex.theotown.resources.Resources;
import info.zenromex.theotown.tools.FollowCarTool;

public class SelectableFollowCar extends SelectableDraft {
	
	private Draft draft;

	public SelectableFollowCar(City city) {
		super(city);

		// Only the id is set; getId and getSelectId read it.
		draft = new Draft();
		draft.id = "$tool_car_follower00";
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
	public int getSelectIcon() {
		return Resources.ICON_PLAY;
	}
	
	@Override
	public String getSelectText() {
		return city.getTranslator().translate(1679);
	}
	
	@Override
	protected int getPreviewFrame() {
		return Resources.ICON_FOLLOW_CAR_TOOL;
	}

	@Override
	public void select() {
		super.select();
		city.applyComponent(new FollowCarTool());
	}

}
