/*
 * Assembles the tutorial: a fresh city with a notificator and a build mask attached, and a queue
 * of notifications played strictly in order. The head notification is shown when the returned
 * stage is entered. The shared runNext callback removes the head and shows the next one; it is
 * passed to the notifications, their button filters and the mask's condition. Each build-tool
 * lesson adds three steps: pick the tool, build on the masked tiles until the condition holds,
 * then press cmdBuild or cmdCloseTool.
 */
package info.zenromex.theotown.tutorial;

import info.zenromex.theotown.creation.CityCreator;
import info.zenromex.theotown.draft.BuildingDraft;
import info.zenromex.theotown.draft.RoadDraft;
import info.zenromex.theotown.map.City;
import info.zenromex.theotown.map.GameMode;
import info.zenromex.theotown.map.Tile;
import info.zenromex.theotown.map.modifier.CityModifier;
import info.zenromex.theotown.maploader.CityKeeper;
import info.zenromex.theotown.resources.Drafts;
import info.zenromex.theotown.resources.Resources;
import info.zenromex.theotown.stages.GameStage;

import io.fenvatix.stapel2d.gamestack.Stapel2DGameContext;
import io.fenvatix.stapel2d.gamestack.Translator;
import io.fenvatix.stapel2d.gui.Gadget;
import io.fenvatix.stapel2d.gui.GadgetFilter;
import io.fenvatix.stapel2d.util.SimpleValue;

import java.util.ArrayDeque;
import java.util.Queue;

public class TutorialBuilder {

	private Stapel2DGameContext context;
	private Gadget gui;
	/**
	 * Head is the notification currently shown; it is removed only by runNext.
	 */
	private Queue<TutorialNotification> notifications;
	private TutorialNotificator notificator;
	private TutorialBuildMask mask;
	private City city;
	private Runnable runNext;
	private TutorialButtonFilter defaultFilter;
	/**
	 * Handed to the execution step's filter so clicking the tool selector there does nothing
	 * extra.
	 */
	private Runnable noAction;
	private Translator translator;
	
	public TutorialBuilder(Stapel2DGameContext context) {
		this.context = context;
	}

	public GameStage build() {
		// city is set only below, so a second call sees it and fails.
		if (city != null)
			throw new IllegalStateException("Builder may only be used once!");

		CityCreator cityCreator = new CityCreator(context);
		city = cityCreator.create("Tutorial", 32, GameMode.EASY, "30", true, false,
				new SimpleValue<Float>(0.0f));
		city.setAsTutorial();
		cityCreator.prepareCity(city, new SimpleValue<Float>(0.0f), true);
		new CityModifier(city).buildTerrain(true, 5, 20);

		CityKeeper keeper = new CityKeeper(null, null);
		keeper.setCity(city);

		notificator = new TutorialNotificator();
		city.applyComponent(notificator);

		mask = new TutorialBuildMask();
		city.applyComponent(mask);

		translator = city.getTranslator();

		buildNotifications();

		// notificate passes gui to the notificator, so the builder's field is filled on entry
		// before the first notification is shown.
		return new GameStage(context, keeper) {
			@Override
			public void enter() {
				super.enter();

				TutorialBuilder.this.gui = gui;

				TutorialBuilder.this.notificate();
			}
		};
	}

	private void notificate() {
		// Peeks without removing; once the queue is empty nothing more is shown.
		if (!notifications.isEmpty()) {
			TutorialNotification notification = notifications.peek();
			notificator.notificate(notification, gui);
		}
	}

