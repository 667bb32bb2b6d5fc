package info.zenromex.theotown.ui;

import info.zenromex.theotown.crossplatform.TheoTown;
import info.zenromex.theotown.resources.Resources;
import info.zenromex.theotown.resources.Settings;

import io.fenvatix.stapel2d.gamestack.Stapel2DGameContext;
import io.fenvatix.stapel2d.gui.Master;

/**
 * Tells that the shared storage cannot be written, so cities are kept in the app's private folder.
 * Retry restarts the app, which checks (and on Android asks for) the access again; cancel stops
 * the dialog from coming back.
 */
public class ExternalStorageDialog extends Dialog {

	public ExternalStorageDialog(Stapel2DGameContext context, Master gui) {
		super(Resources.ICON_SAVE, context.translate(674), context.translate(1521), gui);
		addButton(Resources.ICON_CANCEL, context.translate(27), new Runnable() {
			@Override
			public void run() {
				// The flag is saved at once, so the choice to stop the dialog lasts across
				// restarts.
				Settings.showNoMemAccessDialog = false;
				Settings.save();
			}
		}, true);
		addButton(Resources.ICON_RESET, context.translate(1988), new Runnable() {
			@Override
			public void run() {
				// Retry leaves showNoMemAccessDialog set.
				TheoTown.runtimeFeatures.restartApp();
			}
		}, false).setGreen(true);
	}
}
