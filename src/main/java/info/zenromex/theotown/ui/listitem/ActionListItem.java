/*
 * A list row with an optional icon, title and subtitle text read through getters, and a
 * right-aligned strip of action buttons. draw stores the row width, and onClick uses it to rebuild
 * the same right-to-left button layout for hit testing. The icon offset added in draw cancels out,
 * so both end at the same right edge. Before the first draw the stored width is 0, so no action
 * can be hit.
 */
package info.zenromex.theotown.ui.listitem;

import info.zenromex.theotown.resources.Resources;
import info.zenromex.theotown.ui.GoldButton;

import io.fenvatix.stapel2d.drawing.Color;
import io.fenvatix.stapel2d.drawing.Colors;
import io.fenvatix.stapel2d.drawing.Engine;
import io.fenvatix.stapel2d.drawing.Image;
import io.fenvatix.stapel2d.gui.ListBox;
import io.fenvatix.stapel2d.gui.ListItem;
import io.fenvatix.stapel2d.gui.Skin;
import io.fenvatix.stapel2d.util.Getter;
import io.fenvatix.stapel2d.util.StaticGetter;

import java.util.ArrayList;
import java.util.List;

public class ActionListItem extends ListItem {
	private static final int ACTION_WIDTH = 50;
	private int icon = -1;
	private Icon abstractIcon;
	/**
	 * Kept in insertion order. The last action added ends up rightmost.
	 */
	private List<Action> actions = new ArrayList<Action>();
	private Getter<String> title = new StaticGetter<String>("");
	private Getter<String> subTitle = new StaticGetter<String>("");
	private Getter<Color> titleColor = new StaticGetter<Color>(Colors.BLACK);
	private Getter<Color> subTitleColor = new StaticGetter<Color>(Colors.BLACK);
	private Color background;
	/**
	 * When null, the row is always shown.
	 */
	private Getter<Boolean> visibility;
	private GoldButton cmd;
	private int width;
	
	public ActionListItem(ListBox listBox){
		super("");
		// One GoldButton is reused as a stamp for every action. drawAction subtracts its x of
		// -10000 back out when drawing, and its children are removed so only the button frame is
		// drawn.
		cmd = new GoldButton(-1, "", -10000, 1, ACTION_WIDTH, 40, listBox);
		cmd.removeAllChildren();
		cmd.setSize(ACTION_WIDTH, 38);
	}
	
	public void setTitle(String title){
		this.title = new StaticGetter<String>(title);
	}
	
	public void setSubTitle(String subTitle){
		this.subTitle = new StaticGetter<String>(subTitle);
	}
	
	public void setTitle(Getter<String> title){
		this.title = title;
	}
	
	public void setSubTitle(Getter<String> subTitle){
		this.subTitle = subTitle;
	}
	
	public void setTitleColor(Getter<Color> titleColor){
		this.titleColor = titleColor;
	}
	
	public void setSubTitleColor(Getter<Color> subTitleColor){
		this.subTitleColor = subTitleColor;
	}
	
	public void setVisibility(Getter<Boolean> visibility){
		this.visibility = visibility;
	}
	
	public void addAction(int icon, String name, Runnable run){
		addAction(icon, name, run, null, null);
	}
	
	public void addAction(int icon, String name, Runnable run, Getter<Boolean> active, Getter<Boolean> visible){
		addAction(icon, name, run, active, visible, false);
	}
	
	public void addAction(int icon, String name, Runnable run, Getter<Boolean> active, Getter<Boolean> visible, boolean golden){
		actions.add(new Action(icon, name, run, active, visible, new StaticGetter<Boolean>(golden)));
	}
	
	public void addAction(int icon, String name, Runnable run, Getter<Boolean> active, Getter<Boolean> visible, Getter<Boolean> golden){
		actions.add(new Action(icon, name, run, active, visible, golden));
	}
	
	/**
	 * Draws the icon at the given position.
	 * @param x
	 * @param y
	 * @param w width
	 * @param h height
	 * @param skin
	 * @return width consumption on the X-Axis
	 */
	protected int drawIcon(int x, int y, int w, int h, Skin skin){
		// A numeric icon takes priority over an abstract one, and with neither set no width is
		// used. The numeric image is stretched to at least h wide.
		if(icon < 0 && abstractIcon == null){
			return 0;
		}else if(icon >= 0){
			int imageWidth = (int)Resources.IMAGE_WORLD.getWidth(icon);
			imageWidth = Math.max(imageWidth, h);
			skin.engine.drawImage(Resources.IMAGE_WORLD, x, y, imageWidth, h, 0.5f, 0.5f, icon);
			return imageWidth;
		}else{
			int imageWidth = abstractIcon.getWidth();
			int imageHeight = abstractIcon.getHeight();
			// The abstract icon is centred in a box at least h wide. With h 40 and a 24×24 icon,
			// usedW is 40 and the icon is drawn at x+8, y+8.
			int usedW = Math.max(h, imageWidth);
			abstractIcon.draw(skin.engine, x + (usedW - imageWidth)/2, y + (h - imageHeight)/2, imageWidth, imageHeight);
			return usedW;
		}
	}
	
