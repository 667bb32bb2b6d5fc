/*
 * Shows a city's loans: a row offering one fixed loan, a label with the summed loan total and the
 * loan count against the maximum, and a list with one row per current loan. build caches the
 * city's budget and date components and the context, which update and LoanItem read later, so
 * build must run before either of them. update rebuilds the list and the label from the budget's
 * loan list; it runs at the end of build, after a loan is taken and after one is paid back. Each
 * LoanItem draws its loan's amount, remaining time and pay-back price, and pays the loan back when
 * its right-edge icon is clicked while the budget can cover the price.
 */
package info.zenromex.theotown.stages.cityinfo;

import info.zenromex.theotown.components.DefaultBudget;
import info.zenromex.theotown.components.DefaultDate;
import info.zenromex.theotown.map.City;
import info.zenromex.theotown.map.components.Loan;
import info.zenromex.theotown.resources.Resources;
import info.zenromex.theotown.resources.SoundPlayer;
import info.zenromex.theotown.resources.SoundType;
import info.zenromex.theotown.ui.FilledRect;
import info.zenromex.theotown.ui.IconButton;
import info.zenromex.theotown.util.Localizer;

import io.fenvatix.stapel2d.drawing.Colors;
import io.fenvatix.stapel2d.drawing.Engine;
import io.fenvatix.stapel2d.drawing.Image;
import io.fenvatix.stapel2d.gamestack.GameStack;
import io.fenvatix.stapel2d.gamestack.Stapel2DGameContext;
import io.fenvatix.stapel2d.gui.Gadget;
import io.fenvatix.stapel2d.gui.Label;
import io.fenvatix.stapel2d.gui.ListBox;
import io.fenvatix.stapel2d.gui.ListItem;
import io.fenvatix.stapel2d.gui.Panel;
import io.fenvatix.stapel2d.gui.Skin;
import io.fenvatix.stapel2d.gui.TextFrame;

public class LoanCityInfo extends CityInfo {

	private City city;
	/**
	 * City component 0 cast to DefaultBudget; update and every LoanItem read loans, pay-back
	 * prices and affordability from it.
	 */
	private DefaultBudget budget;
	/**
	 * City component 1, used only to get the current absolute day when computing a loan's
	 * remaining time.
	 */
	private DefaultDate date;
	private Stapel2DGameContext context;
	private Label lblOverall;
	private ListBox listBox;

	public LoanCityInfo() {
	}

	@Override
	public int getTitleId(City city) {
		return 1874;
	}

	@Override
	public void build(City city, Gadget parent, Stapel2DGameContext context, GameStack gameStack) {
		this.city = city;
		budget = (DefaultBudget) city.getComponent(0);
		date = (DefaultDate) city.getComponent(1);
		this.context = context;

		BudgetCityInfo.createEstateLabel(parent, budget, context);

		// Stacks its children top to bottom in insertion order, the first at y=2 and each next one
		// 1 pixel below the previous; a 35-high loan row covers y 2 to 36, so the loans panel
		// starts at 38.
		Gadget lineLayout = new Gadget(0, 0, parent.getClientWidth(), parent.getClientHeight(), parent) {
			@Override
			public void layout() {
				int y = 2;
				for (Gadget child : children) {
					child.setPosition(child.getX(), y);
					y += child.getHeight() + 1;
				}

				super.layout();
			}
		};

		// The description text is adapted to the terms of the offered loan
		Gadget lastPanel = addLoan(new int[] {Resources.ICON_LOAN_TAKE},
				context.translate(1120).replace("10", "20").replace("24", "96").replace("500", "240"), new String[] {
						context.translate(1276) }, new Runnable[] { new Runnable() {

					@Override
					public void run() {
						// The numbers 96 and 240 also appear in the description replacements
						// above, so changing the loan terms means changing that text as well.
						DefaultBudget budget = (DefaultBudget) city.getComponent(0);
						budget.addLoan(96, 20000, 240);
						// Refreshes at once so the new loan shows in the list and in the overall
						// total.
						update();
						playSound();
					}
				} }, new Availability() {
					@Override
					public boolean isAvailable() {
						// Evaluated whenever the button asks isVisible, so the button disappears
						// as soon as the budget reports that no further loan can be added.
						return ((DefaultBudget) city.getComponent(0)).canAddLoan();
					}
				}, lineLayout);

		// Takes the height left below the loan row, minus a 1-pixel gap, so the loans panel fills
		// the rest of the tab.
		Gadget loansPanel = new Panel(0, 0, lineLayout.getClientWidth(), lineLayout.getClientHeight() - lastPanel.getY()
				- lastPanel.getHeight() - 1, lineLayout);

		lblOverall = new Label("", 0, 0, loansPanel.getClientWidth(), 12, loansPanel);

		// Starts under the 12-pixel overall label and takes the panel's remaining height.
		listBox = new ListBox(0, 12, loansPanel.getClientWidth(), loansPanel.getClientHeight() - 12, loansPanel);

		update();
	}

