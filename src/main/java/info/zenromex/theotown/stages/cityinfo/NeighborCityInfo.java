/*
 * Builds a trading list for each created, directly adjacent neighbour city, with one row each for
 * power, water, waste disposal and body disposal. build measures the city's surpluses once, checks
 * for each neighbour whether wires, pipes or roads reach into it, and hands each resource to a
 * TradingListItem through an anonymous TradingItem that reads and writes the export amount on the
 * neighbour's TradingRelation. A TradingListItem draws the current amount, the resulting money and
 * both limits, and on click moves the amount by a step of 500 toward the clicked side. Its click
 * zones come from the last draw, so a row responds as intended only after it has been drawn.
 */
package info.zenromex.theotown.stages.cityinfo;

import info.zenromex.theotown.components.DefaultBudget;
import info.zenromex.theotown.components.DefaultPower;
import info.zenromex.theotown.components.DefaultWater;
import info.zenromex.theotown.components.coverage.CoverageCalculator;
import info.zenromex.theotown.components.management.DefaultManagement;
import info.zenromex.theotown.map.City;
import info.zenromex.theotown.map.Direction;
import info.zenromex.theotown.map.NeighborCity;
import info.zenromex.theotown.map.TradingRelation;
import info.zenromex.theotown.map.objects.Pipe;
import info.zenromex.theotown.map.objects.Road;
import info.zenromex.theotown.map.objects.Wire;
import info.zenromex.theotown.resources.Resources;
import info.zenromex.theotown.resources.SoundPlayer;
import info.zenromex.theotown.resources.SoundType;
import info.zenromex.theotown.util.Localizer;
import info.zenromex.theotown.util.StringFormatter;

import io.fenvatix.stapel2d.drawing.Colors;
import io.fenvatix.stapel2d.drawing.Engine;
import io.fenvatix.stapel2d.gamestack.GameStack;
import io.fenvatix.stapel2d.gamestack.Stapel2DGameContext;
import io.fenvatix.stapel2d.gamestack.Translator;
import io.fenvatix.stapel2d.gui.Gadget;
import io.fenvatix.stapel2d.gui.ListItem;
import io.fenvatix.stapel2d.gui.Skin;

import java.util.ArrayList;
import java.util.List;

public class NeighborCityInfo extends ListBasedCityInfo {

	@Override
	public int getIcon() {
		return Resources.ICON_NEIGHBORHOOD_COMMERCIAL;
	}

	@Override
	public int getTitleId(City city) {
		return 1608;
	}

