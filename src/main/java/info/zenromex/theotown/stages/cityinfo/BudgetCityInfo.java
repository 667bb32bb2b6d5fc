/*
 * Builds the city budget tab: an optional row of money-purchase buttons above a scrolling list of
 * income rows, spending rows and their totals. The purchase row appears only when the game mode
 * lacks infinite money and the build is not premium. Each button opens a BuyOrVideoDialog whose
 * success callback adds the amount to the DefaultBudget, plays a sound and shows an overlay event.
 * The list is made of private ListItem subclasses styled through ListItemColorStyle, and the three
 * total rows recompute their sums from the shared item lists on every draw. BudgetListItem also
 * draws a percentage modifier control and changes it on click.
 */
package info.zenromex.theotown.stages.cityinfo;

import info.zenromex.theotown.GameHandler;
import info.zenromex.theotown.components.BudgetItem;
import info.zenromex.theotown.components.DefaultBudget;
import info.zenromex.theotown.crossplatform.TheoTown;
import info.zenromex.theotown.map.City;
import info.zenromex.theotown.resources.Resources;
import info.zenromex.theotown.resources.SoundPlayer;
import info.zenromex.theotown.resources.SoundType;
import info.zenromex.theotown.ui.BuyOrVideoDialog;
import info.zenromex.theotown.ui.IconButton;
import info.zenromex.theotown.ui.SuccessOverlay;
import info.zenromex.theotown.util.Localizer;
import info.zenromex.theotown.util.StringFormatter;

import io.fenvatix.stapel2d.drawing.Color;
import io.fenvatix.stapel2d.drawing.Colors;
import io.fenvatix.stapel2d.drawing.Image;
import io.fenvatix.stapel2d.gamestack.GameStack;
import io.fenvatix.stapel2d.gamestack.Stage;
import io.fenvatix.stapel2d.gamestack.Stapel2DGameContext;
import io.fenvatix.stapel2d.gamestack.Translator;
import io.fenvatix.stapel2d.gui.ElementLine;
import io.fenvatix.stapel2d.gui.Gadget;
import io.fenvatix.stapel2d.gui.Label;
import io.fenvatix.stapel2d.gui.ListBox;
import io.fenvatix.stapel2d.gui.ListItem;
import io.fenvatix.stapel2d.gui.Master;
import io.fenvatix.stapel2d.gui.Skin;
import io.fenvatix.stapel2d.util.Setter;

import java.util.ArrayList;
import java.util.List;

public class BudgetCityInfo extends CityInfo
{
	@Override
	public int getIcon()
	{
		return Resources.ICON_MONEY;
	}

	@Override
	public int getTitleId(City city)
	{
		// The title text id depends on whether the game mode has infinite money.
		return city.getGameMode().hasInfinityMoney() ? 703 : 785;
	}
	
	/**
	 * The label sits 15 pixels above the parent's content area, and its text and colour are
	 * recomputed on each getText or getColor call, so it follows the current estate without being
	 * rebuilt.
	 */
	public static Label createEstateLabel(Gadget parent, final DefaultBudget budget, final Translator translator)
	{
		return new Label("", 0, -15, parent.getClientWidth(), 15, parent)
		{
			@Override
			public String getText()
			{
				return StringFormatter.format(translator.translate(2058), Localizer.localizeMoney(budget.getEstate()));
			}
			
			@Override
			public Color getColor()
			{
				// An estate of exactly zero is shown in red, as is any negative one.
				return budget.getEstate() > 0 ? Colors.DARK_GREEN : Colors.DARK_RED;
			}
		};
	}

