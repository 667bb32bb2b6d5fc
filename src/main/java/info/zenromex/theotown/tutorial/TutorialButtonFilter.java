/*
 * Restricts and highlights GUI gadgets during a tutorial step. A gadget counts as clickable if it
 * has no id, if its id is in the clickable set, or if some descendant's id is in that set, in each
 * id case only when its own id is not in the ignored set. The filter hooks into the GUI. After a
 * gadget or list item is drawn, it darkens non-clickable ones and animates marked ones. allowClick
 * blocks non-clickable gadgets, and onClick runs the action registered for the clicked id. All
 * decisions read the three id sets and the action map, which addButton, removeButton and
 * removeAllButtons change.
 */
package info.zenromex.theotown.tutorial;

import com.badlogic.gdx.utils.TimeUtils;

import info.zenromex.theotown.resources.Resources;
import info.zenromex.theotown.resources.Settings;
import info.zenromex.theotown.ui.Selectable;
import info.zenromex.theotown.ui.Selector;
import info.zenromex.theotown.ui.selectable.DefaultSelectable;
import info.zenromex.theotown.util.Drawing;

import io.fenvatix.stapel2d.drawing.Colors;
import io.fenvatix.stapel2d.drawing.Engine;
import io.fenvatix.stapel2d.gui.Gadget;
import io.fenvatix.stapel2d.gui.GadgetFilter;
import io.fenvatix.stapel2d.gui.ListBox;
import io.fenvatix.stapel2d.gui.ListItem;
import io.fenvatix.stapel2d.gui.ToggleButton;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class TutorialButtonFilter implements GadgetFilter {
	
	/**
	 * Result codes of both examineClickable variants, read by drawClickable, afterDrawing and
	 * allowClick.
	 */
	private static final int NOT_CLICKABLE = 0;
	private static final int CLICKABLE = 1;
	private static final int CLICKABLE_AND_MARKED = 2;
	
	private Set<String> clickableButtonIds;
	private Set<String> markedButtonIds;
	/**
	 * Ids removed with removeButton. They stay non-clickable even if a clickable descendant
	 * exists, until addButton names them again.
	 */
	private Set<String> ignoredButtonIds;
	private HashMap<String, Runnable> actions;

	public TutorialButtonFilter() {
		clickableButtonIds = new HashSet<String>();
		markedButtonIds = new HashSet<String>();
		ignoredButtonIds = new HashSet<String>();

		actions = new HashMap<String, Runnable>();
		
		// Menu, minimap, close-tool and root toolbar stay usable without highlight. The
		// next-notification button, the forward action of a skippable TutorialNotification, is
		// clickable and marked.
		addButton("cmdMenu", false);
		addButton("cmdMinimap", false);
		addButton("cmdCloseTool", false);
		addButton("roottoolbar", false);
		
		addButton("cmdNextNotification");
	}

	public Set<String> getClickableButtonIds() {
		return clickableButtonIds;
	}

	public Set<String> getMarkedButtonIds() {
		return markedButtonIds;
	}
	
	public void addButton(String id) {
		addButton(id, true);
	}
	
	public void addButton(String id, boolean marked) {
		addButton(id, marked, null);
	}
	
	/**
	 * Adding an id takes it out of the ignored set. A null action leaves any previously registered
	 * action for that id in place.
	 */
	public void addButton(String id, boolean marked, Runnable action) {
		ignoredButtonIds.remove(id);
		
		clickableButtonIds.add(id);
		if (marked) markedButtonIds.add(id);
		if (action != null) actions.put(id, action);
	}
	
	public void removeButton(String id) {
		clickableButtonIds.remove(id);
		markedButtonIds.remove(id);
		ignoredButtonIds.add(id);
		actions.remove(id);
	}
	
	/**
	 * The ignored set is not cleared, so ids removed earlier stay blocked afterwards.
	 */
	public void removeAllButtons() {
		clickableButtonIds.clear();
		markedButtonIds.clear();
		actions.clear();
	}

	@Override
	public void beforeDrawing(Gadget gadget, int x, int y) {
	}

	@Override
	public void afterDrawing(Gadget gadget, int x, int y) {
		Engine engine = gadget.getSkin().engine;
		
		// Gadget coordinates are relative to the drawing origin passed in, so adding x and y gives
		// the position used for the overlay.
		int x0 = x + gadget.getX();
		int y0 = y + gadget.getY();
		int w0 = gadget.getWidth();
		int h0 = gadget.getHeight();
		int clickable = examineClickable(gadget);
		drawClickable(engine, clickable, x0, y0, w0, h0);
		if (clickable == CLICKABLE_AND_MARKED) {
			// Placement is 2 by default and switches to 0 when the gadget's bottom edge lies below
			// virtual height minus 100. For example, with height 720 a gadget ending at 650
			// exceeds 620 and gets 0.
			int placement = 2;
			if (y + gadget.getY() + gadget.getHeight() > engine.getVirtualHeight() - 100)
				placement = 0;
			Drawing.drawArrow(x, y, gadget, placement);
		}
		
		// In debug mode the id is printed at half scale at the gadget's top-left. Colour and scale
		// are reset so later drawing is unaffected.
		if (gadget.getId() != null && Settings.debugMode) {
			engine.setColor(Colors.BLACK);
			engine.setScale(0.5f, 0.5f);
			engine.drawText(gadget.getSkin().fontSmall, gadget.getId(), x + gadget.getX(), y + gadget.getY());
			engine.setColor(Colors.WHITE);
			engine.setScale(1, 1);
		}
	}

	@Override
	public void beforeDrawingItem(Gadget gadget, boolean selected, int index, ListItem item, int x, int y) {
	}

	@Override
	public void afterDrawingItem(Gadget gadget, boolean selected, int index, ListItem item, int x, int y) {
		Engine engine = gadget.getSkin().engine;
		// Only rows of a ListBox that wrap a DefaultSelectable are checked, by select id with
		// exact matching. No arrow is drawn and no descendant search happens.
		if (gadget instanceof ListBox) {
			ListBox listBox = (ListBox) gadget;
			if (item instanceof Selector.SelectableItemWrapper) {
				Selector.SelectableItemWrapper selectableItemWrapper = (Selector.SelectableItemWrapper) item;
				if (selectableItemWrapper != null && selectableItemWrapper.getInnerItem() instanceof Selector.SelectableItem) {
					Selectable selectable = ((Selector.SelectableItem) selectableItemWrapper.getInnerItem()).getSelectable();
					if (selectable instanceof DefaultSelectable) {
						DefaultSelectable defaultSelectable = (DefaultSelectable) selectable;
						int clickable = -1;
						if (defaultSelectable != null) {
							clickable = examineClickable(defaultSelectable.getSelectId());
							// The overlay spans the list's client width so the whole row is
							// covered.
							drawClickable(engine, clickable, x, y, listBox.getClientWidth(), item.getHeight(selected));
						}
					}
				}
			}
		}
	}
	
	/**
	 * CLICKABLE draws nothing. NOT_CLICKABLE lays the unmark nine-patch under a black tint and
	 * then restores white for later drawing.
	 */
	private void drawClickable(Engine engine, int clickable, int x, int y, int w, int h) {
		switch (clickable) {
		case CLICKABLE_AND_MARKED:
			drawMarked(engine, x, y, w, h);
			break;
		case CLICKABLE:
			break;
		case NOT_CLICKABLE:
			engine.setColor(Colors.BLACK);
			engine.drawNinePatch(Resources.IMAGE_WORLD, x, y, w, h, Resources.NP_TUTORIAL_UNMARK);
			engine.setColor(Colors.WHITE);
			break;
		}
	}
	
	/**
	 * Two layers: a base mark whose alpha follows a one-second sine between 0.4 and 1.0 of 255,
	 * and an outer copy whose outset shrinks from 100 px to 0 over each second while it fades in.
	 * At 500 ms, p = 0.5² = 0.25, giving offset 75 and alpha 63. Transparency is reset to 255 at
	 * the end.
	 */
	public static void drawMarked(Engine engine, int x, int y, int w, int h) {
		long time = TimeUtils.millis();
		engine.setTransparency(Math.round(255 * (0.7f + 0.3f * (float) Math.sin((2*Math.PI) * time / 1000.0))));
		engine.setColor(Colors.WHITE);
		engine.drawNinePatch(Resources.IMAGE_WORLD, x, y, w, h, Resources.NP_TUTORIAL_MARK);
		float p = ((float) (time % 1000)) / 1000;
		p *= p;
		int offset = (int) (100 * (1 - p));
		engine.setTransparency((int) (255 * p));
		engine.drawNinePatch(Resources.IMAGE_WORLD, x - offset, y - offset, w + 2 * offset, h + 2 * offset, Resources.NP_TUTORIAL_MARK);
		engine.setTransparency(255);
	}

	@Override
	public boolean allowClick(Gadget gadget) {
		// Gadgets without an id always pass, since examineClickable treats them as clickable.
		return examineClickable(gadget) != NOT_CLICKABLE;
	}

	@Override
	public void onClick(Gadget gadget) {
		String id = gadget.getId();
		// Only ids with a registered action trigger anything here.
		if (id != null && actions.containsKey(id)) {
			actions.get(id).run();
		}
	}
	
	private int examineClickable(String id) {
		boolean clickable = false;
		boolean marked = false;
		if (id == null) {
			clickable = true;
		}
		else if (!ignoredButtonIds.contains(id)) {
			if (clickableButtonIds.contains(id)) {
				clickable = true;
				marked = markedButtonIds.contains(id);
			}
		}
		return clickable ? (marked ? CLICKABLE_AND_MARKED : CLICKABLE) : NOT_CLICKABLE;
	}
	
	/**
	 * For each clickable id, the id is searched in the tree of the absolute parent. This lets a
	 * container holding a clickable child become clickable, so clicks can reach that child.
	 */
	private int examineClickable(Gadget gadget) {
		Gadget gui = gadget.getAbsoluteParent();
		
		String id = gadget.getId();
		boolean clickable = false;
		boolean marked = false;
		if (id == null) {
			clickable = true;
		}
		else if (!ignoredButtonIds.contains(id)) {
			if (!clickableButtonIds.contains(id)) {
				// The container takes the mark of the found descendant. The loop stops at the
				// first marked one; otherwise the last match decides.
				for (String clickableButtonId : clickableButtonIds) {
					Gadget searchedButton = gui.findChildWithId(clickableButtonId);
					if (searchedButton != null && searchedButton.isChildOf(gadget)) {
						clickable = true;
						marked = markedButtonIds.contains(clickableButtonId);
						if (marked) break;
					}
				}
			}
			else {
				clickable = true;
				marked = markedButtonIds.contains(id);
				// A clickable but unmarked id still inherits a mark from a marked descendant.
				if (!marked) {
					for (String clickableButtonId : clickableButtonIds) {
						Gadget searchedButton = gui.findChildWithId(clickableButtonId);
						if (searchedButton != null && searchedButton.isChildOf(gadget)) {
							clickable = true;
							marked = markedButtonIds.contains(clickableButtonId);
							if (marked) break;
						}
					}
				}
			}
		}
		// A pressed toggle button loses its highlight and arrow but stays clickable.
		if (gadget instanceof ToggleButton) {
			ToggleButton toggleButton = (ToggleButton) gadget;
			if (toggleButton.isPressed())
				marked = false;
		}
		return clickable ? (marked ? CLICKABLE_AND_MARKED : CLICKABLE) : NOT_CLICKABLE;
	}

}
