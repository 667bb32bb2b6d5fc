/*
 * Builds the upgrade dialog for one stage of an idle game: a gold buy button showing the upgrade
 * price, a progress bar and label toward the end of the current major level range, a diamond
 * reward label, and a list comparing each spec's value now with its value after the upgrade.
 * modify() recomputes the price, rebuilds the list and refreshes the major-range widgets from the
 * game; build() calls it once and upgrade() calls it after every purchase. A purchase that goes
 * past the end of the current major range also grants diamonds, recorded under an event name tied
 * to city, game, stage and range end.
 */
package info.zenromex.theotown.minigame;

import info.zenromex.theotown.GameHandler;
import info.zenromex.theotown.crossplatform.TheoTown;
import info.zenromex.theotown.map.City;
import info.zenromex.theotown.resources.Resources;
import info.zenromex.theotown.ui.Dialog;
import info.zenromex.theotown.ui.GoldButton;
import info.zenromex.theotown.ui.IconLabel;
import info.zenromex.theotown.ui.ProgressBar;
import info.zenromex.theotown.util.Localizer;
import info.zenromex.theotown.util.StringFormatter;

import io.fenvatix.stapel2d.drawing.Colors;
import io.fenvatix.stapel2d.drawing.Engine;
import io.fenvatix.stapel2d.drawing.Image;
import io.fenvatix.stapel2d.gamestack.Translator;
import io.fenvatix.stapel2d.gui.Label;
import io.fenvatix.stapel2d.gui.ListBox;
import io.fenvatix.stapel2d.gui.ListItem;
import io.fenvatix.stapel2d.gui.Master;
import io.fenvatix.stapel2d.gui.Skin;

public class IdleGameStageDialogBuilder {
	
	/**
	 * Diamonds granted when an upgrade passes a major range end; also shown in the reward label.
	 */
	private final int DIAMONDS_PER_MAJOR = 2;
	
	private City city;
	private Translator translator;
	private IdleGame game;
	private int stage, level;
	/**
	 * Levels bought per click; the price and the preview deltas both span this many levels.
	 */
	private int upgradeLevels = 1;
	private Currency currency;
	/**
	 * Computed in modify() and spent as-is in upgrade().
	 */
	private long priceForUpgrade;
	
	/**
	 * Filled by the game: index 0 is the start and index 1 the end of the major range that holds
	 * the current level.
	 */
	private int[] majorLevelRange = new int[2];
	private String majorEventName;
	
	private Dialog dialog;
	private ListBox listBox;
	private ProgressBar progressBar;
	private Label lblMajor;
	private IconLabel lblDiamonds;
	
	public IdleGameStageDialogBuilder(City city, Translator translator, IdleGame game, int stage, Currency currency) {
		this.city = city;
		this.translator = translator;
		this.game = game;
		this.stage = stage;
		this.level = game.getLevel(stage);
		this.currency = currency;
	}
	
	public Dialog build(Master gui) {
		dialog = new Dialog(Resources.ICON_UPGRADE, game.getStageTitle(stage), "", 330, 160, gui);
		dialog.addHiddenCancelButton();
		new GoldButton(Resources.ICON_UPGRADE, "", 0, 0, 0, dialog.getControlLine().getClientHeight(), dialog.getControlLine().getThirdPart()) {
			
			@Override
			protected void onClick() {
				super.onClick();
				upgrade();
			}
			
			@Override
			protected void onUpdate() {
				super.onUpdate();
				setText(Localizer.localizeBigNumber(priceForUpgrade, false) + currency.getUnit());
				parent.layout();
				
				boolean canSpend = currency.canSpend(priceForUpgrade);
				if(canSpend) {
					text.setColor(Colors.DARK_GREEN);
				}
				else {
					text.setColor(Colors.DARK_RED);
				}
				setGolden(canSpend);
				setEnabled(canSpend);
			}
		};
		dialog.setDrawBackground(true);
		
		lblMajor = new Label("", 0, 6, 0, 0, dialog.getControlLine().getFirstPart());
		lblMajor.setFont(Resources.skin.fontSmall);
		progressBar = new ProgressBar(0, 14, 100, dialog.getControlLine().getFirstPart());
		
		lblDiamonds = new IconLabel(Resources.ICON_DIAMOND_SMALL, "+" + DIAMONDS_PER_MAJOR, 0, 6, dialog.getControlLine().getFirstPart());
		lblDiamonds.getLabel().setFont(Resources.skin.fontSmall);
		
		listBox = new ListBox(0, 0, 0, 0, dialog.getContentPane());
		listBox.fillParent();
		modify();
		
		return dialog;
	}
	