	private void buildNotifications() {
		// Defined first, together with the queue, filter and noAction, because each add method
		// below hands these values to the notifications it creates.
		runNext = new Runnable() {
			@Override
			public void run() {
				notifications.poll();
				notificate();
			}
		};

		notifications = new ArrayDeque<TutorialNotification>();
		defaultFilter = new TutorialButtonFilter();
		noAction = new Runnable() {
			@Override
			public void run() {
			}
		};

		// introduction into the gui
		addJustInformation(Resources.ICON_EDUCATION, translator.translate(514));
		addJustInformation(Resources.ICON_MAP,
				translator.translate(473), "cmdMinimap");

		// explanation of roads
		int busIcon = Resources.ICON_BUS_TRANSPORT;
		String busIntroText = translator.translate(481);
		String busExecText = translator.translate(468);
		String busDoneText = translator.translate(470);
		Runnable roadSetup = new Runnable() {
			@Override
			public void run() {
				// Row 20 from x 9 to 22, plus columns at x 14 (y 16 to 24) and x 17 (y 16 to 19).
				mask.addTiles(9, 20, 14, 1);
				mask.addTiles(14, 16, 1, 9);
				mask.addTiles(17, 16, 1, 4);
			}
		};
		addBuildToolUsage(busIcon, busIntroText, busExecText, busDoneText,
				"cmdTransportCollector", "cmdSelectableSelect$road00", roadSetup, TutorialBuildMask
						.getRoadCondition((RoadDraft) Drafts.ALL.get("$road00")));

		// explanation of solar panels
		int energyIcon = Resources.ICON_ENERGY;
		String solarIntroText = translator.translate(700);
		String solarExecText = translator.translate(696);
		String solarDoneText = translator.translate(698);
		addBuildToolUsage(energyIcon, solarIntroText, solarExecText, solarDoneText,
				"cmdEnergyCollector", "cmdSelectableSelect$solarpanels00", 19, 21, 3, 3, TutorialBuildMask
						.getBuildingCondition((BuildingDraft) Drafts.ALL.get("$solarpanels00")));

		// explanation of wires
		addBuildToolUsage(Resources.ICON_ENERGY, translator.translate(1007),
				translator.translate(1005), translator.translate(1003),
				"cmdEnergyCollector", "cmdSelectableSelect$wire00", 15, 22, 3, 1,
				new TutorialBuildMask.TileCondition() {

					@Override
					public boolean isFulfilled(Tile tile) {
						return tile.hasWire();
					}
				});

		// explanation of watertower
		int waterIcon = Resources.ICON_WATER;
		String towerIntroText = translator.translate(1600);
		String towerExecText = translator.translate(1602);
		String towerDoneText = translator.translate(1603);
		addBuildToolUsage(waterIcon, towerIntroText,
				towerExecText, towerDoneText,
				"cmdWaterCollector", "cmdSelectableSelect$watertower00", 18, 21, 1, 1,
				TutorialBuildMask.getBuildingCondition((BuildingDraft) Drafts.ALL.get("$watertower00")));

		// explanation of pipeline
		addBuildToolUsage(Resources.ICON_WATER, translator.translate(868),
				translator.translate(873), translator.translate(871),
				"cmdWaterCollector", "cmdSelectableSelect$pipe00",
				new Runnable() {
					@Override
					public void run() {
						mask.addTiles(10, 21, 12, 1);
						mask.addTiles(12, 19, 1, 5);
						mask.addTiles(19, 19, 1, 2);
					}
				}, new TutorialBuildMask.TileCondition() {
					@Override
					public boolean isFulfilled(Tile tile) {
						return tile.pipe != null;
					}
				});

		// explanation of zoning
		addJustInformation(Resources.ICON_ZONES, translator.translate(1494));
		addJustInformation(Resources.ICON_INDUSTRIAL, translator.translate(196));

		// Each of these steps waits for a press of the named button, which runs runNext.
		waitForButton(Resources.ICON_ZONES, translator.translate(968), "cmdRCI");
		waitForButton(Resources.ICON_PLAYFAST, translator.translate(925), "cmdSpeedFast");
		waitForButton(Resources.ICON_PLAY, translator.translate(640), "cmdSpeedNormal");

		// Unlocked while the queue is built, ahead of the lesson that uses it.
		Drafts.ALL.get("$road01").setUnlocked(true);
		int busIcon2 = Resources.ICON_BUS_TRANSPORT;
		String busIntroText2 = translator.translate(1111);
		String busExecText2 = translator.translate(1112);
		String busDoneText2 = translator.translate(1110);
		Runnable busSetup = new Runnable() {
			@Override
			public void run() {
				mask.addTiles(0, 20, 25, 1);
			}
		};
		addBuildToolUsage(busIcon2, busIntroText2,
				busExecText2, busDoneText2,
				"cmdTransportCollector", "cmdSelectableSelect$road01", busSetup,
				TutorialBuildMask.getRoadCondition((RoadDraft) Drafts.ALL.get("$road01")));

		// explanation of budget
		addJustInformation(Resources.ICON_MONEY, translator.translate(731));
		waitForButton(Resources.ICON_MONEY, translator.translate(637), "cmdBudget");

		// final message
		TutorialNotification n = new TutorialNotification(Resources.ICON_EDUCATION,
				translator.translate(604), city, runNext, false);
		// A new filter allowing only cmdClose, separate from the shared default one.
		TutorialButtonFilter filter = new TutorialButtonFilter();
		filter.addButton("cmdClose");
		n.setGadgetFilter(filter);
		notifications.add(n);
	}

