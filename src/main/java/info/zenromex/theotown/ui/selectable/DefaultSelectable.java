/*
 * Base behavior for entries shown in a selection panel. build splits the panel into a 30-pixel
 * button strip at the bottom, a label list above it, and a scrollable text frame that shrinks on
 * each update to end above the labels, then adds the select button. isSelectable combines the
 * requirement and unlock hooks with the button's clickability, and select runs the callback stored
 * by setOnSelect. Previews draw one frame of the world image, dimmed and overlaid with a lock when
 * a requirement is not unlocked. build must run before getLabelList or addButton, because both
 * read fields that build assigns.
 */
package info.zenromex.theotown.ui.selectable;

import info.zenromex.theotown.draft.AnimationDraft;
import info.zenromex.theotown.resources.Drafts;
import info.zenromex.theotown.resources.Resources;
import info.zenromex.theotown.ui.GoldButton;
import info.zenromex.theotown.ui.ScrollableTextFrame;
import info.zenromex.theotown.ui.Selectable;

import io.fenvatix.stapel2d.drawing.Colors;
import io.fenvatix.stapel2d.drawing.Engine;
import io.fenvatix.stapel2d.gui.Button;
import io.fenvatix.stapel2d.gui.ElementLine;
import io.fenvatix.stapel2d.gui.Gadget;
import io.fenvatix.stapel2d.gui.Panel;
import io.fenvatix.stapel2d.util.Getter;

/**
 * A default implementation for {@link Selectable}s that handles label lists.
 *
 */
public abstract class DefaultSelectable implements Selectable {
	protected Panel panel;
	protected ElementLine labelList;
	protected GoldButton cmdBuild;
	protected ElementLine line;
	protected Runnable onSelect;

	public Button getSelectButton() {
		return cmdBuild;
	}

	protected Panel getPanel() {
		return panel;
	}

	@Override
	public boolean isActive() {
		return true;
	}

	@Override
	public String getId() {
		// No id by default, so hashCode falls back to identity hashing.
		return null;
	}

	@Override
	public boolean allowEasySelect() {
		return true;
	}

	@Override
	public void setOnSelect(Runnable onSelect) {
		this.onSelect = onSelect;
	}

	@Override
	public boolean isMarkable() {
		return true;
	}

	@Override
	public boolean isSelectable() {
		// Before build, cmdBuild is null, so only the requirement and unlock hooks decide.
		return (!hasRequirement() || isUnlocked()) && (cmdBuild == null || cmdBuild.isClickable());
	}

	@Override
	public void select() {
		if (onSelect != null)
			onSelect.run();
	}

	public abstract String getText();

	protected Gadget getLabelList() {
		// Only valid after build, since labelList is null until then.
		return labelList.getThirdPart();
	}

	public abstract String getSelectText();

	public abstract int getSelectIcon();

	public int getLabelHeight() {
		// Example: a font height of 15.6 rounds to 16, giving labels 14 pixels high.
		return Math.round(Resources.skin.fontDefault.getHeight(0)) - 2;
	}

	@Override
	public void build(Panel panel) {
		this.panel = panel;

		// Button strip occupies the bottom 30 pixels of the client area.
		line = new ElementLine(0, 1, 0, panel.getClientHeight() - 30, panel.getClientWidth(), 30, panel);
		// Ends 32 pixels above the bottom, which leaves a 2-pixel gap above the button strip.
		labelList = new ElementLine(1, 0, 0, 0, panel.getClientWidth(), panel.getClientHeight() - 32, panel);

		// Shrink the text frame each update so that it ends above the labels
		ScrollableTextFrame textFrame = new ScrollableTextFrame(getText(), 0, 0, panel.getClientWidth(), panel.getClientHeight(), panel) {
			@Override
			protected void onUpdate() {
				// Starts at the label list's bottom edge and subtracts each label's height; two
				// 14-pixel labels under a list ending at 168 give y = 140.
				int y = labelList.getY() + labelList.getHeight();
				for (int i=0; i < labelList.getThirdPart().countChildren(); i++) {
					Gadget ch = labelList.getThirdPart().getChild(i);
					y -= ch.getHeight();
				}
				setHeight(y - getY());
				super.onUpdate();
			}
		};
		textFrame.setShowBorder(false);

		// The visibility getter calls isSelectable, so the button is hidden whenever selection is
		// not allowed.
		cmdBuild = addButton(getSelectIcon(), getSelectText(), new Runnable() {
			@Override
			public void run() {
				select();
			}
		}, new Getter<Boolean>() {
			@Override
			public Boolean get() {
				return isSelectable();
			}
		});
		cmdBuild.setMinimumSize(100, 0);
		cmdBuild.setId(getSelectId());
		// Lays the strip out again so the minimum width set above takes effect.
		cmdBuild.getParent().layout();
	}

