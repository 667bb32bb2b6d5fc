/*
 * Shows a region as an isometric board of neighbouring cities and lets the player browse regions,
 * select a city, unlock it, found it and open it for play. prepare builds the region list from
 * saved directories and from the bundled regions.zip listed in files.json, then selects a region.
 * selectRegion and createBoard rebuild the shared maps, board, width and height, which every later
 * step reads. enter builds the GUI and preview renderers. onUpdate runs every frame to expire
 * unlock timers, move the camera and draw, and leave frees the previews again. A loaded city is
 * kept in lastLoaded, so reopening the same city reuses it instead of loading it again.
 */
package info.zenromex.theotown.stages;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Pixmap;

import info.zenromex.theotown.GameHandler;
import info.zenromex.theotown.cityfile.MapDirectory;
import info.zenromex.theotown.cityfile.MapPreviewRenderer;
import info.zenromex.theotown.cityfile.RegionInformation;
import info.zenromex.theotown.creation.CityCreator;
import info.zenromex.theotown.crossplatform.TheoTown;
import info.zenromex.theotown.draft.TemplateDraft;
import info.zenromex.theotown.map.City;
import info.zenromex.theotown.map.GameMode;
import info.zenromex.theotown.map.IsoConverter;
import info.zenromex.theotown.map.NeighborCity;
import info.zenromex.theotown.map.PreviewCreator;
import info.zenromex.theotown.map.TradingRelation;
import info.zenromex.theotown.maploader.CityKeeper;
import info.zenromex.theotown.maploader.LightCityInfo;
import info.zenromex.theotown.resources.Drafts;
import info.zenromex.theotown.resources.FreeModeManager;
import info.zenromex.theotown.resources.MusicBox;
import info.zenromex.theotown.resources.Resources;
import info.zenromex.theotown.resources.Settings;
import info.zenromex.theotown.resources.SoundPlayer;
import info.zenromex.theotown.resources.SoundType;
import info.zenromex.theotown.resources.TaskManager;
import info.zenromex.theotown.resources.TimeSpan;
import info.zenromex.theotown.stages.gameuibuilder.ScreenshotProcessorBuilder;
import info.zenromex.theotown.ui.BuyOrVideoDialog;
import info.zenromex.theotown.ui.Dialog;
import info.zenromex.theotown.ui.GameMenuBuilder;
import info.zenromex.theotown.ui.GoldButton;
import info.zenromex.theotown.ui.IconButton;
import info.zenromex.theotown.ui.Indicator;
import info.zenromex.theotown.ui.RenameDialogBuilder;
import info.zenromex.theotown.ui.ScrollableTextFrame;
import info.zenromex.theotown.ui.TaskCompletionDialogShower;
import info.zenromex.theotown.ui.TextField;
import info.zenromex.theotown.ui.TouchPane;
import info.zenromex.theotown.util.Drawing;
import info.zenromex.theotown.util.Files;
import info.zenromex.theotown.util.LineLayoutFiller;
import info.zenromex.theotown.util.NameGenerator;
import info.zenromex.theotown.util.StopWatch;
import info.zenromex.theotown.util.StringFormatter;

