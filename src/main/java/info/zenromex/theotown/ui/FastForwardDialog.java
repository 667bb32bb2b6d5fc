package info.zenromex.theotown.ui;

import info.zenromex.theotown.GameHandler;
import info.zenromex.theotown.components.DefaultDate;
import info.zenromex.theotown.crossplatform.VideoAdStage;
import info.zenromex.theotown.draft.FeatureDraft;
import info.zenromex.theotown.map.City;
import info.zenromex.theotown.resources.Features;
import info.zenromex.theotown.resources.Resources;
import info.zenromex.theotown.resources.TimeSpan;

import io.fenvatix.stapel2d.gamestack.Stage;
import io.fenvatix.stapel2d.gamestack.Stapel2DGameContext;
import io.fenvatix.stapel2d.gui.Master;
import io.fenvatix.stapel2d.util.Setter;

/**
 * Shown when the fastest speed is picked without fast forward days left. It offers the smallest
 * time pack for diamonds or a rewarded video; either way GameHandler grants the pack's days and the
 * speed is applied.
 */
public class FastForwardDialog extends BuyOrVideoDialog {

	public FastForwardDialog(Stapel2DGameContext context, Setter<Stage> stageVisitor, Master gui, City city, int speed) {
		this(context, stageVisitor, gui, city, speed, Features.getInstance().FEATURE_TIME00.get());
	}

	/**
	 * The pack is resolved once and passed in. The days shown in the message are then the days of
	 * the pack that is granted and charged.
	 */
	private FastForwardDialog(Stapel2DGameContext context, Setter<Stage> stageVisitor, Master gui, final City city,
			final int speed, final FeatureDraft pack) {
		// The same runnable serves both the diamond path and the video path. Both grant the pack
		// and then set the requested speed.
		super(Resources.ICON_PLAYFASTFAST, context.translate(1485), context.translate(2044) + "\n\n"
				+ String.format(context.translate(108), TimeSpan.localize(pack.time)), gui, pack.priceDiamonds,
				new Runnable() {
					@Override
					public void run() {
						// Adds pack.time / 500 days, one per day at the fastest speed.
						GameHandler.getInstance().buyFeature(pack);
						((DefaultDate) city.getComponent(1)).setSpeed(speed);
					}
				}, stageVisitor, context, pack.id, VideoAdStage.FAST_SPEED);
	}
}