	protected GoldButton addButton(int icon, String text, final Runnable onClick, final Getter<Boolean> visibility) {
		// Width starts at 0 and height matches the strip's client height.
		GoldButton cmd = new GoldButton(icon, text, 0, 0, 0, line.getThirdPart().getClientHeight(), line.getThirdPart()) {
			@Override
			protected void onClick() {
				// Clicks are ignored while the visibility getter returns false, which it is asked
				// again on every call.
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
		cmd.setGolden(false);
		return cmd;
	}

	public String getSelectId() {
		return "cmdSelectableSelect";
	}

	public boolean hasRequirement() {
		return false;
	}

	public boolean isUnlocked() {
		return true;
	}

	/**
	 * Looked up once when the class initializes and shared by every instance that keeps the
	 * default preview frame.
	 */
	public static final AnimationDraft UNKNOWN_PREVIEW_FRAMES = (AnimationDraft)Drafts.ALL.get("$logo_unknown00");

	protected int getPreviewFrame() {
		// return the unknown logo frame
		return UNKNOWN_PREVIEW_FRAMES.frames[0];
	}

	@Override
	public int getPreviewWidth() {
		return Math.round(Resources.IMAGE_WORLD.getWidth(getPreviewFrame()));
	}

	@Override
	public int getPreviewHeight() {
		return Math.round(Resources.IMAGE_WORLD.getHeight(getPreviewFrame()));
	}

	@Override
	public void drawPreview(Engine engine, int x, int y) {
		final float sx = engine.getScaleX();
		final float sy = engine.getScaleY();

		engine.setColor(Colors.WHITE);
		engine.setTransparency(255);

		final int frame = getPreviewFrame();
		// Handle offsets are multiplied by the engine scale so the frame's anchor lands on x, y.
		final float hx = Resources.IMAGE_WORLD.getHandleX(frame) * sx;
		final float hy = Resources.IMAGE_WORLD.getHandleY(frame) * sy;
		// A locked entry is drawn dark gray at alpha 50, and transparency is reset before the lock
		// is drawn on top.
		if (hasRequirement() && !isUnlocked()) {
			engine.setTransparency(50);
			engine.setColor(Colors.DARK_GRAY);
			engine.drawImage(Resources.IMAGE_WORLD, x + hx, y + hy, frame);
			engine.setTransparency(255);
			drawLock(engine, x, y, getPreviewWidth(), getPreviewHeight());
		} else {
			engine.drawImage(Resources.IMAGE_WORLD, x + hx, y + hy, frame);
		}
	}

	protected void drawLock(Engine engine, int x, int y, float w, float h) {
		final float scale = engine.getScaleX();
		// Centers a 26-pixel lock in the scaled box; at scale 2 with w = 32 the offset is (64 -
		// 26) / 2 = 19.
		final int lx = x + (int) ((scale * w - 26f) / 2f);
		final int ly = y + (int) ((scale * h - 26f) / 2f);
		engine.setColor(Colors.WHITE);
		engine.setTransparency(255);
		// The lock is drawn unscaled, and afterwards the saved X factor is applied to both axes.
		engine.setScale(1f, 1f);
		engine.drawImage(Resources.IMAGE_WORLD, lx, ly, Resources.ICON_LOCKED);
		engine.setScale(scale, scale);
	}

	@Override
	public boolean hasFrames() {
		return false;
	}

	@Override
	public void nextFrame() {
	}

	@Override
	public void prevFrame() {
	}

	@Override
	public void randomFrame() {
	}

	@Override
	public int hashCode() {
		String id = getId();
		// Entries with the same id get the same hash.
		if (id != null) return id.hashCode();
		return super.hashCode();
	}
}