	/**
	 * The two setIcon overloads are mutually exclusive. Each one clears the other kind of icon.
	 */
	public void setIcon(int icon){
		this.icon = icon;
		this.abstractIcon = null;
	}
	
	public void setIcon(Icon icon){
		this.icon = -1;
		this.abstractIcon = icon;
	}
	
	public void setBackground(Color bg){
		this.background = bg;
	}

	@Override
	public final void draw(boolean selected, int index, int x, int y, int w, int h, Skin skin) {
		// A hidden row draws nothing, and getHeight reports 0 for it, so it takes no space.
		if(visibility != null && !visibility.get()){
			return;
		}
		if(background != null){
			drawBackground(false, index, x, y, w, h, skin, background, background);
		}else{
			drawBackground(false, index, x, y, w, h, skin);
		}
		Image font = skin.fontDefault;
		Image fontSmall = skin.fontSmall;
		Engine engine = skin.engine;
		
		// The full width is saved before the icon shrinks w, so onClick can measure from the row's
		// right edge.
		width = w;
		int iconWidth = drawIcon(x, y, h, h, skin);
		x += iconWidth;
		w -= iconWidth;
		engine.setColor(titleColor.get());
		engine.drawText(font, title.get(), x, y+5);
		engine.setColor(subTitleColor.get());
		engine.drawText(fontSmall, subTitle.get(), x, y+20);
		
		int actionX = w;
		
		// Actions are placed from right to left in 51-unit steps, skipping invisible ones. With
		// 300 units left after the icon, the last two visible actions start at 249 and 198, then
		// shift by x-2.
		for(int i = actions.size()-1; i >= 0; i--){
			Action action = actions.get(i);
			if(action.isVisible()){
				actionX -= ACTION_WIDTH + 1;
				drawAction(engine, action.icon, action.name, fontSmall, actionX + x - 2, y + 2, ACTION_WIDTH, h - 6, action.isActive(), action.golden.get());
			}
		}
		
		engine.setColor(Colors.WHITE);
	}
	
	private void drawAction(Engine engine, int icon, String text, Image font, int x, int y, int w, int h, boolean active, boolean golden){
		// Inactive actions are drawn at transparency 100 instead of 255 but are still shown.
		engine.setTransparency(active ? 255 : 100);
		engine.setColor(Colors.WHITE);
		cmd.setGolden(golden);
		cmd.setSize(w, h);
		cmd.draw(x - cmd.getX(), y);
		engine.drawImage(Resources.IMAGE_WORLD, x, y-2, w, h, 0.5f, 0.25f, icon);
		engine.setColor(Colors.BLACK);
		
		float textWidth = font.getWidth(text);
		// Labels wider than the button less 4 are scaled down to fit. A 92-wide label on a 50-wide
		// button gets a factor of 46/92 = 0.5.
		if(textWidth > w - 4){
			float f = (w - 4) / textWidth;
			engine.setScale(f, f);
		}
		
		engine.drawText(font, text, x, y+1, w, h, 0.5f, 0.9f);
		// Scale and transparency are reset so later drawing is not affected.
		engine.setScale(1, 1);
		engine.setTransparency(255);
	}

	@Override
	public int getHeight(boolean selected) {
		if(visibility != null && !visibility.get()){
			return 0;
		}
		return 40;
	}
	
	@Override
	public void onClick(int x, int y) {
		int actionX = width;
		for(int i = actions.size()-1; i >= 0; i--){
			Action action = actions.get(i);
			if(action.isVisible()){
				actionX -= ACTION_WIDTH + 1;
				// The 1-unit gaps between buttons hit nothing. Because the ranges do not overlap,
				// at most one action runs, and only if it is active.
				if(x >= actionX && x < actionX + ACTION_WIDTH && action.isActive()){
					action.run.run();
				}
			}
		}
	}
	
	private static class Action{
		int icon;
		String name;
		Runnable run;
		Getter<Boolean> active;
		Getter<Boolean> visible;
		Getter<Boolean> golden;
		
		Action(int icon, String name, Runnable run, Getter<Boolean> active, Getter<Boolean> visible, Getter<Boolean> golden){
			this.icon = icon;
			this.name = name;
			this.run = run;
			this.active = active;
			this.visible = visible;
			this.golden = golden;
		}
		
		public boolean isActive(){
			// A null getter means the action is always active; the same holds for visibility
			// below.
			return active != null ? active.get() : true;
		}
		
		public boolean isVisible(){
			return visible != null ? visible.get() : true;
		}
	}
	
	public static interface Icon {
		public int getWidth();
		public int getHeight();
		public int draw(Engine engine, int x, int y, int w, int h);
	}

}
