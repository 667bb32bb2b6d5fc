/*
 * Entry for buying a FeatureDraft instead of placing a draft; it has no city and localizes through
 * the given game context. build replaces the build button with a green status label once the
 * feature is purchased or unlocked through another feature. It then adds duration labels. Its own
 * addButton puts gold buttons into the first part of the line, gated by a visibility getter.
 */
package info.zenromex.theotown.ui.selectable;

import info.zenromex.theotown.draft.FeatureDraft;
import info.zenromex.theotown.resources.Resources;
import info.zenromex.theotown.resources.TimeSpan;
import info.zenromex.theotown.ui.GoldButton;
import info.zenromex.theotown.util.DraftLocalizer;

import io.fenvatix.stapel2d.drawing.Color;
import io.fenvatix.stapel2d.drawing.Colors;
import io.fenvatix.stapel2d.drawing.Engine;
import io.fenvatix.stapel2d.gamestack.Stapel2DGameContext;
import io.fenvatix.stapel2d.gamestack.Translator;
import io.fenvatix.stapel2d.gui.Label;
import io.fenvatix.stapel2d.gui.Panel;
import io.fenvatix.stapel2d.util.Getter;

public class SelectableFeature extends DefaultSelectable {

	private Translator translator;
	private DraftLocalizer localizer;
	private FeatureDraft featureDraft;
	private String selectText;

	public SelectableFeature(Stapel2DGameContext translator, FeatureDraft featureDraft, String selectText) {
		this.translator = translator;
		localizer = new DraftLocalizer(translator, "");
		this.featureDraft = featureDraft;
		this.selectText = selectText;
	}

	@Override
	public boolean allowEasySelect() {
		return false;
	}

	@Override
	public boolean isActive() {
		// Hidden features are listed only once they are unlocked.
		return !featureDraft.hidden || featureDraft.isUnlocked();
	}

	@Override
	public String getSelectText() {
		return selectText;
	}

	@Override
	public int getSelectIcon() {
		return Resources.ICON_DIAMOND;
	}

	@Override
	public String getTitle() {
		return localizer.getTitle(featureDraft);
	}

	@Override
	public String getText() {
		return localizer.getText(featureDraft);
	}

	@Override
	public boolean isSelectable() {
		// Stays selectable until purchased, even when already unlocked.
		return !featureDraft.isPurchased();
	}

	@Override
	public void build(Panel panel) {
		super.build(panel);

		// Purchased takes priority. Otherwise an unlock names the feature returned by
		// getUnlockedReason.
		if (featureDraft.isPurchased()) {
			replaceBuildButton(translator.translate(808), Colors.DARK_GREEN);
		} else if (featureDraft.isUnlocked()) {
			FeatureDraft reason = featureDraft.getUnlockedReason();
			replaceBuildButton(String.format(translator.translate(1254), localizer.getTitle(reason)), Colors.DARK_GREEN);
		}

		if (featureDraft.time > 0)
			new Label(String.format(translator.translate(172), TimeSpan.localize(featureDraft.time)), 0, 0, 0, getLabelHeight(), getLabelList());

		// Minutes become milliseconds for TimeSpan, e.g. 5 becomes 300000.
		if (featureDraft.shortBuildTimeMin > 0)
			new Label(String.format(translator.translate(1334),
					TimeSpan.localize(featureDraft.shortBuildTimeMin * 60 * 1000)), 0, 0, 0, getLabelHeight(), getLabelList());
	}

	private void replaceBuildButton(String txt, Color color) {
		// The label takes the button's position and size in the same parent, then the button is
		// removed from that parent.
		Label lbl = new Label(txt, cmdBuild.getX(), cmdBuild.getY(), cmdBuild.getClientWidth(), cmdBuild.getClientHeight(), cmdBuild.getParent());
		lbl.setAlignment(0, 0.5f);
		lbl.setColor(color);
		cmdBuild.getParent().removeChild(cmdBuild);
	}

	@Override
	public void drawPreview(Engine engine, int x, int y) {
		super.drawPreview(engine, x, y);
		// Unlocked features get an OK icon 26 pixels in from the preview's right and bottom edges.
		if (featureDraft.isUnlocked())
			engine.drawImage(Resources.IMAGE_WORLD, x + getPreviewWidth() - 26, y + getPreviewHeight() - 26, Resources.ICON_OK);
	}

	@Override
	protected int getPreviewFrame() {
		if (featureDraft.frames != null)
			return featureDraft.frames[0];
		// Falls back to the cancel icon when the feature has no frames.
		return Resources.ICON_CANCEL;
	}

	@Override
	protected GoldButton addButton(int icon, String text, final Runnable onClick, final Getter<Boolean> visibility) {
		return new GoldButton(icon, text, 0, 0, 0, line.getFirstPart().getClientHeight(), line.getFirstPart()) {
			@Override
			protected void onClick() {
				// Clicks are ignored while the getter reports the button invisible.
				if (isVisible()) {
					super.onClick();
					onClick.run();
				}
			}

			@Override
			public boolean isVisible() {
				return visibility.get();
			}

		};
	}

}
