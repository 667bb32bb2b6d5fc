/*
 * A contract for items that can be chosen in a selection UI. They expose a title, an id, a preview
 * with its own size, a way to build their panel, and optional stepping or randomising of frames.
 */
package info.zenromex.theotown.ui;

import io.fenvatix.stapel2d.drawing.Engine;
import io.fenvatix.stapel2d.gui.Panel;

public interface Selectable {
	public boolean isActive();

	public void setOnSelect(Runnable onSelect);

	public boolean isMarkable();

	public boolean isSelectable();

	public void select();

	public boolean allowEasySelect();

	public String getTitle();

	public String getId();

	public void build(Panel panel);

	public int getPreviewWidth();

	public int getPreviewHeight();

	public void drawPreview(Engine engine, int x, int y);

	public boolean hasFrames();

	public void nextFrame();

	public void prevFrame();

	public void randomFrame();
}
