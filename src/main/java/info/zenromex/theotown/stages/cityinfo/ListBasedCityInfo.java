/*
 * Base for city info pages shown as a single list: build creates a ListBox filling the parent's
 * client area, and the protected add methods append rows to it in call order. Subclasses must call
 * super.build before any add method, because every add method writes to listBox. Rows are
 * anonymous ListItems that draw their own text and icons with the skin, then reset the engine
 * color to skin.colorDefault. Category rows are 30 pixels high, separators 3, and clickable rows
 * grow when they have a description.
 */
package info.zenromex.theotown.stages.cityinfo;

import info.zenromex.theotown.map.City;
import info.zenromex.theotown.resources.Resources;

import io.fenvatix.stapel2d.drawing.Color;
import io.fenvatix.stapel2d.drawing.Colors;
import io.fenvatix.stapel2d.drawing.Image;
import io.fenvatix.stapel2d.gamestack.GameStack;
import io.fenvatix.stapel2d.gamestack.Stapel2DGameContext;
import io.fenvatix.stapel2d.gui.Gadget;
import io.fenvatix.stapel2d.gui.ListBox;
import io.fenvatix.stapel2d.gui.ListItem;
import io.fenvatix.stapel2d.gui.Skin;
import io.fenvatix.stapel2d.util.Getter;

public abstract class ListBasedCityInfo extends CityInfo {
	
	protected ListBox listBox;

	@Override
	public void build(City city, Gadget parent, Stapel2DGameContext context, GameStack gameStack) {
		// Each build assigns a fresh ListBox sized to the parent's client width and height.
		listBox = new ListBox(0, 0, parent.getClientWidth(), parent.getClientHeight(), parent);
	}

	protected void addCategory(String text) {
		addClickableCategory(text, 0, null);
	}
	
	protected void addClickableCategory(String text, final int icon, final Runnable onClick) {
		listBox.addItem(new ListItem(text) {
			
			@Override
			public void draw(boolean selected, int index, int x, int y, int w, int h, Skin skin) {
				// Passing false draws the background as unselected, so rows never show a selection
				// highlight.
				drawBackground(false, index, x, y, w, h, skin);
				
				skin.engine.setColor(skin.colorFontDefault);
				drawText(skin, skin.fontDefault, text, x + 2, y, w - 4, h, 0.5f, 0.5f, false);
				if(icon != 0) {
					Image image = Resources.IMAGE_WORLD;
					float iconWidth = image.getWidth(icon);
					float iconHeight = image.getHeight(icon);					
					skin.engine.setColor(Colors.WHITE);
					// The icon sits 4 pixels from the right edge and is vertically centered; for h
					// = 30 and an icon 16 high, it is drawn at y + 7.
					skin.engine.drawImage(image, x + w - 4 -iconWidth, y + (h - iconHeight) / 2, icon);
				}
				// Restores the skin's default color so later drawing is not tinted by the text
				// color.
				skin.engine.setColor(skin.colorDefault);
			}
			
			@Override
			public int getHeight(boolean selected) {
				return 30;
			}
			
			@Override
			public void onClick(int x, int y) {
				super.onClick(x, y);
				
				if(onClick != null)
					onClick.run();
			}
		});
	}
	
	protected void addClickableCategory(final String[] textParts, final int icon, final Runnable onClick) {
		// Fewer than three parts throw; parts beyond the third are ignored.
		if(textParts.length < 3)
			throw new IllegalArgumentException("You have to provide 3 text parts");
		
		listBox.addItem(new ListItem("") {
			
			@Override
			public void draw(boolean selected, int index, int x, int y, int w, int h, Skin skin) {
				drawBackground(false, index, x, y, w, h, skin);
				
				skin.engine.setColor(skin.colorFontDefault);
				Image font = skin.fontDefault;
				int middleWidth = Math.round(font.getWidth(textParts[1]));
				
				// The middle part is centered on the row and the outer parts hug its edges: with x
				// = 0, w = 200 and a middle part 40 wide, the first part ends at 80, the middle
				// starts at 80 and the third starts at 120.
				drawText(skin, font, textParts[0], x + w / 2 - middleWidth / 2, y, 0, h, 1.0f, 0.5f, false);
				drawText(skin, font, textParts[1], x + w / 2 - middleWidth / 2, y, 0, h, 0.0f, 0.5f, false);
				drawText(skin, font, textParts[2], x + w / 2 + middleWidth / 2, y, 0, h, 0.0f, 0.5f, false);
				if(icon != 0) {
					Image image = Resources.IMAGE_WORLD;
					float iconWidth = image.getWidth(icon);
					float iconHeight = image.getHeight(icon);					
					skin.engine.setColor(Colors.WHITE);
					skin.engine.drawImage(image, x + w - 4 -iconWidth, y + (h - iconHeight) / 2, icon);
				}
				skin.engine.setColor(skin.colorDefault);
			}
			
			@Override
			public int getHeight(boolean selected) {
				return 30;
			}
			
			@Override
			public void onClick(int x, int y) {
				super.onClick(x, y);
				if(onClick != null)
					onClick.run();
			}
		});
	}
	