	/**
	 * Sums one price per bought level, e.g. with 1 level at level 5 the price is
	 * priceOfUpgrade(stage, 5).
	 */
	private void modify() {
		level = game.getLevel(stage);
		priceForUpgrade = 0l;
		for(int i = 0; i < upgradeLevels; i++) {
			priceForUpgrade += game.priceOfUpgrade(stage, level + i);
		}
		
		dialog.setTitle(game.getStageTitle(stage));
		
		rebuildList();
		dialog.setVisible(false);
		dialog.setVisible(true);
		
		game.getMajorLevelRange(stage, level, majorLevelRange);
		// The name ends with the range end plus one, e.g. a range ending at 19 gives suffix 20, so
		// each milestone of each stage in each city has its own event.
		majorEventName = city.getId() + ":" + game.getId() + ":" + stage + ":" + (majorLevelRange[1] + 1);
		
		// Shown only while that milestone's reward is unclaimed and the player is neither premium
		// nor in a mode with infinite idle money.
		lblDiamonds.setVisible(!GameHandler.getInstance().isEventRedeemed(majorEventName) && !city.getGameMode().hasInfiniteIdleMoney() && !TheoTown.PREMIUM);
		
		// Fraction of the range done, e.g. range 10 to 19 at level 13 gives 3/9, about 0.33.
		progressBar.setProgress((float)(level - majorLevelRange[0]) / (float)(majorLevelRange[1] - majorLevelRange[0]));
		lblMajor.setText(StringFormatter.format(translator.translate(93), majorLevelRange[1] + 2));
	}
	
	private void upgrade() {
		int level = game.getLevel(stage);
		
		// Uses the range from the last modify() call, i.e. before the upgrade; e.g. at level 19
		// with range end 19, 19 + 1 > 19 so diamonds are granted.
		if(level + upgradeLevels > majorLevelRange[1] && !city.getGameMode().hasInfiniteIdleMoney() && !TheoTown.PREMIUM) {
			GameHandler handler = GameHandler.getInstance();
			handler.earnDiamonds(DIAMONDS_PER_MAJOR, majorEventName);
		}
		
		// The game is upgraded only after paying; modify() then reads the new level, price and
		// range.
		currency.spend(priceForUpgrade);
		game.upgrade(stage, upgradeLevels);
		
		modify();
	}
	
	private void rebuildList() {
		listBox.removeAllItems();
		
		int rank = game.getRank();
		
		for(int i = 0; i < game.countSpecs(); i++) {
			IdleGame.Spec spec = game.getSpec(i);
			String name = spec.getName();
			String unit = spec.getUnit();
			// Each spec is evaluated at the current level and at the level reached after the
			// upgrade, with the game's rank.
			double value = spec.getValue(stage, level, rank);
			double nextValue = spec.getValue(stage, level + upgradeLevels, rank);
			
			boolean isInt = spec.isInt();
			if(isInt) {
				value = Math.round(value);
				nextValue = Math.round(nextValue);
			}
			else {
				value = normalizeToThreeDigits(value);
				nextValue = normalizeToThreeDigits(nextValue);
			}
			// The delta is taken after rounding, so it matches the difference between the two
			// shown values.
			double dValue = nextValue - value;
			
			String locValue = Localizer.localizeBigNumber(value, false) + unit;
			String locDValue = Localizer.localizeBigNumber(dValue, true) + unit;
			listBox.addItem(new SpecListItem(name, locValue, locDValue));
		}
		
		// Extra row with the stage income now and the income gain from the upgrade.
		listBox.addItem(new SpecListItem(game.getIncomeTitle(), 
				Localizer.localizeBigNumber(game.income(stage, level), false) + currency.getUnit(),
				Localizer.localizeBigNumber(game.income(stage, level + upgradeLevels) - game.income(stage, level), true) + currency.getUnit()));
	}
	
	/**
	 * Keeps about three leading digits, e.g. 12345: log10 is about 4.09, minus 2 floors to 2, base
	 * 100, giving 12300; values below 1000 become whole numbers, and negative ones too, since
	 * log10 yields NaN, which Math.round turns into 0.
	 */
	private double normalizeToThreeDigits(double value) {
		if(value != 0f) {
			int exp = Math.round((float)Math.floor(Math.max(Math.log10(value) - 2, 0)));
			double base = Math.pow(10, exp);
			value = base * Math.round(value / base);
		}
		
		return value;
	}
	
	private class SpecListItem extends ListItem {
		String name;
		String value;
		String dValue;
		public SpecListItem(String name, String value, String dValue) {
			super("");
			this.name = name;
			this.value = value;
			this.dValue = dValue;
		}
		
		@Override
		public void draw(boolean selected, int index, int x, int y, int w, int h, Skin skin) {
			drawBackground(false, index, x, y, w, h, skin);
			Image font = skin.fontDefault;
			Engine engine = skin.engine;
			
			int padding = 8;
			engine.setColor(Colors.BLACK);
			engine.drawText(font, name, x + padding, y, w - 2 * padding, h, 0f, 0.5f);
			engine.drawText(font, value, x + padding, y, 2 * (w - 2 * padding) / 3, h, 1f, 0.5f);
			engine.setColor(Colors.DARK_GREEN);
			engine.drawText(font, dValue, x + padding, y, w - 2 * padding, h, 1f, 0.5f);
			engine.setColor(Colors.WHITE);
		}

		@Override
		public int getHeight(boolean selected) {
			return 24;
		}
		
	}
	
}
