package info.zenromex.theotown.stages.tiledialog;

import info.zenromex.theotown.map.modifier.CityModifier;
import info.zenromex.theotown.resources.Resources;
import info.zenromex.theotown.ui.Dialog;
import info.zenromex.theotown.ui.IconButton;

import io.fenvatix.stapel2d.gamestack.Stage;
import io.fenvatix.stapel2d.gamestack.Stapel2DGameContext;
import io.fenvatix.stapel2d.gui.Gadget;
import io.fenvatix.stapel2d.util.Setter;

/**
 * Buildings whose draft allows it can run below or above their normal performance; output,
 * influence and upkeep follow. Minus and plus change it in steps of 10 % within the draft's range.
 */
public class PerformanceInformation extends AbstractBuildingInformation {

	@Override
	public boolean canHandle() {
		return building != null && draft.performance && !building.inConstruction();
	}

	@Override
	public boolean isMutualExclusive() {
		return false;
	}

	@Override
	public String getText() {
		return translator.translate(1577) + ": " + Math.round(100 * building.getPerformance()) + "%\n";
	}

	@Override
	public void finish(Dialog dialog, Stapel2DGameContext context, Setter<Stage> stageVisitor) {
		Gadget line = dialog.getControlLine().getThirdPart();
		int height = dialog.getControlLine().getClientHeight();
		new IconButton(Resources.ICON_MINUS, "", 0, 0, 0, height, line) {
			@Override
			protected void onClick() {
				super.onClick();
				change(-1);
			}

			@Override
			public boolean isEnabled() {
				return building.getPerformance() > draft.performanceMin;
			}
		};
		new IconButton(Resources.ICON_PLUS, "", 0, 0, 0, height, line) {
			@Override
			protected void onClick() {
				super.onClick();
				change(1);
			}

			@Override
			public boolean isEnabled() {
				return building.getPerformance() < draft.performanceMax;
			}
		};
	}

	/**
	 * Moves to the next multiple of 10 % in the given direction; the building clamps to its range.
	 * CityModifier also moves the building's influence along.
	 */
	private void change(int steps) {
		float value = (Math.round(10 * building.getPerformance()) + steps) / 10f;
		new CityModifier(city).setBuildingPerformance(building, value);
	}
}
