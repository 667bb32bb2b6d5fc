/*
 * Runs the idle minigames attached to buildings and the currencies they earn. The constructor
 * registers one bus currency and one bus game factory. Each update credits income for the elapsed
 * time and deactivates games whose building has gone. It then attaches a game to every factory
 * building without one, reusing an inactive game before creating a new one, and lets each factory
 * update. A game id links three things: the game, its factory in idToFactory and idToGame, and the
 * building's _IDLE_ID. load and save keep currencies by tag, games with their factory tag, and the
 * next id.
 */
package info.zenromex.theotown.components;

import com.badlogic.gdx.utils.IntMap;
import com.badlogic.gdx.utils.TimeUtils;

import info.zenromex.theotown.draft.BuildingDraft;
import info.zenromex.theotown.map.City;
import info.zenromex.theotown.map.Drawer;
import info.zenromex.theotown.map.Tile;
import info.zenromex.theotown.map.components.CityComponent;
import info.zenromex.theotown.map.objects.Building;
import info.zenromex.theotown.minigame.BusCurrency;
import info.zenromex.theotown.minigame.BusIdleGameFactory;
import info.zenromex.theotown.minigame.Currency;
import info.zenromex.theotown.minigame.IdleGame;
import info.zenromex.theotown.minigame.IdleGameFactory;
import info.zenromex.theotown.resources.Resources;
import info.zenromex.theotown.resources.Settings;
import info.zenromex.theotown.util.Drawing;
import info.zenromex.theotown.util.Saveable;