import io.fenvatix.stapel2d.drawing.Colors;
import io.fenvatix.stapel2d.drawing.Engine;
import io.fenvatix.stapel2d.gamestack.Stage;
import io.fenvatix.stapel2d.gamestack.Stapel2DGameContext;
import io.fenvatix.stapel2d.gui.Button;
import io.fenvatix.stapel2d.gui.ElementLine;
import io.fenvatix.stapel2d.gui.Label;
import io.fenvatix.stapel2d.gui.Panel;
import io.fenvatix.stapel2d.touch.TouchPoint;
import io.fenvatix.stapel2d.util.Getter;
import io.fenvatix.stapel2d.util.Predicate;
import io.fenvatix.stapel2d.util.ScreenRect;
import io.fenvatix.stapel2d.util.Setter;
import io.fenvatix.stapel2d.util.StaticGetter;
import io.fenvatix.stapel2d.util.json.JSONArray;
import io.fenvatix.stapel2d.util.json.JSONException;
import io.fenvatix.stapel2d.util.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class RegionStage extends BaseStage {

	private static final boolean OPEN_ON_DOUBLE_TAP = false;
	/**
	 * Limits for region unlocking. These are defaults that fetchConfig may replace: how many maps
	 * may wait for their unlock timer at once, the timer length in minutes for a new unlock, and
	 * how many minutes one speed-up removes from a running timer.
	 */
	private int MAX_CONCURRENT_WAITING = 2;
	private int TIME_TO_UNLOCK_MIN = 30;
	private int REDUCE_TIME_MIN = 30;
	/**
	 * Reads overrides from the "$config_region" draft, keeping the current value for any key it
	 * lacks. prepare calls it before anything reads the limits.
	 */
	private void fetchConfig() {
		TemplateDraft data = Drafts.get("$config_region", TemplateDraft.class);
		if (data != null) {
			MAX_CONCURRENT_WAITING = data.content.optInt("max concurrent waiting", MAX_CONCURRENT_WAITING);
			TIME_TO_UNLOCK_MIN = data.content.optInt("time to unlock min", TIME_TO_UNLOCK_MIN);
			REDUCE_TIME_MIN = data.content.optInt("reduce time min", REDUCE_TIME_MIN);
		}
		// With premium, the unlock click sets a zero timer for every map, not just the first one,
		// so no waiting is imposed.
		if (TheoTown.PREMIUM) {
			TIME_TO_UNLOCK_MIN = 0;
		}
	}

	/**
	 * Board cells are measured in city tiles divided by this. For example, a city 128 tiles wide
	 * spans two cells. The neighbour offsets in applyNeighbors convert back by multiplying by it.
	 */
	private final int TILES_PER_UNIT = 64;

	/**
	 * Board size in cells, set by createBoard to the furthest right and bottom edge of any map.
	 */
	private int width, height;
	private int currentRegionIndex;

	private List<MapDirectory> regions = new ArrayList<>();
	private MapDirectory mapDirectory;
	private RegionInformation regionInformation;
	private List<Map> maps;
	/**
	 * Indexed [x][y]. Each cell refers to the map that covers it, or is null where no city lies. A
	 * map spanning several cells appears in each of them.
	 */
	private Map[][] board;

	private IsoConverter iso;
	private TouchPane touchPane;
	private Map selectedMap;

	/**
	 * City that was last opened in the game. While its City is not disposed, loadCity can reuse
	 * it, so it must be disposed whenever another region or stage takes over.
	 */
	private CityKeeper lastLoaded;

	/**
	 * Derived by updateStats from the lock state of all maps. Inhabitants count only unlocked
	 * maps, and the difference between the last two counts is the number of maps waiting on a
	 * timer.
	 */
	private int inhabitants;
	private int unlockedMaps;
	private int unlockedOrWaitingMaps;

	public RegionStage(Stapel2DGameContext context) {
		super(context);
	}

	/**
	 * Shared pool, sized to the processor count, on which the MapPreviewRenderer instances build
	 * their previews in the background.
	 */
	private ExecutorService executor = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());

	/**
	 * Camera speed in screen pixels per frame, fed by touch drags, keys and edge scrolling, and
	 * damped in updateInput.
	 */
	private float moveMomentumX, moveMomentumY;
	/**
	 * Set while a region screenshot is rendered. enter and leave then keep the previews alive
	 * across the pushed waiting stage, and drawMaps leaves out selection and lock decoration.
	 */
	private boolean duringScreenshot;

	/**
	 * Runs once before the first enter. The StopWatch steps only time the phases; the order that
	 * matters is reading regions.zip, merging names, loading the regions, choosing the start
	 * region and then auto-loading.
	 */
	public void prepare() {
		super.prepare();
		fetchConfig();

		StopWatch.start("Load region");

		List<String> defaultRegions = new ArrayList<>();
		FileHandle internalRegionsFile = Gdx.files.internal("regions.zip");
		JSONArray internalRegionContent = null;
		FileHandle filesFile = Gdx.files.internal("files.json");
		try {
			// files.json describes the bundled archives. The entry named regions.zip carries a
			// "zip" array listing every entry inside that archive.
			JSONObject obj = new JSONObject(Files.readTextFile(filesFile));
			JSONArray files = obj.optJSONArray("files");
			for (int i = 0; i < files.length(); i++) {
				if (files.getJSONObject(i).optString("name", "").equals("regions.zip")) {
					internalRegionContent = files.getJSONObject(i).getJSONArray("zip");
					break;
				}
			}
			if (internalRegionContent != null) {
				for (int i = 0; i < internalRegionContent.length(); i++) {
					JSONObject zipFile = internalRegionContent.optJSONObject(i);
					String name = zipFile.optString("name");
					// Only a region.json directly inside a top-level folder counts.
					// "alpine/region.json" gives dirName "alpine/", whose first slash is its last
					// character, so it is added. "a/b/region.json" gives "a/b/", whose first slash
					// is at index 1, not 3, so it is skipped.
					if (!zipFile.optBoolean("dir") && name.endsWith("/region.json")) {
						String dirName = name.substring(0, name.lastIndexOf("region.json"));
						if (dirName.indexOf('/') == dirName.length() - 1) {
							defaultRegions.add(dirName);
						}
					}
				}
			}
		} catch (JSONException e) {
			// A malformed files.json leaves no way to list the bundled regions, so prepare fails
			// here instead of continuing with a partial list.
			throw new IllegalStateException(e);
		}

		StopWatch.step("Load region", "Reading regions.zip");

		List<String> regionNames = MapDirectory.collectRegions();
		for (String prefix : defaultRegions) {
			// Drops the trailing slash so bundled names match the plain directory names from
			// collectRegions. A region present in both lists is added only once.
			prefix = prefix.substring(0, prefix.length() - 1);
			if (!regionNames.contains(prefix))
				regionNames.add(prefix);
		}
		// Sorting fixes the order that the previous and next buttons cycle through, and that the
		// "n of m" label counts.
		Collections.sort(regionNames);

		StopWatch.step("Load region", "Collecting regions");

		for (String regionName : regionNames) {
			MapDirectory region;
			// Bundled regions are given the archive and its entry list, so they can be restored
			// from the zip. Regions found only on disk are loaded without a source.
			if (defaultRegions.contains(regionName + "/")) {
				region = MapDirectory.getRegion(regionName, context, internalRegionsFile, internalRegionContent);
			} else {
				region = MapDirectory.getRegion(regionName, context);
			}
			regions.add(region);
		}

		StopWatch.step("Load region", "Loading regions");

		String lastPath = GameHandler.getInstance().getLastCityPath();
		// Falls back to the region named "default". If none exists, this is -1, which selectRegion
		// clamps to 0.
		int defaultRegion = regionNames.indexOf("default");
		for (int i = 0; i < regions.size(); i++) {
			MapDirectory region = regions.get(i);
			if (region.hasSource())
				region.restoreFromZipSource();
			// Looks for the region that holds the last played city. The loop does not break, so if
			// several regions match, the last one in sorted order is chosen.
			if (!lastPath.isEmpty() && region.getMap(new File(TheoTown.APP_DIR, lastPath)) != null) {
				defaultRegion = i;
			}
		}

		StopWatch.step("Load region", "Finding region to select");

		selectRegion(defaultRegion);

		StopWatch.step("Load region", "Selecting regions");

		// Auto-loading, or the very first start, opens a city straight away, pushing the game
		// above this stage.
		if (Settings.autoLoading || Settings.isFirstStart) {
			loadLastCity();
		}

		StopWatch.stop("Load region");
	}

	/**
	 * Switches the current region and rebuilds the board. It does not touch previews, so callers
	 * run leave() before it, because releasePreviews walks the maps list that createBoard
	 * replaces.
	 */
	private void selectRegion(int i) {
		// Keeps the loaded city when the same region is reselected, but frees it when moving to
		// another region.
		if (i != currentRegionIndex) {
			disposeLastCity();
		}
		// Clamps any index into range. For example, -1 becomes 0 and 5 with three regions becomes
		// 2.
		currentRegionIndex = Math.max(Math.min(i, regions.size() - 1), 0);
		mapDirectory = regions.get(currentRegionIndex);
		mapDirectory.loadMaps();
		regionInformation = mapDirectory.getRegionInformation();
		selectedMap = null;
		createBoard();
	}

	private boolean isLocked(Map map) {
		// Without region information, no map counts as locked.
		return regionInformation != null && regionInformation.getCityInformation(map.keeper).isLocked();
	}

	private boolean isWaitingToUnlock(Map map) {
		RegionInformation.CityInformation meta = regionInformation.getCityInformation(map.keeper);
		return meta.isWaitingToUnlock();
	}

	/**
	 * A locked map may be unlocked when no map is unlocked or waiting yet, which allows the very
	 * first city anywhere. Otherwise it needs an unlocked map next to it.
	 */
	private boolean isUnlockable(Map map) {
		if (unlockedOrWaitingMaps == 0)
			return true;

		for (int y = Math.max(map.y - 1, 0); y <= Math.min(map.y + map.height, height - 1); y++) {
			for (int x = Math.max(map.x - 1, 0); x <= Math.min(map.x + map.width, width - 1); x++) {
				// The scan covers the ring of cells just outside the map. Cells inside the map are
				// skipped, as are the cells on the two diagonals through it. For a square map this
				// removes exactly the four corners; for example, a 2x2 map at (3,3) drops (2,2),
				// (5,5), (5,2) and (2,5), so only edge-sharing neighbours count. Waiting maps are
				// still locked and do not qualify.
				if (!((x >= map.x && y >= map.y && x != map.x + map.width && y != map.y + map.height)
					  || x - map.x == y - map.y || x - map.x == map.height - 1 - y + map.y)) {
					Map otherMap = board[x][y];
					if (otherMap != null && !isLocked(otherMap)) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Rebuilds the neighbour list of the map's City before play. Every map in the surrounding
	 * ring, corners included, becomes a neighbour, and directMaps marks those that share an edge,
	 * using the same test as isUnlockable.
	 */
	private void applyNeighbors(Map map) {
		Set<Map> relevantMaps = new HashSet<>();
		Set<Map> directMaps = new HashSet<>();
		for (int y = Math.max(map.y - 1, 0); y <= Math.min(map.y + map.height, height - 1); y++) {
			for (int x = Math.max(map.x - 1, 0); x <= Math.min(map.x + map.width, width - 1); x++) {
				Map otherMap = board[x][y];
				if (otherMap != null && otherMap != map) {
					relevantMaps.add(otherMap);
					if (!((x >= map.x && y >= map.y && x != map.x + map.width && y != map.y + map.height)
							|| x - map.x == y - map.y || x - map.x == map.height - 1 - y + map.y)) {
						directMaps.add(otherMap);
					}
				}
			}
		}

		LightCityInfo info = map.keeper.getInfo();
		City city = map.keeper.getCity();
        // The list is cleared first, so calling this again on an already loaded city, as the reuse
        // path of loadCity does, replaces the neighbours instead of duplicating them.
        city.clearNeighbors();
		for (Map neighborMap : relevantMaps) {
			LightCityInfo neighborInfo = neighborMap.keeper.getInfo();
			// Offsets are in tiles, from the neighbour to this map. A map at (2,1) with a
			// neighbour at (3,1) gives offsetX = 64*(2-3) = -64 and offsetY = 0. The NeighborCity
			// receives the negated values.
			int offsetX = TILES_PER_UNIT * (map.x - neighborMap.x);
			int offsetY = TILES_PER_UNIT * (map.y - neighborMap.y);
			neighborInfo.applyConnections(city, offsetX, offsetY);

			TradingRelation tradingRelation;
			// The trading relation is taken from whichever city file was modified more recently.
			// On a tie, or when the neighbour is newer, the neighbour's record for this map is
			// used and reversed. If neither side has one, a new relation is created that carries
			// the neighbour's id.
			if (info.getLastModified() > neighborInfo.getLastModified()) {
				tradingRelation = info.getTradingRelation(neighborMap.getId());
			} else {
				tradingRelation = neighborInfo.getTradingRelation(map.getId());
				if (tradingRelation != null)
					tradingRelation = tradingRelation.createReversed(neighborMap.getId());
			}
			if (tradingRelation == null) {
				tradingRelation = new TradingRelation();
				tradingRelation.setId(neighborMap.getId());
			}
			city.addNeighbor(new NeighborCity(neighborInfo,
					-offsetX, -offsetY, tradingRelation,
					regionInformation.getCityInformation(neighborMap.keeper).isCreated(),
					map.getId(), directMaps.contains(neighborMap)));
		}
	}

	/**
	 * Each unlocked or waiting map raises the requirement by 2000. With three of them, the region
	 * needs 6000 inhabitants before another map can be unlocked.
	 */
	private int regionInhabitantsNeededToUnlock() {
		return unlockedOrWaitingMaps * 2000;
	}

	@Override
	public void enter() {
		super.enter();

		// Re-reads the region information, since the previous stage may have changed the region's
		// saved state.
		regionInformation = regions.get(currentRegionIndex).getRegionInformation();

		// After a screenshot the previews were never released by leave, so they are not created
		// again.
		if (!duringScreenshot)
			createPreviews();
		updateStats();

		touchPane = new TouchPane(-gui.getPaddingLeft(), -gui.getPaddingTop(), gui.getWidth(), gui.getHeight(), gui) {

			protected void clickAt(int x, int y, TouchPoint tp) {
				// Screen coordinates become fractional cell coordinates. A value at or past the
				// far edge is pulled back by one, so a click up to one cell beyond the last row or
				// column still hits it. The int cast truncates toward zero, so -0.5 also maps to
				// cell 0.
				float ax = iso.absToIsoX(x, y);
				float ay = iso.absToIsoY(x, y);
				if (ax >= RegionStage.this.width) ax -= 1;
				if (ay >= RegionStage.this.height) ay -= 1;
				clickTile((int) ax, (int) ay);
			}

		};

		// Coming back from the game, the city that was just played is selected again, which also
		// centres the camera on it below.
		find: {
			if (lastLoaded != null) {
				for (Map map : maps) {
					if (map.keeper.getFile().equals(lastLoaded.getFile())) {
						selectedMap = map;
						break find;
					}
				}
			}
		}

		iso = new IsoConverter();
		iso.setView(new ScreenRect(0, 0, gui.getClientWidth(), gui.getClientHeight()));
		// With no selection, the view starts shifted left by a quarter of the board's isometric
		// width.
		if (selectedMap == null) {
			iso.setAbsShift(-(width + height) * 32 / 4, 0);
		} else {
			// Centres the camera on the middle of the selected map. The map's centre is converted
			// to screen space and shifted by half the view size.
			float ix = selectedMap.x + selectedMap.width / 2f;
			float iy = selectedMap.y + selectedMap.height / 2f;
			float ax = iso.isoToAbsX(ix, iy) - iso.getView().getWidth() / 2;
			float ay = iso.isoToAbsY(ix, iy) - iso.getView().getHeight() / 2;
			iso.setAbsShift(-ax, -ay);
		}
		// The board is drawn at double scale. The shift maths in updateInput and the screenshot
		// size both divide or multiply by this scale.
		iso.setAbsScale(2f, 2f);

		int LEFT_SPACE = 30;
		Button cmdSettings = new Button(0, 0, LEFT_SPACE, LEFT_SPACE, gui) {

			protected void onClick() {
				super.onClick();
				GameMenuBuilder.build(gui, null, regions.get(currentRegionIndex), new Runnable() {

					@Override
					public void run() {
						takeScreenshot();
					}

				}, context, new Setter<Stage>() {

					@Override
					public void set(Stage value) {
						getGameStack().push(value);
					}

				});
			}

			public void draw(int x, int y) {
				drawNinePatch(x, y, isPressed() ? Resources.NP_BLUE_BUTTON_PRESSED : Resources.NP_BLUE_BUTTON);
				drawChildren(x, y);
			}

		};
		cmdSettings.setIcon(Resources.ICON_MENU);
		cmdSettings.setPosition(0, gui.getClientHeight() - cmdSettings.getHeight());

		final Getter<String> infoText = new Getter<String>() {

			@Override
			public String get() {
				String text = "";

				text += StringFormatter.format(context.translate(1749),
						currentRegionIndex + 1, regions.size());

				text += "   " + StringFormatter.format(context.translate(919), inhabitants);

				if (Settings.debugMode) {
					text += "    (" + mapDirectory.getDirectory().getName() + ")";
				}

				return text;
			}

		};

		// Draw overview
		Indicator nameIndicator = new Indicator(LEFT_SPACE + 1, gui.getClientHeight() - 35, 0, 35, gui) {

			@Override
			protected void onUpdate() {
				super.onUpdate();
				// Width grows with the content: at least 160 px, and wide enough for the region
				// name in the big font plus 30, or for the info line plus 10, whichever is
				// largest. It is recomputed every update because the info text changes.
				setWidth(Math.max(160, Math.max((int) Resources.skin.fontBig.getWidth(regionInformation.getName()) + 30, (int) Resources.skin.fontDefault.getWidth(infoText.get()) + 10)));
			}

			public void draw(int x, int y) {
				super.draw(x, y);
				drawChildren(x, y);
			}

		};
		Label lblName = new Label(regionInformation.getName(), 5, 2, 0, 20, nameIndicator);
		lblName.setAlignment(0, 0.5f);
		lblName.setFont(Resources.skin.fontBig);
		lblName.setColor(Colors.WHITE);
		new Button(Math.round(lblName.getFont().getWidth(lblName.getText())) + lblName.getX(), lblName.getY(), 20, 20, nameIndicator) {

			protected void onClick() {
				super.onClick();

				RenameDialogBuilder b = new RenameDialogBuilder(gui, context, context.getKey());
				b.setFilter(new Predicate<String>() {

					@Override
					public boolean apply(String s) {
						return CityKeeper.isCityNameValid(s);
					}

				});
				b.setOnOk(new RenameDialogBuilder.Consumer<String>() {

					public void accept(String s) {
						regionInformation.setName(s);
						mapDirectory.saveRegionInformation(regionInformation);
						// leave and enter rebuild the whole GUI, so the header shows the new name.
						leave();
						enter();
					}

				});
				b.build(Resources.ICON_REGION, context.translate(942), context.translate(590), regionInformation.getName())
						.setVisible(true);
			}

			public void draw(int x, int y) {
				Engine engine = skin.engine;
				engine.setScale(0.5f, 0.5f);
				engine.drawImage(Resources.IMAGE_WORLD, this.x + x, this.y + y, width, height, 0.5f, 0.5f, Resources.ICON_EDIT);
				engine.setScale(1f, 1f);
			}

		};
		Label lblInhabitants = new Label("", 5, 20, 0, nameIndicator.getClientHeight() - 20, nameIndicator) {

			@Override
			protected void onUpdate() {
				super.onUpdate();
				setText(infoText.get());
			}

		};
		lblInhabitants.setAlignment(0, 0.5f);
		lblInhabitants.setColor(Colors.WHITE);

		// Information for each city
		new Panel(0, 0, 140, 80, gui) {

			int mapX, mapY;

			Map builtMap;
			boolean builtWaiting;

			{
				setPadding(2);
			}

			// Rebuilds the city panel for the current selection. onUpdate calls it only when the
			// selected map or its waiting state changes, so the button set follows the lock state:
			// delete and play for founded cities, found for unlocked empty maps, speed-up for
			// waiting maps, and unlock or a requirement text for unlockable maps.
			private void rebuild() {
				removeAllChildren();

				LightCityInfo info = selectedMap.keeper.getInfo();
				final RegionInformation.CityInformation meta = regionInformation.getCityInformation(selectedMap.keeper);

				Getter<String> title = null;
				StringBuilder stringBuilder = new StringBuilder();

				ElementLine line = new ElementLine(0, 1, 0, getClientHeight() - 30, getClientWidth(), 30, this);

				// Unlocked maps show either a founded city's details or a button to found one.
				if (!meta.isLocked()) {
					if (meta.isCreated()) {
						title = new StaticGetter<>(info.getName());

						stringBuilder.append(String.format(context.translate(919), info.getHabitants()));
						stringBuilder.append("\n");

						stringBuilder.append(context.translate(1347));
						stringBuilder.append(' ');
						stringBuilder.append(context.translate(info.getGameMode().getLocalizationId()));

						// Deleting a city is offered only in regions backed by the archive,
						// because deletion restores the map file from that source.
						if (mapDirectory.hasSource()) {
							new IconButton(Resources.ICON_TRASH, "", 0, 0, 30, 30, line.getThirdPart()) {

								protected void onClick() {
									super.onClick();

									Dialog dialog = new Dialog(Resources.PEOPLE_LAWYER, context.translate(212), context.translate(1877), gui);

									dialog.addCancelButton(Resources.ICON_CANCEL, context.translate(1729))
											.setGolden(true);
									dialog.addButton(Resources.ICON_REMOVE, context.translate(2010), new Runnable() {

										@Override
										public void run() {
											// The city must be freed before its file is restored.
											// After that the previews and the board are rebuilt,
											// so the restored, unfounded map is shown.
											disposeLastCity();
											mapDirectory.restoreFromZipSource(selectedMap.keeper);

											meta.setCreated(false);
											mapDirectory.saveRegionInformation(regionInformation);
											releasePreviews();
											createBoard();
											createPreviews();

											selectedMap = null;
										}

									}, false);

									dialog.setVisible(true);
								}

							};
						}
						new GoldButton(Resources.ICON_PLAY, context.translate(926), 0, 0, 30, 30, line.getThirdPart()) {

							protected void onClick() {
								super.onClick();

								doMapAction(selectedMap);
							}

						};
					} else {
						new GoldButton(Resources.ICON_CITY, context.translate(320), 0, 0, 30, 30, line.getThirdPart()) {

							protected void onClick() {
								super.onClick();

								doMapAction(selectedMap);
							}

						};
					}
				} else {
					// A waiting map shows a live countdown. A negative remaining time is shown as
					// zero until updateMaps unlocks the map.
					if (isWaitingToUnlock(selectedMap)) {
						// Show overview for a city that is pending unlock
						title = new Getter<String>() {
							@Override
							public String get() {
								int delta = meta.timeUntilUnlockInMS();
								if (delta < 0)
									delta = 0;
								return TimeSpan.localize(delta);
							}

						};
						new GoldButton(Resources.ICON_PLAYFAST, context.translate(1536), 0, 0, 30, 30, line.getThirdPart()) {

							protected void onClick() {
								super.onClick();

								new BuyOrVideoDialog(Resources.ICON_PLAYFAST, context.translate(1127), context.translate(1372), gui, 20, new Runnable() {

									@Override
									public void run() {
										// Each completed speed-up removes REDUCE_TIME_MIN minutes
										// from the timer; 30 minutes is 1,800,000 ms. The save and
										// updateStats make the change persist and refresh the
										// counters.
										meta.setTimeUntilUnlock(meta.timeUntilUnlockInMS() - REDUCE_TIME_MIN * 60 * 1000);
										mapDirectory.saveRegionInformation(regionInformation);
										updateStats();
									}

								}, new Setter<Stage>() {

									@Override
									public void set(Stage value) {
										getGameStack().push(value);
									}

								}, context, "shorten unlock city time", "Region_Unlock_Time").setVisible(true);
							}

						};
						stringBuilder.append(context.translate(1344));
					} else if (isUnlockable(selectedMap)) {
						int needed = regionInhabitantsNeededToUnlock();
						// The first map can always be unlocked. Otherwise the region needs enough
						// inhabitants and fewer than MAX_CONCURRENT_WAITING maps on a timer. For
						// example, with 2 unlocked or waiting, 1 unlocked, a limit of 2 and 4500
						// inhabitants: 1 waiting is under the limit and 4000 ≤ 4500, so the button
						// appears.
						boolean conditionFulfilled = (needed <= inhabitants && unlockedOrWaitingMaps - unlockedMaps < MAX_CONCURRENT_WAITING) || unlockedOrWaitingMaps == 0;
						if (conditionFulfilled) {
							new GoldButton(Resources.ICON_UNLOCK, context.translate(2036), 0, 0, 30, 30, line.getThirdPart()) {

								protected void onClick() {
									super.onClick();

									// The first unlock in a region gets a zero timer. Later ones
									// wait TIME_TO_UNLOCK_MIN minutes, and updateMaps finishes the
									// unlock once the timer runs out.
									if (unlockedOrWaitingMaps != 0 && TIME_TO_UNLOCK_MIN > 0) {
										meta.setTimeUntilUnlock(TIME_TO_UNLOCK_MIN * 60 * 1000);
									} else
										meta.setTimeUntilUnlock(0);
									mapDirectory.saveRegionInformation(regionInformation);
									updateStats();
									// Clearing builtMap forces the next onUpdate to rebuild the
									// panel, which then shows the waiting state.
									builtMap = null;
								}

							};
						} else {
							if (unlockedOrWaitingMaps - unlockedMaps >= MAX_CONCURRENT_WAITING) {
								stringBuilder.append(String.format(context.translate(809), MAX_CONCURRENT_WAITING));
							} else {
								stringBuilder.append(String.format(context.translate(315), needed));
							}
						}
						if (TheoTown.DEBUG && !conditionFulfilled) {
							new IconButton(Resources.ICON_WIZARD, "", 0, 0, 30, 30, line.getThirdPart()) {

								protected void onClick() {
									super.onClick();

									// Debug shortcut that unlocks the map at once, skipping both
									// the conditions and the timer.
									unlockMap(builtMap);
									builtMap = null;
								}

							};
						}
					}
				}

				int y = 0;

				// The optional title takes the top 12 px, and the text frame fills the space
				// between it and the button line at the bottom.
				if (title != null) {
					final Getter<String> title0 = title;
					Label lbl = new Label(title.get(), 0, 0, getClientWidth(), 0, this) {

						@Override
						protected void onUpdate() {
							super.onUpdate();
							setText(title0.get());
						}

					};
					lbl.setAlignment(0.5f, 0f);
					y += 12;
				}

				ScrollableTextFrame textFrame = new ScrollableTextFrame(stringBuilder.toString(), 0, y, getClientWidth(), getClientHeight() - y - 30, this);
				textFrame.setShowBorder(false);
				textFrame.setFont(skin.fontSmall);

				// Records what this panel was built for, which onUpdate compares against to decide
				// when to rebuild.
				builtMap = selectedMap;
				builtWaiting = meta.isWaitingToUnlock();
			}

			public void draw(int x, int y) {
				Engine engine = skin.engine;
				// Draws a connector from the bottom centre of the panel down to the selected map's
				// centre, before the frame so the frame covers its start.
				Drawing.drawLine(x + this.x + width / 2, this.y + y + height, mapX, mapY - 5, 1, engine);

				drawNinePatch(x, y, Resources.NP_PANEL_FRAMED);
				drawChildren(x, y);
			}

			@Override
			protected void onUpdate() {
				super.onUpdate();
				// A hidden panel is parked far above the screen and the rest is skipped, which
				// also avoids reading selectedMap while it is null.
				if (!isVisible()) {
					setPosition(0, -height - 1000);
					return;
				}
				float ix = selectedMap.x + selectedMap.width / 2f;
				float iy = selectedMap.y + selectedMap.height / 2f;
				mapX = (int) iso.isoToAbsX(ix, iy);
				mapY = (int) iso.isoToAbsY(ix, iy);
				// Places the panel centred above the map, 20 px higher than its centre point.
				// setPosition below then clamps it onto the screen.
				setPosition(mapX - width / 2 - gui.getPaddingLeft(), mapY - height - 20 - gui.getPaddingTop());

				RegionInformation.CityInformation meta = regionInformation.getCityInformation(selectedMap.keeper);
				if (selectedMap != builtMap || meta.isWaitingToUnlock() != builtWaiting)
					rebuild();
			}

			@Override
			public boolean isVisible() {
				// Plain locked maps that cannot be unlocked yet get no panel, even when selected.
				return selectedMap != null && (!isLocked(selectedMap) || isUnlockable(selectedMap) || isWaitingToUnlock(selectedMap));
			}

			public void setPosition(int x, int y) {
				if (isVisible()) {
					// Clamps only when visible, so the off-screen parking position set in onUpdate
					// survives.
					x = Math.max(Math.min(x, getParent().getClientWidth() - getWidth()), 0);
					y = Math.max(Math.min(y, getParent().getClientHeight() - getHeight()), 0);
				}
				super.setPosition(x, y);
			}

		};

		// Create and load controls
		Indicator citiesIndicator = new Indicator(0, 0, 200, 34, gui) {

			public void draw(int x, int y) {
				super.draw(x, y);
				drawChildren(x, y);
			}

		};
		citiesIndicator.setPadding(4);
		Label lbl = new Label(context.translate(378), 0, 0, (int) Resources.skin.fontDefault.getWidth(context.translate(378)) + 5, citiesIndicator.getClientHeight(), citiesIndicator);
		lbl.setAlignment(0, 0.5f);
		lbl.setColor(Colors.WHITE);
		IconButton cmdNewCity = new IconButton(Resources.ICON_CITY, context.translate(320), lbl.getWidth(), 0, 0, citiesIndicator.getClientHeight(), citiesIndicator) {

			protected void onClick() {
				super.onClick();

				// Any stage that may open another city first frees the one held here.
				disposeLastCity();

				// Push new stage
				getGameStack().push(new CreateCityStage(context));
			}

		};
		IconButton cmdLoadCity = new IconButton(Resources.ICON_LOAD, context.translate(521), cmdNewCity.getX() + cmdNewCity.getWidth() + 2, 0, 0, citiesIndicator.getClientHeight(), citiesIndicator) {

			protected void onClick() {
				super.onClick();

				disposeLastCity();

				getGameStack().push(new LoadCityStage(context));
			}

		};
		// Shrinks the bar to its label and two buttons plus padding.
		citiesIndicator.setWidth(cmdLoadCity.getX() + cmdLoadCity.getWidth() + citiesIndicator.getPaddingLeft() + citiesIndicator.getPaddingRight());

		if (regions.size() > 1) {
			new IconButton(Resources.ICON_PREVIOUS, "", gui.getClientWidth() - 60 - 1, gui.getClientHeight() - 30, 30, 30, gui) {

				protected void onClick() {
					super.onClick();

					leave();
					// Steps back with wrap-around. For example, index 0 of 3 gives (0 - 1 + 3) % 3
					// = 2. leave runs first so the old maps' previews are released before
					// selectRegion replaces the list.
					selectRegion((currentRegionIndex - 1 + regions.size()) % regions.size());
					enter();
				}

				public void draw(int x, int y) {
					drawNinePatch(x, y, isPressed() ? Resources.NP_BLUE_BUTTON_PRESSED : Resources.NP_BLUE_BUTTON);

					drawChildren(x, y);
				}

			};
			new IconButton(Resources.ICON_NEXT, "", gui.getClientWidth() - 30, gui.getClientHeight() - 30, 30, 30, gui) {

				protected void onClick() {
					super.onClick();

					leave();
					selectRegion((currentRegionIndex + 1) % regions.size());
					enter();
				}

				public void draw(int x, int y) {
					drawNinePatch(x, y, isPressed() ? Resources.NP_BLUE_BUTTON_PRESSED : Resources.NP_BLUE_BUTTON);

					drawChildren(x, y);
				}

			};
		}

		if (TheoTown.DEBUG) {
			new IconButton(Resources.ICON_UNLOCK, "", gui.getClientWidth() - 30, gui.getClientHeight() - 60 - 1, 30, 30, gui) {

				protected void onClick() {
					super.onClick();

					// Debug menu. Each press of the unlock button adds three more buttons: one
					// resets the tasks, one wipes the region and restores it from the archive, and
					// one reloads the current region.
					new IconButton(Resources.ICON_RANK, "", gui.getClientWidth() - 90, gui.getClientHeight() - 60, 30, 30, gui) {

						protected void onClick() {
							super.onClick();

							disposeLastCity();
							GameHandler.getInstance().setLastCity("", "", false);
							TaskManager.getInstance().reset();
						}

					};
					new IconButton(Resources.ICON_RESET, "", gui.getClientWidth() - 60, gui.getClientHeight() - 60, 30, 30, gui) {

						protected void onClick() {
							super.onClick();

							disposeLastCity();
							GameHandler.getInstance().setLastCity("", "", false);
							// Deletes the region's files and restores them from the archive, then
							// returns to the first region.
							mapDirectory.deleteAnything();
							mapDirectory.restoreFromZipSource();

							selectRegion(0);
							leave();
							enter();
						}

					};
					new IconButton(Resources.ICON_WIZARD, "", gui.getClientWidth() - 30, gui.getClientHeight() - 60, 30, 30, gui) {

						protected void onClick() {
							super.onClick();

							disposeLastCity();
							selectRegion(currentRegionIndex);
							leave();
							enter();
						}

					};
				}

			};
		}

		TaskCompletionDialogShower.showDialog(1815, 1717, context, gui, TaskManager.getInstance().TASK_OPEN_WORLD);
	}

	/**
	 * Frees the kept city's data and forgets it, so the next loadCity reads the file again.
	 */
	private void disposeLastCity() {
		if (lastLoaded != null) {
			if (lastLoaded.getCity() != null) {
				lastLoaded.getCity().dispose();
				lastLoaded.setCity(null);
			}
			lastLoaded = null;
		}
	}

	/**
	 * Opens a founded city. For an unlocked empty map it shows the dialog to name the city and
	 * pick a game mode. Locked maps are ignored.
	 */
	private void doMapAction(Map map) {
		if (!isLocked(map)) {
			final RegionInformation.CityInformation meta = regionInformation.getCityInformation(map.keeper);
			if (meta.isCreated()) {
				loadCity(map.keeper);
			} else {
				final Dialog dialog = new Dialog(Resources.ICON_CITY, context.translate(320), "", 400, 213, gui);
				Panel pane = dialog.getContentPane();

				LineLayoutFiller filler = new LineLayoutFiller(30, 1, pane);
				filler.setTargetSize(0, 80);
				filler.setTargetSize(2, 30);

				filler.addLabel(context.translate(1524));
				final TextField tfName = new TextField(0, 0, 0, 0, pane, context.getKey());
				tfName.setText(NameGenerator.generateFiltered());
				filler.addGadget(tfName);
				filler.addButton(Resources.ICON_RANDOM, "", new Runnable() {

					@Override
					public void run() {
						tfName.setText(NameGenerator.generateFiltered());
					}

				});
				filler.finalizeLine();

				filler.setTargetSize(0, 0);
				filler.setTargetSize(2, 0);

				// Single-element arrays let the button callbacks change the chosen mode and reach
				// the description updater assigned later. Medium is selected at the start.
				final GameMode[] selectedMode = new GameMode[] { GameMode.MIDDLE };
				final Runnable[] updateDesc = new Runnable[1];

				List<GameMode> modes = new ArrayList<>();
				modes.add(GameMode.EASY);
				modes.add(GameMode.MIDDLE);
				modes.add(GameMode.HARD);
				if (FreeModeManager.getInstance().isAvailable()) {
					// The null entry acts as a line break, putting the extra modes on a second row
					// only when free mode is available.
					modes.add(null);
					modes.add(GameMode.SANDBOX);
					modes.add(GameMode.FREE);
				}
				for (final GameMode mode : modes) {
					if (mode == null) {
						filler.finalizeLine();
						continue;
					}
					filler.addGadget(new IconButton(mode.getIcon(), context.translate(mode.getLocalizationId()), 0, 0, 0, 0, pane) {

						protected void onClick() {
							super.onClick();

							selectedMode[0] = mode;
							updateDesc[0].run();
						}

						protected boolean isPressed() {
							return super.isPressed() || selectedMode[0] == mode;
						}

					});
				}
				filler.finalizeLine();
				filler.setLineHeight(filler.getVerticalSpace());

				final ScrollableTextFrame textFrame = new ScrollableTextFrame("", 0, 0, 0, 0, pane);
				textFrame.setShowBorder(false);
				textFrame.setFont(Resources.skin.fontSmall);
				filler.addGadget(textFrame);
				filler.finalizeLine();

				// Assigned before the dialog is shown, so no button click can run it while it is
				// still null. The call below fills in the description of the starting mode.
				updateDesc[0] = new Runnable() {

					@Override
					public void run() {
						textFrame.setText(context.translate(selectedMode[0].getDescriptionId()));
					}

				};
				updateDesc[0].run();

				new GoldButton(Resources.ICON_PLAY, context.translate(464), 0, 0, 100, 30, dialog.getControlLine().getThirdPart()) {

					protected void onClick() {
						super.onClick();

						final String name = tfName.getText();
						final GameMode mode = selectedMode[0];

						// Free mode first goes through its own dialog, sized by the map width in
						// tiles (map.width * 64). The name field is hidden while that dialog is
						// open and shown again if it is dismissed without confirming.
						if (mode == GameMode.FREE) {
							tfName.setVisible(false);
							FreeModeManager.getInstance().showDialog(map.width * 64, context, gui, getGameStack(), new Runnable() {

								@Override
								public void run() {
									createCity(name, mode, map, meta);
									dialog.free();
								}

							}, new Runnable() {

								@Override
								public void run() {
									tfName.setVisible(true);
								}

							});
						} else {
							createCity(name, mode, map, meta);
							dialog.free();
						}
					}

					// Stays disabled until the typed name passes the same check used when
					// renaming.
					public boolean isEnabled() {
						return CityKeeper.isCityNameValid(tfName.getText());
					}

				};
				dialog.setCancelButton(new Button(0, 0, 0, 0, pane) {

					protected void onClick() {
						super.onClick();
						dialog.free();
					}

					// The cancel button draws nothing; it only closes the dialog through the back
					// handling.
					public void draw(int x, int y) {
					}

				});

				dialog.setVisible(true);
			}
		}
	}

	/**
	 * Marks the map as founded and saves it before loading, then on the loader thread names the
	 * city, sets its mode and resets it through CityCreator.
	 */
	private void createCity(final String name, final GameMode mode, final Map map, RegionInformation.CityInformation meta) {
		meta.setCreated(true);
		mapDirectory.saveRegionInformation(regionInformation);
		loadCity(map.keeper, new Setter<CityKeeper>() {

			@Override
			public void set(CityKeeper value) {
				City city = value.getCity();
				city.setName(name);
				city.setGameMode(mode);
				new CityCreator(context).resetCity(city);
			}

		});
	}

	/**
	 * Unlocks a map immediately, without a timer. Only the debug button uses it.
	 */
	private void unlockMap(Map map) {
		RegionInformation.CityInformation meta = regionInformation.getCityInformation(map.keeper);
		meta.setLocked(false);
		mapDirectory.saveRegionInformation(regionInformation);
		updateStats();
	}

	/**
	 * Reopens the last played city if it is in the current region and is unlocked and founded.
	 * Otherwise it opens the region's 7_4.city.
	 */
	private void loadLastCity() {
		String path = GameHandler.getInstance().getLastCityPath();
		if (!path.isEmpty()) {
			CityKeeper keeper = mapDirectory.getMap(new File(TheoTown.APP_DIR, path));
			if (keeper != null && regionInformation != null) {
				RegionInformation.CityInformation meta = regionInformation.getCityInformation(keeper);
				// A last city that is now locked or not yet founded is not reopened; clearing the
				// path selects the fallback map.
				if (meta.isLocked() || !meta.isCreated()) {
					path = "";
				}
			}
		}
		if (path.isEmpty()) {
			// If the region has no such file, loadCity receives null and does nothing.
			loadCity(mapDirectory.getMapByFileName("7_4.city"));
		} else {
			CityKeeper cityKeeper = mapDirectory.getMap(new File(TheoTown.APP_DIR, path));
			if (cityKeeper == null) {
				// A last city outside this region is opened directly from its path, without board
				// neighbours, because getMap will not find it.
				cityKeeper = new CityKeeper(new File(TheoTown.APP_DIR, path), context);
			}
			loadCity(cityKeeper);
		}
	}

	/**
	 * Linear search by file. It returns null for cities that are not placed on the board.
	 */
	private Map getMap(CityKeeper keeper) {
		for (Map map : maps) {
			if (map.keeper.getFile().equals(keeper.getFile())) {
				return map;
			}
		}
		return null;
	}

	private void loadCity(CityKeeper keeper) {
		loadCity(keeper, null);
	}

	/**
	 * Opens the game for a city, loading it first when needed. afterLoading runs after a
	 * successful load or before a reuse. map can be null, in which case no neighbours are applied.
	 */
	private void loadCity(final CityKeeper keeper, final Setter<CityKeeper> afterLoading) {
		if (keeper == null)
			return;

		final Map map = getMap(keeper);

		// Load city
		if (lastLoaded == null || lastLoaded.getCity() == null || lastLoaded.getCity().isDisposed() || !lastLoaded.getFile().equals(keeper.getFile())) {
			// Fresh load: there is no kept city, it was disposed, or it belongs to another file.
			// The worker runs under LoadWaitingStage; finished runs afterwards and switches to the
			// game.
			final Thread worker = new Thread() {

				public void run() {
					// Wait for a previous call to CityKeeper.save()
					CityKeeper.waitForSaving();

					// Free last city
					if (lastLoaded != null && lastLoaded.getCity() != null) {
						lastLoaded.getCity().dispose();
						lastLoaded.setCity(null);
					}
					lastLoaded = null;

					// Load city
					keeper.setBeforeCityPreparationCall(new Setter<City>() {

						public void set(City value) {
							if (map != null) {
								applyNeighbors(map);
							}
						}

					});
					// The neighbour hook is registered before load, so applyNeighbors runs during
					// loading before the city is prepared.
					keeper.load();

					if (keeper.getCity() != null && afterLoading != null) {
						afterLoading.set(keeper);
					}
				}

			};
			// Opens the game and records the city as lastLoaded only if loading produced a City.
			// Otherwise the player stays on the region screen.
			final Runnable finished = new Runnable() {

				@Override
				public void run() {
					if (keeper.getCity() != null) {
						lastLoaded = keeper;

						// switch to game
						getGameStack().push(new GameStage(context, keeper));
					}
				}

			};
			getGameStack().push(new LoadWaitingStage(context, worker, finished, keeper));
		} else {
			// Ensure a previous call to CityKeeper.save() has finished
			final Thread worker = new Thread() {

				public void run() {
					// Wait for a previous call to CityKeeper.save()
					CityKeeper.waitForSaving();
				}

			};
			// Reuse path: neighbours are applied again because adjacent cities may have changed
			// since the city was loaded, and then the game opens on the kept city.
			final Runnable finished = new Runnable() {

				@Override
				public void run() {
					if (afterLoading != null) {
						afterLoading.set(keeper);
					}
					if (map != null) {
						applyNeighbors(map);
					}

					getGameStack().push(new GameStage(context, lastLoaded));
				}

			};
			// A waiting stage appears only if a save is still running; otherwise the game opens at
			// once.
			if (CityKeeper.isSaving()) {
				getGameStack().push(new LoadWaitingStage(context, worker, finished, keeper));
			} else {
				finished.run();
			}
		}
	}

	/**
	 * Places every map named "x_y.<ext>" on the grid. Other files are ignored, and names with
	 * unparseable numbers are logged and skipped.
	 */
	private void createBoard() {
		width = 0;
		height = 0;
		maps = new ArrayList<>();
		for (CityKeeper city : mapDirectory.getMaps()) {
			String name = city.getFile().getName();
			name = name.substring(0, name.indexOf('.'));
			// The underscore must not be the first character. The text before it is the x cell and
			// the text after it is the y cell.
			if (name.indexOf('_') > 0) {
				LightCityInfo info = city.getInfo();
				try {
					int x, y;
					x = Integer.valueOf(name.substring(0, name.indexOf('_')));
					y = Integer.valueOf(name.substring(name.indexOf('_') + 1));
					int w, h;
					// Size in cells, by integer division. A 128x64-tile city named 7_4.city covers
					// cells (7,4) and (8,4), pushing width to at least 9 and height to at least 5.
					w = info.getWidth() / TILES_PER_UNIT;
					h = info.getHeight() / TILES_PER_UNIT;

					width = Math.max(width, x + w);
					height = Math.max(height, y + h);

					Map map = new Map();
					map.keeper = city;
					map.x = x;
					map.y = y;
					map.width = w;
					map.height = h;
					maps.add(map);
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
			}
		}

		// Where map rectangles overlap, the map later in the list owns the shared cells.
		board = new Map[width][height];
		for (Map map : maps) {
			for (int y = map.y; y < map.y + map.height; y++) {
				for (int x = map.x; x < map.x + map.width; x++) {
					board[x][y] = map;
				}
			}
		}
	}

	/**
	 * Recounts from scratch after any lock change. A map that is unlocked, or waiting on its
	 * timer, counts toward unlockedOrWaitingMaps.
	 */
	private void updateStats() {
		inhabitants = 0;
		unlockedMaps = 0;
		unlockedOrWaitingMaps = 0;
		for (Map map : maps) {
			if (!isLocked(map) || isWaitingToUnlock(map)) {
				unlockedOrWaitingMaps++;
			}
			if (!isLocked(map)) {
				unlockedMaps++;
				inhabitants += map.keeper.getInfo().getHabitants();
			}
		}
	}

	/**
	 * Creates one background preview renderer per map. drawMaps uploads each preview once it is
	 * ready.
	 */
	private void createPreviews() {
		Gdx.app.debug("RegionStage", "create");
		for (Map map : maps) {
			map.renderer = new MapPreviewRenderer(map.keeper, engine, executor);
		}
	}

	/**
	 * Frees every renderer and drops the cached preview pixels of all maps except the selected
	 * one.
	 */
	private void releasePreviews() {
		Gdx.app.debug("RegionStage", "release");
		for (Map map : maps) {
			if (map.renderer != null) {
				map.renderer.release();
				map.renderer = null;
			}
			if (map != selectedMap) {
				LightCityInfo info = map.keeper.getInfo();
				info.setPreviewData(null, info.getPreviewWidth(), info.getPreviewHeight());
			}
		}
	}

	/**
	 * A click outside the board clears the selection. A click on an empty cell also clears it,
	 * since that cell holds null. The sound plays only when a different map becomes selected.
	 */
	private void clickTile(int x, int y) {
		if (x < 0 || y < 0 || x >= width || y >= height) {
			selectedMap = null;
		} else {
			Map oldSelectedMap = selectedMap;

			selectedMap = board[x][y];
			if (selectedMap != null && selectedMap != oldSelectedMap)
				SoundPlayer.getInstance().play(Resources.SOUND_BUILD_LAND, SoundType.GAME);
		}
	}

	/**
	 * Finishes any unlock whose timer has run out. It saves and recounts only when something
	 * changed, so frames without expiry write nothing.
	 */
	private void updateMaps() {
		boolean changed = false;
		for (int i = 0; i < maps.size(); i++) {
			Map map = maps.get(i);
			RegionInformation.CityInformation meta = regionInformation.getCityInformation(map.keeper);
			if (meta.isWaitingToUnlock() && meta.timeUntilUnlockInMS() <= 0) {
				meta.setLocked(false);
				changed = true;
			}
		}
		if (changed) {
			mapDirectory.saveRegionInformation(regionInformation);
			updateStats();
		}
	}

	/**
	 * Timers are processed before input and drawing, so the lock icons and panel reflect the
	 * current frame.
	 */
	public void onUpdate() {
		MusicBox.getInstance().selectType(MusicBox.TYPE_GAME);
		updateMaps();
		updateInput();

		drawOwnBackground();
		drawMaps();
	}

	/**
	 * Builds the camera momentum from touch, keys and screen edges, moves the camera, keeps it
	 * near the board and damps the momentum.
	 */
	private void updateInput() {
		List<TouchPoint> tps = touchPane.getTouchPoints();
		if (tps.size() == 1) {
			TouchPoint tp = tps.get(0);
			// A one-finger drag sets the momentum to the finger's speed scaled to engine pixels.
			// More than one finger stops the motion.
			moveMomentumX = tp.getXSpeed() * engine.getWidthRatio();
			moveMomentumY = tp.getYSpeed() * engine.getHeightRatio();
		} else if (tps.size() > 1) {
			moveMomentumX = moveMomentumY = 0;
		}

		final float keySpeed = 10;
		// Held keys override the touch momentum with a fixed speed of 10. The up keys give
		// positive Y, which moves the board down on screen.
		if (context.getKey().keyDown(Input.Keys.W) || context.getKey().keyDown(Input.Keys.UP)) {
			moveMomentumY = keySpeed;
		} else if (context.getKey().keyDown(Input.Keys.S) || context.getKey().keyDown(Input.Keys.DOWN)) {
			moveMomentumY = -keySpeed;
		}
		if (context.getKey().keyDown(Input.Keys.A) || context.getKey().keyDown(Input.Keys.LEFT)) {
			moveMomentumX = keySpeed;
		} else if (context.getKey().keyDown(Input.Keys.D) || context.getKey().keyDown(Input.Keys.RIGHT)) {
			moveMomentumX = -keySpeed;
		}

		if (TheoTown.runtimeFeatures.isFullscreen() && Settings.scrollEdges) {
			float mouseEdgeSpeed = 10;
			// Edge scrolling happens only when no finger or button is down, so dragging near an
			// edge does not also scroll.
			if (context.getTouch().getActivePoints().size() == 0) {
				int mx = Gdx.input.getX();
				int my = Gdx.input.getY();

				if (mx <= 0) {
					moveMomentumX = mouseEdgeSpeed;
				} else if (mx >= Gdx.graphics.getWidth() - 1) {
					moveMomentumX = -mouseEdgeSpeed;
				}
				if (my <= 0) {
					moveMomentumY = mouseEdgeSpeed;
				} else if (my >= Gdx.graphics.getHeight() - 1) {
					moveMomentumY = -mouseEdgeSpeed;
				}
			}
		}

		if (Math.max(Math.abs(moveMomentumX), Math.abs(moveMomentumY)) >= 0.01f) {
			// The shift is kept in unscaled units, so screen momentum is divided by the scale: 10
			// px at scale 2 moves the shift by 5.
			iso.setAbsShift(iso.getAbsShiftX() + moveMomentumX / iso.getAbsScaleX(), iso.getAbsShiftY() + moveMomentumY / iso.getAbsScaleY());
			float mx = iso.getView().getWidth() / 2f;
			float my = iso.getView().getHeight() / 2f;
			float tileX = iso.absToIsoX(mx, my);
			float tileY = iso.absToIsoY(mx, my);
			// Clamps the cell under the screen centre to between -1 and the board size, then moves
			// the camera so the centre lies on the clamped cell. This keeps the view within one
			// cell of the board.
			tileX = Math.max(Math.min(tileX, width), -1f);
			tileY = Math.max(Math.min(tileY, height), -1f);
			float tx = iso.isoToAbsX(tileX, tileY);
			float ty = iso.isoToAbsY(tileX, tileY);
			iso.setAbsShift(iso.getAbsShiftX() + (mx - tx) / iso.getAbsScaleX(), iso.getAbsShiftY() + (my - ty) / iso.getAbsScaleY());

			// Frame-rate independent damping. After one second of frames the momentum is 0.1% of
			// its start. At 60 fps, f = 0.001^(1/60) ≈ 0.891 per frame.
			float f = (float) Math.pow(0.001f, context.getDeltaTime());
			moveMomentumX *= f;
			moveMomentumY *= f;
		}
		if (Math.max(Math.abs(moveMomentumX), Math.abs(moveMomentumY)) < 0.1f)
			moveMomentumX = moveMomentumY = 0;
		// Without smooth scrolling, motion only lasts for the frames in which input sets it.
		if (!Settings.smoothScrolling) {
			moveMomentumX = moveMomentumY = 0;
		}
	}

	private void drawOwnBackground() {
		drawOwnBackground(0, 0, gui.getWidth(), gui.getHeight());
	}

	/**
	 * Draws the stage background, then covers the area with black at alpha 200 of 255. Colour and
	 * alpha are reset afterwards so later drawing is unaffected.
	 */
	private void drawOwnBackground(int x, int y, int w, int h) {
		drawBackground();
		engine.setTransparency(200);
		engine.setColor(Colors.BLACK);
		engine.drawImage(Resources.IMAGE_WORLD, x, y, w, h, Resources.FRAME_RECT);
		engine.setTransparency(255);
		engine.setColor(Colors.WHITE);
	}

	/**
	 * Renders the whole board into an image file in steps behind a waiting stage, then shows the
	 * saved image.
	 */
	private void takeScreenshot() {
		if (maps.isEmpty())
			return;

		// Keeps the previews alive while the waiting stage covers this one, and hides the
		// selection and lock decoration in the image.
		duringScreenshot = true;

		final PreviewCreator.SteppedTask<Pixmap> bmpGenerator = PreviewCreator.generate(
				new PreviewCreator.LabeledDrawable(regionInformation.getName()) {
			float shiftX, shiftY;
			int viewW, viewH;

			@Override
			public boolean hideBackground() {
				return false;
			}

			@Override
			public int getWidth() {
				// Image width is the board's isometric width. For a 10x8 board at scale 2:
				// (18*32/2)*2 = 576 px. The sum is computed in int before scaling.
				return Math.round((RegionStage.this.width + RegionStage.this.height) * 32 / 2 * iso.getAbsScaleX());
			}

			@Override
			public int getHeight() {
				// Height is half the isometric width plus 40 px. For the same board: (18*16/2)*2 +
				// 40 = 328 px.
				return Math.round((RegionStage.this.width + RegionStage.this.height) * 16 / 2 * iso.getAbsScaleY() + 40);
			}

			@Override
			public void begin(float scale, int width, int height) {
				super.begin(scale, width, height);
				// Saves the live camera and view size, which draw overwrites for each rendered
				// part and end restores.
				this.shiftX = iso.getAbsShiftX();
				this.shiftY = iso.getAbsShiftY();
				this.viewW = iso.getView().getWidth();
				this.viewH = iso.getView().getHeight();
			}

			@Override
			public void draw(Engine engine, int x, int y, int width, int height) {
				iso.getView().setWidth(width);
				iso.getView().setHeight(height);

				drawSimpleBackground(x, y, width, height);
				// Points the camera at the part of the image being rendered, so the whole board
				// can be drawn piece by piece at the fixed scale.
				iso.setAbsShift((x - width / 2) / iso.getAbsScaleX(), (absHeight / 2 + y - height / 2 - 16) / iso.getAbsScaleY());
				drawMaps();

				super.draw(engine, x, y, width, height);
			}

			@Override
			public void end() {
				// Restores the player's camera and clears the screenshot flag, so normal drawing
				// and preview handling resume.
				iso.setAbsShift(shiftX, shiftY);
				iso.getView().setWidth(viewW);
				iso.getView().setHeight(viewH);
				duringScreenshot = false;
			}

		}, 1);

		// If no generator is returned, nothing is shown and nothing is saved.
		if (bmpGenerator == null)
			return;

		final WaitingStage stage = new WaitingStage(context, Resources.ICON_MAP_SCREENSHOT, context.translate(2031), null, null, null);
		// One step more than the renderer needs, for saving. With 4 render steps there are 5 in
		// total: steps 0 to 3 render and step 4 saves.
		final int totalSteps = bmpGenerator.remainingSteps() + 1;
		stage.append(new PreviewCreator.SteppedTask<Void>() {

			int processedSteps = 0;

			@Override
			public int remainingSteps() {
				return totalSteps - processedSteps;
			}

			@Override
			public void run() {
				if (processedSteps < totalSteps - 1) {
					bmpGenerator.run();
				} else {
					Pixmap bmp = bmpGenerator.getResult();
					final File file = ScreenshotProcessorBuilder.getSaveFile(regionInformation.getName());
					ScreenshotProcessorBuilder.save(file, bmp);
                    if (bmp != null && !bmp.isDisposed()) bmp.dispose();

					// The saved-image dialog is queued as a task instead of being opened from
					// inside this step.
					addTask(new Runnable() {
						@Override
						public void run() {
							ScreenshotProcessorBuilder.getSavedImageDialog(file, context, gui).setVisible(true);
						}
					});
				}
				processedSteps++;
			}

			@Override
			public Void getResult() {
				return null;
			}

		});

		getGameStack().push(stage);
	}

	/**
	 * Draws each map once, at its top-left cell. Cells are visited along diagonals of constant x -
	 * y, in increasing order, starting with the one through (0, height-1). The alternating bx/by
	 * step moves the start one diagonal each pass, and the loop ends once a diagonal starts beyond
	 * the board.
	 */
	private void drawMaps() {
		float sx = iso.getAbsScaleX();
		float sy = iso.getAbsScaleY();
		int bx = 0, by = height - 1, align = 0;
		while (true) {
			int x = bx - Math.min(bx, by);
			int y = by - Math.min(bx, by);
			if (x >= width || y >= height)
				break;
			while (x < width && y < height) {
				Map map = board[x][y];
				// Only the map's top-left cell triggers drawing, so a multi-cell map is drawn
				// once.
				if (map != null && map.x == x && map.y == y) {
					// The selected map is lifted by 2 px, except in screenshots.
					float yOffset = map == selectedMap && !duringScreenshot ? -2 : 0;
					float ix = iso.isoToAbsX(x, y);
					float iy = iso.isoToAbsY(x, y) + yOffset;
					float w = sx * map.width * 32;
					float h = sy * map.height * 32;
					// A map appears only after its background preview has been built and uploaded.
					// Until then its place stays empty.
					if (map.renderer != null) {
						if (map.renderer.readyForUpload())
							map.renderer.upload();

						if (map.renderer.isFinished()) {
							if (!duringScreenshot) {
								for (int cellY = y + map.height - 1; cellY >= y; cellY--) {
									for (int cellX = x; cellX < x + map.width; cellX++) {
										float cellIx = iso.isoToAbsX(cellX, cellY);
										float cellIy = iso.isoToAbsY(cellX, cellY) + yOffset;
										// Border frames are drawn only on the map's last column
										// and first row. For the selected map every cell gets a
										// frame plus an additive glow.
										if (cellX == x + map.width - 1 || cellY == y || selectedMap == map) {
											engine.drawImage(Resources.IMAGE_WORLD, cellIx, cellIy, Resources.FRAME_REGION_BORDER);
											if (selectedMap == map && !duringScreenshot) {
												engine.setAdditive(150);
												engine.drawImage(Resources.IMAGE_WORLD, cellIx, cellIy, Resources.FRAME_REGION_BORDER);
												engine.setAdditive(0);
											}
										}
									}
								}
								// Locked maps that are neither unlockable nor waiting are tinted
								// grey for the image draw below.
								if (isLocked(map) && !isUnlockable(map) && !isWaitingToUnlock(map)) {
									engine.setColor(180, 180, 180);
								}
							}
							engine.drawImage(map.renderer.getImage(), ix, iy, w, h, 0);
							// The second, additive pass brightens every preview slightly. The
							// selected map gets a stronger third pass.
							engine.setAdditive(50);
							engine.drawImage(map.renderer.getImage(), ix, iy, w, h, 0);
							engine.setAdditive(0);

							if (!duringScreenshot) {
								if (selectedMap == map) {
									engine.setAdditive(150);
									engine.drawImage(map.renderer.getImage(), ix, iy, w, h, 0);
									engine.setAdditive(0);
								}

								if (isLocked(map) && (isUnlockable(map) || isWaitingToUnlock(map))) {
									engine.setColor(Colors.WHITE);
									engine.setScale(0.5f, 0.5f);
									engine.setTransparency(255);
									// The lock icon is faded while the waiting limit is reached,
									// since the unlock button would not appear. The clock icon
									// always stays opaque.
									if (!isWaitingToUnlock(map) && unlockedOrWaitingMaps - unlockedMaps >= MAX_CONCURRENT_WAITING) {
										engine.setTransparency(100);
									}
									engine.drawImage(Resources.IMAGE_WORLD, ix, iy, w, 0, 0.5f, 0.5f, isWaitingToUnlock(map) ? Resources.ICON_CLOCK : Resources.ICON_LOCKED);
									engine.setScale(1f, 1f);
								}
							}

							engine.setColor(Colors.WHITE);
							engine.setTransparency(32);
							// A faint diamond outline, with lines from the left and right corners
							// to the top and bottom midpoints at a quarter of the height.
							Drawing.drawLine(ix, iy, ix + w / 2, iy - h / 4, 1, engine);
							Drawing.drawLine(ix, iy, ix + w / 2, iy + h / 4, 1, engine);
							Drawing.drawLine(ix + w, iy, ix + w / 2, iy - h / 4, 1, engine);
							Drawing.drawLine(ix + w, iy, ix + w / 2, iy + h / 4, 1, engine);
							engine.setColor(Colors.WHITE);
							engine.setTransparency(255);
						}
					}
				}
				x++;
				y++;
			}
			bx += align;
			by -= 1 - align;
			align = 1 - align;
		}

		engine.setTransparency(255);
	}

	public void leave() {
		super.leave();
		// During a screenshot the waiting stage is pushed on top, and the previews must survive it
		// for drawMaps.
		if (!duringScreenshot)
			releasePreviews();
	}

	/**
	 * Back closes an open dialog first. Otherwise, outside desktop, it returns to the last played
	 * city; on desktop, or when no city was loaded, it asks whether to quit.
	 */
	public void onBack() {
		if (isDialogOpen()) {
			super.onBack();
		} else {
			if (Gdx.app.getType() != Application.ApplicationType.Desktop && lastLoaded != null) {
				loadLastCity();
			} else {
				final Dialog leaveDialog = new Dialog(Resources.FRAME_PEOPLE + 8, context.translate(938), context.translate(1326), gui);

				leaveDialog.addButton(Resources.ICON_CLOSE, context.translate(1858), new Runnable() {

					@Override
					public void run() {
						TheoTown.runtimeFeatures.closeApp();
					}

				}, false);
				leaveDialog.addCancelButton(Resources.ICON_CANCEL, context.translate(1538))
						.setGolden(true);

				leaveDialog.setVisible(true);
			}
		}
	}

	/**
	 * One city on the board: its file keeper, its top-left cell and size in cells, and its preview
	 * renderer while the stage is shown.
	 */
	private static class Map {

		CityKeeper keeper;
		int x, y;
		int width, height;
		MapPreviewRenderer renderer;

		/**
		 * Identifies the map by position and size, for example "$Map(7|4|2|1)". applyNeighbors
		 * uses it as the id of trading relations between neighbours.
		 */
		String getId() {
			return "$Map(" + x + "|" + y + "|" + width + "|" + height + ")";
		}

	}

	public String toString() {
		return "RegionStage";
	}

}