	/**
	 * Shares one defaultFilter across all plain information steps.
	 */
	private void addJustInformation(int icon, String text) {
		TutorialNotification n = new TutorialNotification(icon, text, city, runNext, true);
		n.setGadgetFilter(defaultFilter);
		notifications.add(n);
	}

	/**
	 * Gets its own filter so only this step adds markButton.
	 */
	private void addJustInformation(int icon, String text, String markButton) {
		TutorialNotification n = new TutorialNotification(icon, text, city, runNext, true);
		TutorialButtonFilter filter = new TutorialButtonFilter();
		filter.addButton(markButton);
		n.setGadgetFilter(filter);
		notifications.add(n);
	}

	private void waitForButton(int icon, String text, String buttonId) {
		TutorialNotification n = new TutorialNotification(icon,
				text,
				city, runNext, false);
		TutorialButtonFilter filter = new TutorialButtonFilter();
		// The button itself advances the queue via runNext.
		filter.addButton(buttonId, true, runNext);
		n.setGadgetFilter(filter);
		notifications.add(n);
	}

	/**
	 * Wraps a rectangular mask region into a setup runnable for the general overload.
	 */
	private void addBuildToolUsage(int icon, String introText,
			String execText, String doneText,
			String collectorId, String selectorId,
			final int x, final int y, final int w, final int h,
			TutorialBuildMask.TileCondition condition) {
		addBuildToolUsage(icon, introText, execText, doneText, collectorId, selectorId,
				new Runnable() {
					@Override
					public void run() {
						mask.addTiles(x, y, w, h);
					}
				}, condition);
	}

	private void addBuildToolUsage(int icon, String introText,
			String execText, String doneText,
			String collectorId, String selectorId,
			final Runnable maskSetup,
			final TutorialBuildMask.TileCondition condition) {
		TutorialNotification n;

		n = new TutorialNotification(icon,
				introText,
				city, runNext, false);
		// Clicking the selector in the intro step fills the mask, arms the condition with runNext
		// and advances to the execution step.
		n.setGadgetFilter(getBuildToolFilter(collectorId, selectorId, new Runnable() {
			@Override
			public void run() {
				// Tiles are added before the condition is armed: with no places, the mask's update
				// treats any condition as met at once.
				maskSetup.run();
				mask.setCondition(condition, runNext);
				runNext.run();
			}
		}, true));
		notifications.add(n);

		n = new TutorialNotification(icon,
				execText,
				city, runNext, false);
		// The execution step clears the mask's tiles, condition and callback through its run-after
		// hook.
		n.setRunAfter(new Runnable() {
			@Override
			public void run() {
				mask.clear();
			}
		});
		// Same buttons unmarked, and selector clicks run noAction; this step ends when the mask's
		// update runs runNext.
		n.setGadgetFilter(getBuildToolFilter(collectorId, selectorId, noAction, false));
		notifications.add(n);

		n = new TutorialNotification(icon,
				doneText,
				city, runNext, false);
		TutorialButtonFilter filter = new TutorialButtonFilter();
		// Either building or closing the tool advances past the done step; only cmdBuild is passed
		// true.
		filter.addButton("cmdBuild", true, runNext);
		filter.addButton("cmdCloseTool", false, runNext);
		n.setGadgetFilter(filter);
		notifications.add(n);
	}

	/**
	 * Subclasses the filter to react to a click on selectorId after the default handling; the
	 * runNext parameter shadows the field.
	 */
	private GadgetFilter getBuildToolFilter(String collectorId, final String selectorId,
			final Runnable runNext, boolean marked) {
		TutorialButtonFilter filter = new TutorialButtonFilter() {

			@Override
			public void onClick(Gadget gadget) {
				super.onClick(gadget);

				String id = gadget.getId();

				// Gadgets without an id never match.
				if (id != null && id.equals(selectorId)) {
					runNext.run();
				}
			}

		};
		// cmdTerrainCollector is removed, then the tool's collector and selector are added with
		// the given marked flag.
		filter.removeButton("cmdTerrainCollector");
		filter.addButton(collectorId, marked);
		filter.addButton(selectorId, marked);
		return filter;
	}

}