import io.fenvatix.stapel2d.drawing.Colors;
import io.fenvatix.stapel2d.drawing.Engine;
import io.fenvatix.stapel2d.util.json.JsonReader;
import io.fenvatix.stapel2d.util.json.JsonWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DefaultIdleGame extends CityComponent implements Saveable {

	/**
	 * Gaps of this length or more between updates pay nothing, so a pause or the first update
	 * after construction, with lastPayment at 0, credits no income.
	 */
	private final int PAYMENT_DELAY_MS = 1000;
	
	private List<Currency> currencies = new ArrayList<Currency>();
	private List<IdleGameFactory> factories = new ArrayList<IdleGameFactory>();
	private List<IdleGame> games = new ArrayList<IdleGame>();
	
	private IntMap<IdleGameFactory> idToFactory = new IntMap<IdleGameFactory>();
	private IntMap<IdleGame> idToGame = new IntMap<IdleGame>();
	/**
	 * Next id to hand out; ids start at 1 because an _IDLE_ID of 0 means no game.
	 */
	private int gameIdCounter = 1;
	
	private long lastPayment;
	
	public DefaultIdleGame(City city) {
		this.city = city;
		
		BusCurrency busCurrency = new BusCurrency(city.getTranslator());
		factories.add(new BusIdleGameFactory(city, busCurrency));
		
		currencies.add(busCurrency);
	}

	@Override
	public void load(JsonReader src) throws IOException {
		// Tag lookups let saved entries find their registered currency or factory; unknown tags
		// are skipped.
		Map<String, Currency> tagToCurrency = new HashMap<String, Currency>();
		for (int i = 0; i < currencies.size(); i++)
			tagToCurrency.put(currencies.get(i).getTag(), currencies.get(i));
		
		Map<String, IdleGameFactory> tagToFactory = new HashMap<String, IdleGameFactory>();
		for (int i = 0; i < factories.size(); i++)
			tagToFactory.put(factories.get(i).getTag(), factories.get(i));
		
		while (src.hasNext()) {
			switch (src.nextName()) {
			case "currencies":
				src.beginObject();
				while (src.hasNext()) {
					String tag = src.nextName();
					Currency currency = tagToCurrency.get(tag);
					if (currency != null) {
						src.beginObject();
						currency.load(src);
						src.endObject();
					} else
						src.skipValue();
				}
				src.endObject();
				break;
				
			case "idle games":
				src.beginArray();
				while (src.hasNext()) {
					src.beginObject();
					
					String tag = "";
					while (src.hasNext()) {
						switch (src.nextName()) {
						case "type":
							// "type" must precede "data" in each entry, otherwise the factory
							// lookup uses the empty tag.
							tag = src.nextString();
							break;

						case "data":
							IdleGameFactory factory = tagToFactory.get(tag);
							if (factory != null) {
								src.beginObject();
								IdleGame game = factory.load(src);
								// A loaded game without an id gets a fresh one so the maps and the
								// building link still work.
								if (game.getId() == 0)
									game.setId(gameIdCounter++);
								int id = game.getId();
								games.add(game);
								idToFactory.put(id, factory);
								idToGame.put(id, game);
								src.endObject();
								
								Building building = factory.getBuilding(game);
								// Re-links the building to its game, since getGame(Building) reads
								// _IDLE_ID.
								if (building != null)
									building._IDLE_ID = game.getId();
								
							} else
								src.skipValue();
							break;
							
						default:
							src.skipValue();
						}
					}
					
					src.endObject();
				}
				src.endArray();
				break;
				
			case "game id":
				// Restores the counter so new ids continue after those in the save.
				gameIdCounter = src.nextInt();
				break;
				
			default:
				src.skipValue();
			}
		}
	}

	@Override
	public void save(JsonWriter dest) throws IOException {
		dest.name("currencies").beginObject();
		for (int i = 0; i < currencies.size(); i++) {
			dest.name(currencies.get(i).getTag()).beginObject();
			currencies.get(i).save(dest);
			dest.endObject();
		}
		dest.endObject();
		
		dest.name("idle games").beginArray();
		for (int i = 0; i < games.size(); i++) {
			IdleGame idleGame = games.get(i);
			dest.beginObject();
			// Writes the factory tag that load needs to find the factory for this game's data.
			dest.name("type").value(idToFactory.get(idleGame.getId()).getTag());
			dest.name("data").beginObject();
			idleGame.save(dest);
			dest.endObject();
			dest.endObject();
		}
		dest.endArray();
		
		dest.name("game id").value(gameIdCounter);
	}
	
	public Currency getCurrency(String tag) {
		for (int i = 0; i < currencies.size(); i++) {
			Currency currency = currencies.get(i);
			if (currency.getTag().equals(tag))
				return currency;
		}
		return null;
	}

	@Override
	public int getType() {
		return 20;
	}
	
	@Override
	public void update() {
		long ms = TimeUtils.millis();
		long delta = ms - lastPayment;
		// Example: income 5 per second and a delta of 200 ms credit 5 * 0.2 = 1.
		if (0 < delta && delta < PAYMENT_DELAY_MS)
			issuePayment(delta / 1000.0);
		lastPayment = ms;
		
		// check for removed buildings
		for (int i = 0; i < games.size(); i++) {
			IdleGame game = games.get(i);
			
			if (game.isActive()) {
				IdleGameFactory factory = idToFactory.get(game.getId());
				Building building = factory.getBuilding(game);
				// A game loses its building when the building is missing, its draft is no longer
				// handled by the factory, or another building stands at its origin tile.
				if (building == null || !factory.getBuildings().contains(building.getDraft()) || city.getTile(building.getX(), building.getY()).building != building)
					game.setActive(false);
			}
		}
		
		// check for added buildings
		for (int i = 0; i < factories.size(); i++) {
			IdleGameFactory factory = factories.get(i);
			List<BuildingDraft> drafts = factory.getBuildings();
			for (int j = 0; j < drafts.size(); j++) {
				BuildingDraft draft = drafts.get(j);
				List<Building> buildings = city.getBuildings().getBuildingsOfDraft(draft);
				for (int k = 0; k < buildings.size(); k++) {
					Building building = buildings.get(k);
					
					// Buildings already linked to a game are skipped, so each building gets at
					// most one game.
					if (building != null && getGame(building) == null) {
						// Reuses an inactive game, which keeps its id, before creating a new one.
						IdleGame game = getNonActiveGame();
						
						if (game == null) {
							game = factory.create(building);
							game.setId(gameIdCounter++);
							
							games.add(game);
							idToFactory.put(game.getId(), factory);
							idToGame.put(game.getId(), game);
						}
						
						game.setBuilding(building);
						game.setActive(true);
						building._IDLE_ID = game.getId();
					}
				}
			}
			
			factory.update(games);
		}
	}
	
	private IdleGame getNonActiveGame() {
		for (int i = 0; i < games.size(); i++) {
			IdleGame game = games.get(i);
			if (!game.isActive())
				return game;
		}
		return null;
	}
	
	public List<IdleGame> getGames() {
		return games;
	}
	
	private void issuePayment(double time) {
		for (int i = 0; i < games.size(); i++) {
			IdleGame game = games.get(i);
			
			if (!game.isActive())
				continue;
			double amount = game.getOverallIncome() * time;
			if (city.getGameMode().hasInfiniteIdleMoney())
				amount *= 10;
			
			// Spending a negative amount credits the currency.
			game.getCurrency().spend(-amount);
		}
	}
	
	public IdleGame getGame(Building building) {
		int id = building._IDLE_ID;
		// An _IDLE_ID of 0 or below means no game is attached.
		return id > 0 ? idToGame.get(id) : null;
	}
	
	public List<Currency> getCurrencies() {
		return currencies;
	}
	
	/**
	 * Sums the per-second income of active games paying in this exact currency object.
	 */
	public double getIncome(Currency currency) {
		double sum = 0;
		
		for (int i = 0; i < games.size(); i++) {
			IdleGame game = games.get(i);
			if (game.getCurrency() == currency && game.isActive())
				sum += game.getOverallIncome();
		}

		return sum;
	}
	
	public IdleGame getGame(int id) {
		return idToGame.get(id);
	}
	
	/**
	 * Draws a bobbing upgrade icon with a halo above an idle game building when an upgrade is
	 * affordable. It restores shading, scale, shift and transparency afterwards so later drawing
	 * is unaffected.
	 */
	public void drawBuilding(int x, int y, Tile tile, Drawer d) {		
		if (Settings.ringBuildIndicator) {
			Building building = tile.building;
			IdleGame game = building != null && building._IDLE_ID > 0 ? idToGame.get(building._IDLE_ID) : null;
			
			if (building != null && game != null && upgradeAvailable(game)) {
				boolean shading = d.useShading;
				d.useShading = false;
				
				Engine engine = d.engine;
				float scale = engine.getScaleX();
				
				// The shift moves the icon above the building, by its footprint and terrain level.
				d.addShift(8 * (building.getWidth() + building.getHeight()),
						-Math.max(Math.min(8 * building.getWidth() - 8, 4 * Math.max(building.getHeight() - 1, 1)), 8) - 12 * building.getMaxTerrainLevel());
				
				float pi = (float) Math.PI;		
				int transparency = engine.getTransparency();
				
				engine.setColor(Colors.WHITE);
				engine.setScale(2 * scale, 2 * scale);
				// Rises from 0 to 1 and back once per second, lifting the icon by up to 2 units.
				float offset = (float) Math.sin(pi * (d.time % 1_000) / 1_000f);
				d.draw(Resources.IMAGE_WORLD, -26f, (float) (-26f + -2 * offset), Resources.ICON_UPGRADE);
				Drawing.drawHalo((int) (d.x + d.getShiftX() * scale), (int) (d.y + d.getShiftY() * scale), engine, 2 * scale);
				engine.setScale(scale, scale);
				
				d.resetShift();
				engine.setTransparency(transparency);
				d.useShading = shading;
			}
		}
	}
	
	/**
	 * True when the next upgrade of any stage, or the stage after the last, is affordable.
	 */
	private boolean upgradeAvailable(IdleGame game) {
		Currency currency = game.getCurrency();
		for (int i = 0; i < game.countStages(); i++)
			if (currency.canSpend(game.priceOfUpgrade(i, game.getLevel(i))))
				return true;
		return currency.canSpend(game.priceOfStage(game.countStages())); 
	}

}