	@Override
	public void build(City city, Gadget parent, Stapel2DGameContext context, GameStack gameStack) {
		// Runs the base build first; listBox and the category and separator helpers used below
		// come from ListBasedCityInfo.
		super.build(city, parent, context, gameStack);

		DefaultPower power = (DefaultPower) city.getComponent(5);
		DefaultWater water = (DefaultWater) city.getComponent(8);
		DefaultBudget budget = (DefaultBudget) city.getComponent(0);
		DefaultManagement management = (DefaultManagement) city.getComponent(3);
		CoverageCalculator coverageCalculator = management.getCoverageCalculator();

		List<NeighborCity> neighborCities = city.getNeighbors();
		Translator translator = city.getTranslator();

		// Surplus of produced over consumed power, clamped so that a deficit counts as 0; this is
		// the most that can be exported. These four limits are captured once here, so the rows
		// keep these build-time values.
		final int availablePower = Math.max(power.nativeAvailablePower() - power.nativeConsumedPower(), 0);
		final int availableWater = Math.max(water.nativeAvailableWater() - water.nativeConsumedWater(), 0);
		// The same clamped surplus for coverage types 3 and 4, used below as the export limits for
		// waste and body disposal.
		final int availableWasteDisposal = Math.max(coverageCalculator.getNativeProvidedAmount(3)
				- coverageCalculator.getNativeNeededAmount(3), 0);
		final int availableBodyDisposal = Math.max(coverageCalculator.getNativeProvidedAmount(4)
				- coverageCalculator.getNativeNeededAmount(4), 0);

		// Keeps only neighbours that are both created and direct; the separator check below uses
		// this filtered size, so separators fall only between listed cities.
		List<NeighborCity> neighborCityList = new ArrayList<NeighborCity>();
		for (int i = 0; i < neighborCities.size(); i++) {
			NeighborCity neighborCity = neighborCities.get(i);
			if (neighborCity.isCreated() && neighborCity.isDirect()) {
				neighborCityList.add(neighborCity);
			}
		}

		for (int i = 0; i < neighborCityList.size(); i++) {
			final NeighborCity neighborCity = neighborCityList.get(i);
			final TradingRelation tradingRelation = neighborCity.getTradingRelation();
			if (!neighborCity.isCreated())
				continue;

			// Offset from this city's centre to the neighbour's centre, reduced to its larger axis
			// so fromDifferential gets a straight direction; dx=10, dy=-3 becomes (10, 0), and on
			// a tie dx is zeroed.
			int dx = neighborCity.getX() + neighborCity.getWidth() / 2 - city.getWidth() / 2;
			int dy = neighborCity.getY() + neighborCity.getHeight() / 2 - city.getHeight() / 2;
			if (Math.abs(dx) > Math.abs(dy))
				dy = 0;
			else
				dx = 0;
			int dir = Direction.toIndex(Direction.fromDifferential(dx, dy));
			// The direction index selects one of four labels shown after the neighbour's name.
			String dirName = new String[] { "SE", "NE", "NW", "SW" }[dir];

			final boolean hasPowerConnection = checkPowerConnection(city, neighborCity);
			final boolean hasWaterConnection = checkWaterConnection(city, neighborCity);
			final boolean hasRoadConnection = checkRoadConnection(city, neighborCity);
			// Trading needs the neighbour to allow it and both cities to share the same
			// infinite-money setting; each row additionally needs its own kind of connection.
			final boolean tradingPossible = neighborCity.canTrade()
					&& neighborCity.hasInfinityMoney() == city.getGameMode().hasInfinityMoney();

			addClickableCategory(new String[] { city.getName(), " <-> ", neighborCity.getName() + " (" + dirName + ")" }, 0, null);
			listBox.addItem(new TradingListItem(new TradingItem() {
				@Override
				int getIcon() {
					return Resources.ICON_ENERGY;
				}

				@Override
				String getName() {
					return translator.translate(657);
				}

				@Override
				boolean canBeTraded() {
					return tradingPossible && hasPowerConnection;
				}

				@Override
				int getMaxAmount() {
					return availablePower;
				}

				@Override
				int getMinAmount() {
					// Negative minimum: taking power is limited by the neighbour's available
					// power, while sending is limited by this city's surplus.
					return -neighborCity.getAvailablePower();
				}

				@Override
				int getAmount() {
					return tradingRelation.getEnergyExport();
				}

				@Override
				void setAmount(int amount) {
					tradingRelation.setEnergyExport(amount);
				}

				@Override
				String localizeAmount(int amount) {
					return StringFormatter.format(translator.translate(11), amount);
				}

				@Override
				int getPrice(int amount) {
					// The budget's price is cast to int; TradingListItem negates it to show it as
					// earnings.
					return (int) budget.getPowerTradingPrice(neighborCity, amount);
				}
			}, translator));
			listBox.addItem(new TradingListItem(new TradingItem() {
				@Override
				int getIcon() {
					return Resources.ICON_WATER;
				}

				@Override
				String getName() {
					return translator.translate(1203);
				}

				@Override
				boolean canBeTraded() {
					return tradingPossible && hasWaterConnection;
				}

				@Override
				int getMaxAmount() {
					return availableWater;
				}

				@Override
				int getMinAmount() {
					return -neighborCity.getAvailableWater();
				}

				@Override
				int getAmount() {
					return tradingRelation.getWaterExport();
				}

				@Override
				void setAmount(int amount) {
					tradingRelation.setWaterExport(amount);
				}

				@Override
				String localizeAmount(int amount) {
					return StringFormatter.format(translator.translate(497), amount);
				}

				@Override
				int getPrice(int amount) {
					return (int) budget.getWaterTradingPrice(neighborCity, amount);
				}
			}, translator));
			listBox.addItem(new TradingListItem(new TradingItem() {
				@Override
				int getIcon() {
					return Resources.ICON_WASTE_DISPOSAL;
				}

				@Override
				String getName() {
					return translator.translate(400);
				}

				@Override
				boolean canBeTraded() {
					// Both disposal rows depend on the road connection rather than on wires or
					// pipes.
					return tradingPossible && hasRoadConnection;
				}

				@Override
				int getMaxAmount() {
					return availableWasteDisposal;
				}

				@Override
				int getMinAmount() {
					return -neighborCity.getAvailableWasteDisposal();
				}

				@Override
				int getAmount() {
					return tradingRelation.getWasteDisposalExport();
				}

				@Override
				void setAmount(int amount) {
					tradingRelation.setWasteDisposalExport(amount);
				}

				@Override
				String localizeAmount(int amount) {
					return StringFormatter.format(context.translate(856), amount);
				}

				@Override
				int getPrice(int amount) {
					return (int) budget.getWasteDisposalTradingPrice(neighborCity, amount);
				}
			}, translator));

			listBox.addItem(new TradingListItem(new TradingItem() {
				@Override
				int getIcon() {
					return Resources.ICON_BODY_DISPOSAL;
				}

				@Override
				String getName() {
					return translator.translate(794);
				}

				@Override
				boolean canBeTraded() {
					return tradingPossible && hasRoadConnection;
				}

				@Override
				int getMaxAmount() {
					return availableBodyDisposal;
				}

				@Override
				int getMinAmount() {
					return -neighborCity.getAvailableBodyDisposal();
				}

				@Override
				int getAmount() {
					return tradingRelation.getBodyDisposalExport();
				}

				@Override
				void setAmount(int amount) {
					tradingRelation.setBodyDisposalExport(amount);
				}

				@Override
				String localizeAmount(int amount) {
					return StringFormatter.format(context.translate(721), amount);
				}

				@Override
				int getPrice(int amount) {
					return (int) budget.getBodyDisposalTradingPrice(neighborCity, amount);
				}
			}, translator));

			// Adds a separator between cities but not after the last one.
			if (i < neighborCityList.size() - 1)
				addSeparator();
		}

	}