	@Override
	public void build(City city, Gadget parent, final Stapel2DGameContext context, final GameStack gameStack)
	{
		int y = 0;
		
		// Component 0 is cast to DefaultBudget, so a city whose component 0 is of another type
		// fails here with a ClassCastException.
		final DefaultBudget budget = (DefaultBudget) city.getComponent(0);
		if (!city.getGameMode().hasInfinityMoney() && !TheoTown.PREMIUM)
		{
			// The 30-pixel button row takes the top of the parent, and y is advanced by 30
			// afterwards so the list starts below it.
			ElementLine line = new ElementLine(0, 1, 0, y, parent.getClientWidth(), 30, parent);
			// The returned label is not kept in a variable.
			createEstateLabel(parent, budget, context);
			
			// The amounts, diamond prices and icons are parallel arrays, matched by index.
			long[] amounts = { 15000L, 100000L, 1000000L };
			int[] diamondPrices = { 20, 100, 1200 };
			// Each offer is raised to whatever the budget would give for that diamond price, so
			// the fixed values act as floors. For example, if 20 diamonds buy 12000 the button
			// still offers 15000, but if they buy 20000 it offers 20000.
			for (int i = 0; i < diamondPrices.length; i++)
				amounts[i] = Math.max(amounts[i], budget.getMoneyForDiamonds(diamondPrices[i]));
			
			int[] icons = { Resources.ICON_GAMEMODE_HARD, Resources.ICON_GAMEMODE_MIDDLE, Resources.ICON_GAMEMODE_EASY };
			
			for (int i = 0; i < amounts.length; i++)
			{
				// The values are copied into final locals so that each anonymous button and dialog
				// captures the values of its own loop iteration.
				final long amount = amounts[i];
				final int diamondPrice = diamondPrices[i];
				new IconButton(icons[i], StringFormatter.format(context.translate(165), Localizer.localizeMoney(amount)), 0, 0, 0, line.getClientHeight(), line.getThirdPart())
				{
					@Override
					protected void onClick()
					{
						super.onClick();
						// The dialog receives the diamond price, a Runnable that grants the money
						// on success, and a Setter that lets it push a stage onto the game stack.
						new BuyOrVideoDialog(Resources.ICON_MONEY, StringFormatter.format(context.translate(165), Localizer.localizeMoney(amount)), StringFormatter.format(context.translate(1533), Localizer.localizeMoney(amount)), (Master) this.parent.getAbsoluteParent(), diamondPrice, new Runnable()
						{
							@Override
							public void run()
							{
								// BudgetCityInfo.this is needed because this code sits inside
								// three nested anonymous classes.
								BudgetCityInfo.this.playSound();
								budget.earn(amount);
								SuccessOverlay.getInstance().addEvent(1, amount);
							}
						}, new Setter<Stage>()
						{
							@Override
							public void set(Stage value)
							{
								gameStack.push(value);
							}
						}, context, "get " + amount + " money", "Earn_Money").setVisible(true);
					}
				};
			}
			y += 30;
		}
		
		// Income and spendings
		ListBox listBox = new ListBox(0, y, parent.getClientWidth(), parent.getClientHeight() - y, parent);
		final List<BudgetItem> incomeItems = budget.getIncomeItems(true);
		final List<BudgetItem> spendingItems = budget.getSpendingItems(true);
		
		// Combine lists
		final List<BudgetItem> items = new ArrayList<BudgetItem>();
		// Income and spending items are also joined into one list, which only the overall total
		// row uses.
		for (int i = 0; i < incomeItems.size(); i++)
		{
			items.add(incomeItems.get(i));
		}
		for (int i = 0; i < spendingItems.size(); i++)
		{
			items.add(spendingItems.get(i));
		}
		
		// Income
		ListItemColorStyle greenStyle = new ListItemColorStyle();
		greenStyle.bg0 = new Color(245, 255, 245);
		greenStyle.bg1 = new Color(230, 255, 220);
		greenStyle.text = new Color(0, 50, 0);
		addCategory(context.translate(407), listBox, greenStyle);
		addTopic(context.translate(1742), listBox, greenStyle);
		// The first nine income items are added whether or not they are visible, so incomeItems
		// must hold at least nine entries or get throws IndexOutOfBoundsException.
		for (int i = 0; i < 9; i++)
		{
			BudgetItem item = incomeItems.get(i);
			listBox.addItem(new BudgetListItem(item, context, greenStyle));
			
			// Separators after indices 2 and 5 split the nine fixed rows into three groups of
			// three.
			if (i == 2 || i == 5)
			{
				listBox.addItem(new EmptyListItem());
				listBox.addItem(new BlackLineItem());
			}
		}
		listBox.addItem(new EmptyListItem());
		listBox.addItem(new BlackLineItem());

		// Income continued
		for (int i = 9; i < incomeItems.size(); i++)
		{
			BudgetItem item = incomeItems.get(i);
			// Visibility is checked only while the list is built, so an item that becomes visible
			// later does not appear until build runs again.
			if (item.isVisible())
				listBox.addItem(new BudgetListItem(item, context, greenStyle));
		}
		listBox.addItem(new EmptyListItem());
		listBox.addItem(new BlackLineItem());
		// The total row wraps a synthetic BudgetItem. Its amount sums every income item, including
		// hidden ones, each time the row is drawn.
		listBox.addItem(new BudgetListItem(new BudgetItem(budget)
		{
			@Override
			public long getAmount()
			{
				int amount = 0;
				for (BudgetItem item : incomeItems)
				{
					amount += item.getAmount();
				}
				// Income is doubled while double-income days remain. For example, items summing to
				// 500 show a total of 1000.
				if (GameHandler.getInstance().getDoubleIncomeDays() > 0)
					amount *= 2;
				return amount;
			}

			@Override
			public String getNameRaw()
			{
				return null;
			}

			@Override
			public int getNameId()
			{
				// A non-zero name id makes BudgetListItem use the translated name, so the null raw
				// name is never used.
				return 1792;
			}
		}, context, greenStyle));
		
		// Spendings
		ListItemColorStyle redStyle = new ListItemColorStyle();
		redStyle.bg0 = new Color(255, 245, 245);
		redStyle.bg1 = new Color(255, 230, 220);
		redStyle.text = new Color(50, 0, 0);
		addCategory(context.translate(1878), listBox, redStyle);
		// Only spending items that are visible at build time get a row, but the spending total
		// below still sums all of them.
		for (BudgetItem item : spendingItems)
		{
			if (item.isVisible())
				listBox.addItem(new BudgetListItem(item, context, redStyle));
		}
		listBox.addItem(new EmptyListItem());
		listBox.addItem(new BlackLineItem());
		listBox.addItem(new BudgetListItem(new BudgetItem(budget)
		{
			@Override
			public long getAmount()
			{
				int amount = 0;
				for (BudgetItem item : spendingItems)
				{
					amount += item.getAmount();
				}
				return amount;
			}

			@Override
			public String getNameRaw()
			{
				return null;
			}

			@Override
			public int getNameId()
			{
				return 1607;
			}
		}, context, redStyle));
		
		// Overall
		listBox.addItem(new BlackLineItem());
		listBox.addItem(new BlackLineItem());
		// The overall figure sums income and spending together. For example, with income of 1000
		// and a combined sum of 600 during double-income days, it shows 1600.
		listBox.addItem(new BudgetListItem(new BudgetItem(budget)
		{
			@Override
			public long getAmount()
			{
				int overall = 0;
				for (BudgetItem item : items)
				{
					overall += item.getAmount();
				}
				// Income counts twice while double-income days remain, as in the income total.
				if (GameHandler.getInstance().getDoubleIncomeDays() > 0)
				{
					for (BudgetItem item : incomeItems)
					{
						overall += item.getAmount();
					}
				}
				return overall;
			}

			@Override
			public String getNameRaw()
			{
				return null;
			}

			@Override
			public int getNameId()
			{
				return 1391;
			}
		}, context, greenStyle)
		{
			@Override
			public void draw(boolean even, int pos, int x, int y, int width, int height, Skin skin)
			{
				// The style is picked on every draw from the sign of the current total, so a zero
				// balance is green and a negative one is red.
				colorStyle = item.getAmount() >= 0 ? greenStyle : redStyle;
				super.draw(even, pos, x, y, width, height, skin);
			}
		});
	}
	