	/**
	 * Builds one 35-high row: buttons are placed right to left from the right edge, each 120 wide,
	 * and the description fills the width left of them. With client width 300 and one icon, x ends
	 * at 180, the button sits at 180 and the text frame is 180 wide. icon, getText and action are
	 * indexed together, so each needs at least icon.length entries; a null availability keeps the
	 * buttons always visible.
	 */
	private Gadget addLoan(int[] icon, String text, String[] getText, final Runnable[] action, final Availability availability, Gadget parent) {
		Gadget panel = new Panel(0, 0, parent.getClientWidth(), 35, parent);
		panel.setPadding(1);

		int x = panel.getClientWidth();

		for (int i = 0; i < icon.length; i++) {
			final int index = i;
			IconButton button = new IconButton(icon[index], getText[index], 0, 0, 120, panel.getClientHeight(), panel) {
				@Override
				protected void onClick() {
					// A hidden button ignores clicks, so no loan can be taken while availability
					// says no.
					if (isVisible())
						action[index].run();
				}

				@Override
				public boolean isVisible() {
					return availability == null || availability.isAvailable();
				}
			};

			x -= button.getWidth();
			button.setPosition(x, 0);
		}

		// Light grey 1-pixel lines just above and below the client area frame the row.
		new FilledRect(0, -2, panel.getClientWidth(), 1, panel).setColor(Colors.LIGHT_GRAY);
		new FilledRect(0, panel.getClientHeight() + 1, panel.getClientWidth(), 1, panel).setColor(Colors.LIGHT_GRAY);

		if (text != null)
			new TextFrame(text, 0, 0, x, panel.getClientHeight(), panel).setFont(Resources.skin.fontSmall);

		return panel;
	}

	private void playSound() {
		SoundPlayer.getInstance().play(Resources.SOUND_MONEY, SoundType.UI);
	}

	/**
	 * Rebuilds from scratch on each call: removes every item, re-adds one LoanItem per loan while
	 * summing their estates into an int, then formats the label with that total, the loan count
	 * and the maximum count.
	 */
	private synchronized void update() {
		while (listBox.countItems() > 0) {
			listBox.removeItemIndex(0);
		}

		int overallLoan = 0;

		for (Loan loan : budget.getLoans()) {
			listBox.addItem(new LoanItem(loan));
			overallLoan += loan.getEstate();
		}

		lblOverall.setText(String.format(context.translate(1148), Localizer.localizeMoney(overallLoan),
				budget.getLoans().size(), budget.getMaxLoanCount()));
	}

	@Override
	public int getIcon() {
		return Resources.ICON_LOAN;
	}

	@Override
	public boolean isAvailable(City city) {
		// The tab is offered only when the game mode does not have infinite money.
		return !city.getGameMode().hasInfinityMoney();
	}

	@Override
	public String getTag() {
		return "LoanCityInfo";
	}

	@Override
	public String toString() {
		return "Loan";
	}

	private interface Availability {
		public boolean isAvailable();
	}

	private class LoanItem extends ListItem {
		private Loan loan;

		public LoanItem(Loan loan) {
			super("");
			this.loan = loan;
		}

		@Override
		public void draw(boolean selected, int index, int x, int y, int w, int h, Skin skin) {
			drawBackground(false, index, x, y, w, h, skin);

			Engine engine = skin.engine;
			Image img = Resources.IMAGE_WORLD;
			int px = x + 2;
			int py = y + 1;

			engine.setColor(skin.colorFontDefault);
			Image font = skin.fontDefault;

			String txt = Localizer.localizeMoney(loan.getEstate());
			engine.drawText(font, txt, px, py);
			py += font.getHeight(0);

			font = skin.fontSmall;

			// Days left until the loan's target day, split into 30-day months and leftover days;
			// 65 days gives 2 months and 5 days.
			int overallRemainingDays = (int) (loan.getTargetDay() - date.getAbsoluteDay());
			int remainingDays = overallRemainingDays % 30;
			int remainingMonths = overallRemainingDays / 30;

			txt = String.format(context.translate(1724), remainingDays, remainingMonths);
			engine.drawText(font, txt, px, py);
			py += font.getHeight(0);

			long payBackPrice = budget.getLoanPayBackPrice(loan);

			txt = String.format(context.translate(193), Localizer.localizeMoney(payBackPrice));
			// The price is green when affordable and red otherwise; the pay-back icon is drawn
			// only when affordable, 2 pixels from the right edge and centred vertically.
			engine.setColor(budget.canSpend(payBackPrice) ? Colors.DARK_GREEN : Colors.DARK_RED);
			engine.drawText(font, txt, px, py);

			if (budget.canSpend(payBackPrice)) {
				px = x + w - 2 - 26;
				py = y + (h - 26) / 2;
				engine.setColor(Colors.WHITE);
				engine.drawImage(img, px, py, Resources.ICON_LOAD_PAYBACK);
			}

			engine.setColor(skin.colorDefault);
		}

		@Override
		public int getHeight(boolean selected) {
			// Fixed 40-pixel row height; draw centres the 26-pixel pay-back icon within it.
			return 40;
		}

		@Override
		public void onClick(int x, int y) {
			// Clicks within the rightmost 26 pixels hit the pay-back icon; with client width 200,
			// any x from 174 upward counts. Affordability is checked again, so clicking where no
			// icon is drawn does nothing.
			if (listBox.getClientWidth() - x <= 26) {
				long price = budget.getLoanPayBackPrice(loan);
				if (budget.canSpend(price)) {
					SoundPlayer.getInstance().play(Resources.SOUND_CLICK, SoundType.UI);
					budget.payBackLoan(loan);
					update();
				}
			}
		}
	}

}