	/**
	 * True as soon as one connected wire points, one tile along its connection direction, into the
	 * neighbour's area; false if none does, including when there are no wires. The pipe and road
	 * checks below work the same way.
	 */
	private boolean checkPowerConnection(City city, NeighborCity neighborCity) {
		for (int i = 0; i < city.getWires().getConnectionSize(); i++) {
			Wire wire = city.getWires().getConnection(i);
			if (!wire.hasConnection())
				continue;
			int dir = wire.getConnectionDir();
			if (neighborCity.contains(wire.getX() + Direction.differenceX(dir), wire.getY() + Direction.differenceY(dir))) {
				return true;
			}
		}

		return false;
	}

	private boolean checkWaterConnection(City city, NeighborCity neighborCity) {
		for (int i = 0; i < city.getPipes().getConnectionSize(); i++) {
			Pipe pipe = city.getPipes().getConnection(i);
			if (!pipe.hasConnection())
				continue;
			int dir = pipe.getConnectionDir();
			if (neighborCity.contains(pipe.getX() + Direction.differenceX(dir), pipe.getY() + Direction.differenceY(dir))) {
				return true;
			}
		}

		return false;
	}

	private boolean checkRoadConnection(City city, NeighborCity neighborCity) {
		for (int i = 0; i < city.getRoads().getConnectionSize(); i++) {
			Road road = city.getRoads().getConnection(i);
			if (!road.hasConnection())
				continue;
			int dir = road.getConnectionDir();
			if (neighborCity.contains(road.getX() + Direction.differenceX(dir), road.getY() + Direction.differenceY(dir))) {
				return true;
			}
		}

		return false;
	}

	@Override
	public String getTag() {
		return "NeighborCityInfo";
	}

	@Override
	public String toString() {
		return "Neighbor";
	}

	/**
	 * Adapter for one tradable resource; amounts are the export values of the trading relation,
	 * bounded below by getMinAmount and above by getMaxAmount. getStep is the click increment and
	 * may be overridden.
	 */
	private static abstract class TradingItem {
		abstract int getIcon();

		abstract String getName();

		abstract boolean canBeTraded();

		abstract int getMaxAmount();

		abstract int getMinAmount();

		abstract int getAmount();

		abstract void setAmount(int amount);

		abstract String localizeAmount(int amount);

		abstract int getPrice(int amount);

		int getStep() {
			return 500;
		}
	}

	private static class TradingListItem extends ListItem {
		private TradingItem item;
		private Translator translator;
		/**
		 * Click-zone bounds and the width of the amount text, recomputed on every draw and read by
		 * onClick.
		 */
		private int minX, maxX;
		private int amountWidth;

		public TradingListItem(TradingItem item, Translator translator) {
			super("");
			this.item = item;
			this.translator = translator;

			// A row that cannot trade resets its stored amount to 0 when created, so a lost
			// connection or a changed trade setting clears any earlier export.
			if (!item.canBeTraded()) {
				item.setAmount(0);
			}
		}