	private void playSound()
	{
		SoundPlayer.getInstance().play(Resources.SOUND_MONEY, SoundType.UI);
	}
	
	/**
	 * Appends a 30-pixel heading row drawn with the style passed by the caller.
	 */
	private void addCategory(String title, ListBox listBox, ListItemColorStyle style)
	{
		ListItemColorStyle colorStyle = new ListItemColorStyle();
		colorStyle.bg0 = Colors.WHITE;
		colorStyle.bg1 = Colors.MARINE_BLUE_LIGHT;
		colorStyle.text = Colors.BLACK;
		
		listBox.addItem(new CategoryListItem(title, style));
	}
	
	private void addTopic(String title, ListBox listBox, ListItemColorStyle style)
	{
		listBox.addItem(new TopicListItem(title, style));
	}
	
	/**
	 * Takes 2 pixels of height but paints a 1-pixel black rule, leaving a 1-pixel gap below it.
	 */
	private class BlackLineItem extends ListItem
	{
		public BlackLineItem()
		{
			super("");
		}

		@Override
		public int getHeight(boolean even)
		{
			return 2;
		}

		@Override
		public void draw(boolean even, int pos, int x, int y, int width, int height, Skin skin)
		{
			skin.engine.setColor(Colors.BLACK);
			skin.engine.drawImage(Resources.IMAGE_WORLD, x, y, width, 1, Resources.FRAME_RECT);
			// The skin's default colour is restored so that rows drawn later are not tinted black.
			skin.engine.setColor(skin.colorDefault);
		}
	}
	