	/**
	 * The shorter overloads all end in the three-argument form, using an empty value and the
	 * skin's default font color when these are not given.
	 */
	protected void addItem(final String text) {
		addItem(text, "");
	}
	
	protected void addItem(final String text, Color color) {
		addItem(text, "", color);
	}
	
	protected void addItem(final String text, final String dedicatedValue) {
		addItem(text, dedicatedValue, listBox.getSkin().colorFontDefault);
	}
	
	protected void addSpace() {
		// A row with empty text and value, used as vertical spacing.
		addItem("", "");
	}
	
	protected void addItem(final String text, final String dedicatedValue, final Color color) {
		listBox.addItem(new ListItem(text) {
			
			private final static int BORDER = 4;
			
			@Override
			public void draw(boolean selected, int index, int x, int y, int w, int h, Skin skin) {
				drawBackground(false, index, x, y, w, h, skin);
				
				skin.engine.setColor(color);
				// Text is left-aligned and the value right-aligned, within the row width minus a
				// 4-pixel border on each side.
				drawText(skin, skin.fontDefault, text, x + BORDER, y, w - 2 * BORDER, h, 0.0f, 0.5f, false);
				drawText(skin, skin.fontDefault, dedicatedValue, x + BORDER, y, w - 2 * BORDER, h, 1.0f, 0.5f, false);
				skin.engine.setColor(skin.colorDefault);
			}
		});
	}
	
	protected void addClickableItem(final Getter<String> textSrc, final Getter<String> descSrc, final Color color, final int icon, final Runnable onClick) {
		listBox.addItem(new ListItem(null) {
			
			final static int BORDER = 4;
			
			String desc;
			
			@Override
			public void draw(boolean selected, int index, int x, int y, int w, int h, Skin skin) {
				drawBackground(false, index, x, y, w, h, skin);
				
				if(color != null)
					skin.engine.setColor(color);
				else
					skin.engine.setColor(listBox.getSkin().colorFontDefault);
				
				// textSrc is read on every draw, so the row follows changes to its source; the
				// text sits at the top-left corner, leaving room for a description below.
				drawText(skin, skin.fontDefault, textSrc.get(), x + 4, y + 4, 0, 0, 0.0f, 0.0f, false);
				// desc keeps the last value read, and stays null when no descSrc is given.
				if(descSrc != null)
					desc = descSrc.get();
				
				Image image = Resources.IMAGE_WORLD;
				float iconWidth = image.getWidth(icon);
				float iconHeight = image.getHeight(icon);
				
				// The description's top is one small-font height above y + h - 2, which places it
				// near the bottom edge.
				if(desc != null)
					drawText(skin, skin.fontSmall, desc, x + 4, y + h - 4 - (int) skin.fontSmall.getHeight(0) + 2, 0, 0, 0.0f, 0.0f, false);
				
				skin.engine.setColor(Colors.WHITE);
				skin.engine.drawImage(image, x + w - 4 -iconWidth, y + (h - iconHeight) / 2, icon);
				skin.engine.setColor(skin.colorDefault);
			}
			
			@Override
			public void onClick(int x, int y) {
				super.onClick(x, y);
				
				if(onClick != null)
					onClick.run();
			}
			
			@Override
			public int getHeight(boolean selected) {
				// Adds the small font height plus 2 pixels when descSrc currently returns text,
				// matching the extra line that draw paints.
				return super.getHeight(selected) + ((descSrc != null && descSrc.get() != null) ? (int) Resources.skin.fontSmall.getHeight(0) + 2 : 0);
			}
		});
	}
	
	protected void addSeparator() {
		listBox.addItem(new ListItem(null) {
			
			@Override
			public int getHeight(boolean selected) {
				return 3;
			}

			@Override
			public void draw(boolean selected, int index, int x, int y, int w, int h, Skin skin) {
				drawBackground(false, index, x, y, w, h, skin);
				
				skin.engine.setColor(Colors.BLACK);
				skin.engine.drawImage(Resources.IMAGE_WORLD, x, y + 1, w, 1, Resources.FRAME_RECT);
				skin.engine.setColor(skin.colorDefault);
			}
		});
		listBox.addItem(new ListItem(null) {
			
			@Override
			public boolean isVisible() {
				return false;
			}
		});
	}
	
	/**
	 * The ratio is a percentage divided by 100 before interpolation, so 25 becomes 0.25 between
	 * dark green and dark red.
	 */
	protected Color colorForRatioInPercentBad(float ratio) {
		return Colors.interpolateLight(new Color(0,0,0), ratio / 100, Colors.DARK_GREEN, Colors.DARK_RED);
	}
	
}