		@Override
		public void draw(boolean selected, int index, int x, int y, int w, int h, Skin skin) {
			drawBackground(false, index, x, y, w, h, skin);
			Engine engine = skin.engine;
			engine.setColor(Colors.WHITE);
			engine.setScale(0.5f, 0.5f);
			engine.drawImage(Resources.IMAGE_WORLD, x, y, 20, 20, 0.5f, 0.5f, item.getIcon());
			engine.setScale(1f, 1f);
			engine.setColor(Colors.BLACK);
			String name = item.getName();
			engine.drawText(skin.fontDefault, name, x + 20, y, 0, h, 0f, 0.5f);

			// The name's width rounded down to tens plus 20 for the icon; a 47-pixel name gives
			// 60. When the row can trade, this is replaced by 50 below.
			minX = 20 + Math.round(skin.fontDefault.getWidth(name)) / 10 * 10;

			if (item.canBeTraded()) {
				int amount = item.getAmount();
				int minAmount = item.getMinAmount();
				int maxAmount = item.getMaxAmount();

				// The negated price, so a positive value means money earned; it is drawn green
				// when zero or more and red otherwise.
				int earning = -item.getPrice(amount);
				String money = Localizer.localizeMoney(earning);
				maxX = w - Math.round(skin.fontDefault.getWidth(money)) - 2;
				engine.setColor(earning >= 0 ? Colors.DARK_GREEN : Colors.DARK_RED);
				engine.drawText(skin.fontDefault, money, x + maxX - 8, y, 0, h, 0f, 0.5f);

				engine.setColor(Colors.BLACK);
				// Fixed zone bounds between 50 and w-30 override the values computed above, and
				// these are what onClick uses.
				minX = 50;
				maxX = w - 30;
				// The amount is shown with its sign flipped, and the two limit labels are flipped
				// the same way.
				String localizedAmount = item.localizeAmount(-amount);
				engine.drawText(skin.fontDefault, localizedAmount, x + (minX + maxX) / 2, y, 0, h, 0.5f, 0.5f);
				amountWidth = Math.round(skin.fontDefault.getWidth(localizedAmount)) + 8;

				// The decrease label turns grey once the amount reaches the minimum, the increase
				// label once it reaches the maximum.
				engine.setColor(amount > minAmount ? Colors.MARINE_BLUE : Colors.LIGHT_GRAY);
				engine.drawText(skin.fontSmall, "<-" + translator.translate(1503) + "(" + item.localizeAmount(-minAmount)
						+ ")", x + (minX + maxX) / 2 - amountWidth / 2, y, 0, h, 1.0f, 0.5f);
				engine.setColor(amount < maxAmount ? Colors.MARINE_BLUE : Colors.LIGHT_GRAY);
				engine.drawText(skin.fontSmall, translator.translate(251) + "(" + item.localizeAmount(-maxAmount) + ")->",
						x + (minX + maxX) / 2 + amountWidth / 2, y, 0, h, 0f, 0.5f);
				engine.setColor(Colors.BLACK);
			} else {
				engine.setColor(Colors.LIGHT_GRAY);
				// A row that cannot trade shows only a grey notice, right-aligned after the name.
				engine.drawText(skin.fontDefault, translator.translate(1890), x + minX - 8, y, w - minX, h, 1f, 0.5f);
				engine.setColor(Colors.BLACK);
			}

			engine.setColor(Colors.WHITE);
		}

		@Override
		public int getHeight(boolean selected) {
			return 20;
		}

		@Override
		public void onClick(int x, int y) {
			int minAmount = item.getMinAmount();
			int maxAmount = item.getMaxAmount();
			int amount = item.getAmount();
			int lastAmount = amount;
			int step = item.getStep();

			// Left of the amount decreases, right of it increases; results are snapped to multiples of step
			if (x >= minX && x <= (minX + maxX) / 2 - amountWidth / 2) {
				// Decrease: a positive result is rounded up to a step multiple, so 1200 becomes
				// 700 and then 1000; a negative result is left as is, then the amount is held at
				// minAmount or above.
				amount -= step;
				if (amount > 0)
					amount = (amount + step - 1) / step * step;
				amount = Math.max(amount, minAmount);
			} else if (x >= (minX + maxX) / 2 + amountWidth / 2 && x < maxX) {
				// Increase mirrors it: a negative result is rounded toward zero to a step
				// multiple, so -1200 becomes -700 and then -1000; the amount is then capped at
				// maxAmount.
				amount += step;
				if (amount < 0)
					amount = -(-amount + step - 1) / step * step;
				amount = Math.min(amount, maxAmount);
			}

			// Written back even when unchanged; the click sound plays only on a real change, so
			// not at a limit and not when the click lands between the zones.
			item.setAmount(amount);

			if (amount != lastAmount) {
				playClickSound();
			}
		}

		private void playClickSound() {
			SoundPlayer.getInstance().play(Resources.SOUND_CLICK, SoundType.UI);
		}
	}
}