	/**
	 * Takes a position in the list, but it has zero height and draws nothing.
	 */
	private class EmptyListItem extends ListItem
	{
		public EmptyListItem()
		{
			super("");
		}

		@Override
		public void draw(boolean selected, int index, int x, int y, int w, int h, Skin skin)
		{
			// Do nothing
		}

		@Override
		public int getHeight(boolean even)
		{
			return 0;
		}
	}
	
	/**
	 * bg0 and bg1 are the two colours passed to drawBackground, and text is the colour used for
	 * labels.
	 */
	private class ListItemColorStyle
	{
		private Color bg0;
		private Color bg1;
		private Color text;
	}
	
	/**
	 * One row with the item name on the left, the localized amount on the right and, for
	 * modifiable items, a minus/percent/plus control 100 pixels from the right edge.
	 */
	private class BudgetListItem extends ListItem
	{
		protected BudgetItem item;
		protected ListItemColorStyle colorStyle;
		/**
		 * modifierX is written by draw and read by onClick, so clicks use the position from the
		 * most recent draw; it is 0 until the row has been drawn once.
		 */
		protected int modifierX;
		
		public BudgetListItem(BudgetItem item, Stapel2DGameContext context, ListItemColorStyle colorStyle)
		{
			super(context.translate(item.getNameId()));
			// A name id of 0 means the item has no translation, so its raw name replaces the
			// translated text.
			if (item.getNameId() == 0)
				text = item.getNameRaw();
			this.item = item;
			this.colorStyle = colorStyle;
		}
		
