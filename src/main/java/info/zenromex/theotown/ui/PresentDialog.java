/*
 * A dialog that grants a number of diamonds, with an optional ad button that doubles the reward.
 * The OK button credits the amount and logs an analytics event. When a stage setter is given, a
 * marked ad button goes in the third control slot. Clicking it hides the dialog instead of
 * pressing OK, and it credits twice the amount once the ad is watched.
 */
package info.zenromex.theotown.ui;

import info.zenromex.theotown.GameHandler;
import info.zenromex.theotown.crossplatform.TheoTown;
import info.zenromex.theotown.resources.Resources;
import info.zenromex.theotown.util.Localizer;

import io.fenvatix.stapel2d.gamestack.Stage;
import io.fenvatix.stapel2d.gamestack.Stapel2DGameContext;
import io.fenvatix.stapel2d.gamestack.Translator;
import io.fenvatix.stapel2d.gui.Master;
import io.fenvatix.stapel2d.util.Setter;

public class PresentDialog extends Dialog {

	public PresentDialog(final int amount, Master gui, Translator translator,
						 final Setter<Stage> stageVisitor, final Stapel2DGameContext context) {
		super(Resources.ICON_AWARD, translator.translate(440), translator.translate(171), gui);
		
		new IconLabel(Resources.ICON_DIAMOND,
				Localizer.localizeDiamonds(amount),
				0, 0,
				getControlLine().getFirstPart());
		
		
		// OK credits the plain amount, for example 5 diamonds for amount 5. The button is golden
		// only when no ad button follows.
		addButton(Resources.ICON_OK, translator.translate(1844), new Runnable() {

			@Override
			public void run() {
				GameHandler gameHandler = GameHandler.getInstance();
				gameHandler.earnDiamonds(amount, true);
				TheoTown.analytics.logEvent("Present", "Get " + amount + " diamonds", "Have " + gameHandler.getDiamonds() + " diamonds now");
			}
		}, false).setGolden(stageVisitor == null);
		
		if (stageVisitor != null) {
			final Runnable watchedHandler = new Runnable() {
				
				@Override
				public void run() {
					GameHandler gameHandler = GameHandler.getInstance();
					// A watched ad credits twice the amount, so amount 5 gives 10. Because the ad
					// button only hides the dialog, OK's handler does not run on this path.
					gameHandler.earnDiamonds(2 * amount, true);
					TheoTown.analytics.logEvent("Present", "Get 2x" + amount
							+ " diamonds (watched ad)",
							"Have " + gameHandler.getDiamonds() + " diamonds now");
				}
			};
			PlayVideoAdButton button = new PlayVideoAdButton(translator.translate(1166),
					getControlLine().getThirdPart(),
					new Runnable() {

						@Override
						public void run() {
							setVisible(false);
						}
					},
					watchedHandler, stageVisitor, null,  context);
			button.setMarked(true);	
		}
	}

}
