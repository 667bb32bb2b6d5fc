/*
 * Full-screen report shown after plugins failed to load. It shows the error text and offers
 * buttons to disable the failing plugin, restart, check the failing source online or post a
 * report. prepare pops the stage at once when PluginHelper recorded no error, and back clears the
 * whole stage stack.
 */
package info.zenromex.theotown.stages;

import com.badlogic.gdx.Gdx;

import info.zenromex.theotown.crossplatform.TheoTown;
import info.zenromex.theotown.draftloader.PluginHelper;
import info.zenromex.theotown.resources.Resources;
import info.zenromex.theotown.ui.IconButton;
import info.zenromex.theotown.ui.ScrollableTextFrame;
import info.zenromex.theotown.util.OSUtil;

import io.fenvatix.stapel2d.gamestack.Stapel2DGameContext;
import io.fenvatix.stapel2d.gui.ElementLine;
import io.fenvatix.stapel2d.gui.Label;
import io.fenvatix.stapel2d.gui.Panel;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class PluginErrorStage extends BaseStage {

	public PluginErrorStage(Stapel2DGameContext context) {
		super(context);
	}
	
	@Override
	public void prepare() {
		super.prepare();
		// Without a recorded error there is nothing to show.
		if (!PluginHelper.errorOccured())
			getGameStack().pop();
	}

	@Override
	public void enter() {
		super.enter();
		
		Panel panel = new Panel(0, 0, gui.getClientWidth(), gui.getClientHeight(), gui);
		panel.setPadding(2);
		new Label("Plugin Error (T_T)", 0, 0, 0, 20, panel).setFont(Resources.skin.fontBig);
		
		String text = PluginHelper.getErrorMessage();
		// The error text is sent to analytics as soon as the screen is built.
		TheoTown.analytics.logEvent("Plugin Error", "Report", text);
		final String sourceCode = PluginHelper.getErrorSource();
		String disclaimer = "Unfortunately an error occurred while loading your plugins. "
				+ "Update or remove the plugin mentioned below in order to start TheoTown "
				+ "again. If you're a plugin creator you may have a deep look into your code (@.@)\n";
		new ScrollableTextFrame(disclaimer + "\n" + text, 0, 20, panel.getClientWidth(), panel.getClientHeight() - 50, panel).setFont(Resources.skin.fontSmall);
		
		ElementLine line = new ElementLine(0, 1, 0, panel.getClientHeight() - 30, panel.getClientWidth(), 30, panel);
		final String parentFilePath = PluginHelper.getErrorParentFile();
		// The disable button appears only when a parent file path is known; it prefixes that
		// file's name with an underscore and restarts the app.
		if (parentFilePath != null && !parentFilePath.isEmpty()) {
			new IconButton(Resources.ICON_MINUS, context.translate(1235), 0, 0, 0, 30, line.getThirdPart()) {
				@Override
				protected void onClick() {
					super.onClick();
					File file = new File(parentFilePath);
					file.renameTo(new File(file.getParentFile(), "_" + file.getName()));
					TheoTown.runtimeFeatures.restartApp();
				}
			};
		}
		new IconButton(Resources.ICON_CANCEL, context.translate(1729), 0, 0, 0, 30, line.getThirdPart()) {
			@Override
			protected void onClick() {
				super.onClick();
				TheoTown.runtimeFeatures.restartApp();
			}
		};
		// Only offered when the failing source text is known; the source is passed as a URL query
		// parameter.
		if (sourceCode != null) {
			new IconButton(Resources.PEOPLE_OFFICER, context.translate(23), 0, 0, 0, 30, line.getThirdPart()) {
				@Override
				protected void onClick() {
					super.onClick();
					getGameStack().popAll();
					
					try {
						// URLEncoder uses form encoding, so spaces become '+'. Replacing '+' with
						// %20 gives percent-encoded spaces, e.g. "a b" becomes "a%20b", while a
						// literal plus was already encoded as %2B.
						openUrl("https://jsonlint.com/?json="
								+ URLEncoder.encode(PluginHelper.getErrorSource(), "UTF-8").replace("+", "%20"));
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				}
			};
		}
		new IconButton(Resources.PEOPLE_MEDIC, context.translate(1684), 0, 0, 0, 30, line.getThirdPart()) {
			@Override
			protected void onClick() {
				super.onClick();
				getGameStack().popAll();
				
				// The subject carries the game's version code and the id of the failing source;
				// the message wraps the error in [code] tags and appends device and OS details.
				String subject = "[" + TheoTown.VERSION_CODE + "] "
						+ "Plugin crash (" + PluginHelper.getErrorSourceId() + ")";
				String message = "Hi, I got the following error with a plugin (" + PluginHelper.getErrorSourceId() + "):"
						+ "\n[code]" + PluginHelper.getErrorMessage() + "[/code]"
						+ "\n\n";
				message += "Device: " + TheoTown.DEVICE_MODEL + " (" + TheoTown.DEVICE_MANUFACTURER + ")\n";
				message += "OS version: " + Gdx.app.getVersion() + "\n\n";
				message += "Thank you in advance.";
				
				try {
					// Encoded the same way as for the source button, so both values fit in the
					// query string.
					subject = URLEncoder.encode(subject, "UTF-8").replace("+", "%20");
					message = URLEncoder.encode(message, "UTF-8").replace("+", "%20");
					openUrl(
							"https://forum.example/posting.php?mode=post&f=49&subject=" + subject
							+ "&message=" + message
					);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
		};
	}
	
	private void openUrl(String url) {
		OSUtil.openUrl(url);
	}

	@Override
	public void onUpdate() {
		// Nothing
	}
	
	@Override
	public void onBack() {
		getGameStack().popAll();
	}
	
	@Override
	public String toString() {
		return "PluginErrorStage";
	}

}