		@Override
		public void draw(boolean even, int pos, int x, int y, int width, int height, Skin skin)
		{
			drawBackground(false, pos, x, y, width, height, skin, colorStyle.bg0, colorStyle.bg1);
			
			Image font = skin.fontDefault;
			// The row text is used as a format pattern, filled with item.getExtra().
			String text = String.format(this.text, item.getExtra());
			int th = Math.round(skin.fontDefault.getHeight(' '));
			float tx = 5 + x;
			// The text is centred vertically. With a row height of 20 and a font height of 10, ty
			// is y + 5.
			float ty = y + (height - th) / 2;
			skin.engine.setColor(colorStyle.text);
			skin.engine.drawText(skin.fontDefault, text, tx, ty);
			text = Localizer.localizeMoney(item.getAmount());
			// The amount is right-aligned with 5 pixels of padding.
			tx = x + width - 5 - font.getWidth(text);
			skin.engine.drawText(skin.fontDefault, text, tx, ty);
			
			if (item.isModifyable())
			{
				modifierX = getModifierX(width);
				skin.engine.setColor(Colors.BLACK);
				// The modifier is stored in tenths of a percent. For example, 125 prints as 12.5%,
				// and the grouping flag adds locale separators, so 12345 prints as 1,234.5%.
				text = String.format("%1$,.1f%%", item.getModifyable() / 10f);
				tx = x + modifierX - font.getWidth(text) / 2f;
				skin.engine.drawText(skin.fontDefault, text, tx, ty);
				
				skin.engine.setColor(Colors.MARINE_BLUE);
				// The minus is placed one " -" width left of the percentage text, and the plus one
				// space width to its right.
				tx = x + modifierX - font.getWidth(text) / 2f - font.getWidth(" -");
				skin.engine.drawText(skin.fontDefault, "-", tx, ty);
				tx = x + modifierX + font.getWidth(text) / 2f + font.getWidth(" ");
				skin.engine.drawText(skin.fontDefault, "+", tx, ty);
			}
			skin.engine.setColor(skin.colorDefault);
		}
		
		@Override
		public int getHeight(boolean even)
		{
			return 20;
		}
		
		@Override
		public void onClick(int mx, int my)
		{
			if (item.isModifyable())
			{
				int x = mx - modifierX;
				// A click counts only within 30 pixels of the modifier centre. Left of the centre
				// it decrements; at or right of it, it increments. For example, with a width of
				// 400, modifierX is 300, and a click at 280 gives -20, which decrements.
				if (Math.abs(x) <= 30)
				{
					SoundPlayer.getInstance().play(Resources.SOUND_CLICK, SoundType.UI);
					if (x < 0)
						item.decrementModifyable();
					else 
						item.incrementModifyable();
				}
			}
		}
		
		/**
		 * The control's centre sits a fixed 100 pixels from the right edge at any row width.
		 */
		private int getModifierX(int w)
		{
			return w - 100;
		}
	}

	private class CategoryListItem extends ListItem
	{
		private ListItemColorStyle style;

		public CategoryListItem(String text, ListItemColorStyle style)
		{
			super(text);
			this.style = style;
		}

		@Override
		public int getHeight(boolean even)
		{
			return 30;
		}

		@Override
		public void draw(boolean even, int pos, int x, int y, int width, int height, Skin skin)
		{
			drawBackground(false, pos, x, y, width, height, skin, style.bg0, style.bg1);
			skin.engine.setColor(style.text);
			skin.engine.drawText(skin.fontDefault, text, x, y, width, height, 0.5f, 0.5f);
			skin.engine.setColor(skin.colorDefault);
		}
	}

	/**
	 * A 20-pixel sub-heading row with text inset 5 pixels from the left and centred vertically,
	 * using the same arithmetic as BudgetListItem.
	 */
	private class TopicListItem extends ListItem
	{
		private ListItemColorStyle style;

		public TopicListItem(String text, ListItemColorStyle style)
		{
			super(text);
			this.style = style;
		}

		@Override
		public int getHeight(boolean even)
		{
			return 20;
		}

		@Override
		public void draw(boolean even, int pos, int x, int y, int width, int height, Skin skin)
		{
			drawBackground(false, pos, x, y, width, height, skin, style.bg0, style.bg1);
			
			Math.round(skin.fontDefault.getWidth(' '));
			int th = Math.round(skin.fontDefault.getHeight(' '));
			int tx = x + 5;
			int ty = y + (height - th) / 2;
			skin.engine.setColor(style.text);
			skin.engine.drawText(skin.fontDefault, text, tx, ty);
			skin.engine.setColor(skin.colorDefault);
		}
	}

	@Override
	public String getTag()
	{
		// CityInfoAction builds its command string from this tag.
		return "BudgetCityInfo";
	}
	
	@Override
	public String toString()
	{
		return "Budget";
	}
}
