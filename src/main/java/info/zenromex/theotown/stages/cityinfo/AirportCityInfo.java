/*
 * Builds the airport page of the city info screen: a list of runway lanes over a bottom button
 * that opens the airplane dialog for the whole airport. build() stores the city's airport, budget,
 * context and game stack, then calls rebuildList(), which every later refresh reuses. The list has
 * three states: no tower (offer to build one), no working tower (offer to look at it), or one row
 * per lane plus a row to buy a new lane. Lane rows hold actions for renaming, locating,
 * unassigning, assigning a tile and choosing an airplane, and several of them call rebuildList()
 * again when lane state changes.
 */
package info.zenromex.theotown.stages.cityinfo;

import info.zenromex.theotown.components.DefaultBudget;
import info.zenromex.theotown.components.airport.Airplane;
import info.zenromex.theotown.components.airport.DefaultAirport;
import info.zenromex.theotown.components.airport.Lane;
import info.zenromex.theotown.crossplatform.TheoTown;
import info.zenromex.theotown.draft.BuildingDraft;
import info.zenromex.theotown.map.City;
import info.zenromex.theotown.map.Tile;
import info.zenromex.theotown.map.components.Tool;
import info.zenromex.theotown.map.objects.Building;
import info.zenromex.theotown.map.objects.Road;
import info.zenromex.theotown.resources.DraftResolver;
import info.zenromex.theotown.resources.Resources;
import info.zenromex.theotown.resources.TimeSpan;
import info.zenromex.theotown.tools.AirportLaneTool;
import info.zenromex.theotown.tools.ToolResolver;
import info.zenromex.theotown.ui.AirplaneDialog;
import info.zenromex.theotown.ui.Dialog;
import info.zenromex.theotown.ui.IconButton;
import info.zenromex.theotown.ui.RenameDialogBuilder;
import info.zenromex.theotown.ui.UnlockDialog;
import info.zenromex.theotown.ui.listitem.ActionListItem;
import info.zenromex.theotown.util.Localizer;
import info.zenromex.theotown.util.SafeListAccessor;

import io.fenvatix.stapel2d.drawing.Colors;
import io.fenvatix.stapel2d.gamestack.GameStack;
import io.fenvatix.stapel2d.gamestack.Stage;
import io.fenvatix.stapel2d.gamestack.Stapel2DGameContext;
import io.fenvatix.stapel2d.gamestack.Translator;
import io.fenvatix.stapel2d.gui.ElementLine;
import io.fenvatix.stapel2d.gui.Gadget;
import io.fenvatix.stapel2d.gui.ListItem;
import io.fenvatix.stapel2d.gui.Master;
import io.fenvatix.stapel2d.gui.Panel;
import io.fenvatix.stapel2d.util.Getter;
import io.fenvatix.stapel2d.util.Predicate;
import io.fenvatix.stapel2d.util.Setter;

import java.util.List;

public class AirportCityInfo extends ListBasedCityInfo {

	/**
	 * Resolves the airport tower draft, whose buildings decide which list state is shown.
	 */
	private static final DraftResolver<BuildingDraft> TOWER_BUILDING = new DraftResolver<>("$ap_tower00");

	/**
	 * airport and budget are set in build(), so rebuildList() and the lane actions depend on
	 * build() having run first.
	 */
	private DefaultAirport airport;
	private DefaultBudget budget;
	private Stapel2DGameContext context;
	private GameStack gameStack;

	@Override
	public int getIcon() {
		return Resources.ICON_AIRPORT;
	}

	@Override
	public int getTitleId(City city) {
		return 1528;
	}


	@Override
	public void build(final City city, Gadget parent, Stapel2DGameContext context, GameStack gameStack) {
		int BUTTON_HEIGHT = 30;

		airport = (DefaultAirport)city.getComponent(19);
		budget = (DefaultBudget)city.getComponent(0);
		this.gameStack = gameStack;
		this.context = context;
		ElementLine line;
		final int linesHeight;
		// The list panel takes the whole height except the bottom 30 px, which holds the button
		// line.
		linesHeight = parent.getClientHeight() - BUTTON_HEIGHT;
		Panel panel = new Panel(0, 0, parent.getClientWidth(), linesHeight, parent);
		super.build(city, panel, context, gameStack);

		line = new ElementLine(0, 0, 0, panel.getClientHeight(), parent.getClientWidth(), BUTTON_HEIGHT, parent);
		new IconButton(Resources.ICON_AIRPORT, context.translate(1712), 0, 0, 0, BUTTON_HEIGHT, line.getThirdPart()) {
			@Override
			protected void onClick() {
				super.onClick();
				// Passing a null lane opens the airplane dialog for the airport as a whole rather
				// than for one lane.
				new AirplaneDialog(null, airport, AirportCityInfo.this.context, (Master) this.parent.getAbsoluteParent()).setVisible(true);
			}
		};

		rebuildList();
	}

	private void rebuildList() {
		// The list is always cleared first, so every call rebuilds it from current state without
		// keeping old rows.
		listBox.removeAllItems();

		BuildingDraft towerBuildingDraft = TOWER_BUILDING.get();
		final City city = airport.getCity();
		Translator translator = city.getTranslator();

		// take the last working tower, or the first tower if none is working
		Building tower = null;
		// For towers [not working A, working B, working C] the loop gives C, and for [not working
		// A, not working B] it keeps A, because a non-working building replaces tower only while
		// tower is still null.
		for (Building building : new SafeListAccessor<Building>(city.getBuildings().getBuildingsOfDraft(towerBuildingDraft))) {
			if (!building.isWorking() && tower != null) {
				continue;
			}
			tower = building;
		}

		// With no tower at all, the only row offers to build one.
		if (tower == null) {
			ActionListItem resetListItem = new ActionListItem(listBox);
			resetListItem.setIcon(Resources.FRAME_ZONE_OVERLOADED);
			resetListItem.setTitle(translator.translate(170));
			resetListItem.setSubTitle(translator.translate(771));

			resetListItem.addAction(Resources.ICON_BUILD, translator.translate(906), new Runnable() {
				@Override
				public void run() {
					// The build action switches the city to the tool for the tower draft and
					// closes this info stage so the player can place it.
					city.applyComponent(new ToolResolver(city).resolve(towerBuildingDraft));
					gameStack.pop();
				}
			}, new Getter<Boolean>() {
				@Override
				public Boolean get() {
					return true;
				}
			}, new Getter<Boolean>() {
				@Override
				public Boolean get() {
					// The build action's second condition holds when the game mode has infinite
					// money or the tower draft is unlocked.
					return city.getGameMode().hasInfinityMoney() || towerBuildingDraft.isUnlocked();
				}
			});

			listBox.addItem(resetListItem);
		} else if (!tower.isWorking()) {
			ActionListItem listItem = new ActionListItem(listBox);
			listItem.setIcon(Resources.FRAME_ZONE_OVERLOADED);
			listItem.setTitle(translator.translate(992));
			listItem.setSubTitle(translator.translate(1781));
			// A final copy of tower is needed because the anonymous Runnable can only capture
			// final or effectively final locals, and tower is reassigned in the loop.
			final Building tower0 = tower;
			listItem.addAction(Resources.ICON_EYE, translator.translate(77), new Runnable() {
				@Override
				public void run() {
					city.focus(tower0);
					gameStack.pop();
				}
			});
			listBox.addItem(listItem);
		} else {
			// Lanes are listed only when a working tower exists, locked lanes get a countdown row
			// and the add-lane row always comes last.
			List<Lane> lanes = airport.getLanes();
			for (int i = 0; i < lanes.size(); i++) {
				Lane lane = lanes.get(i);
				ListItem listItem;
				if (lane.isUnlocked())
					listItem = getListItemForUnlockedLane(lane);
				else
					listItem = getListItemForLockedLane(lane);
				listBox.addItem(listItem);
			}
			listBox.addItem(getListItemForNewLane());
		}
	}

	private long getPriceForNewLane() {
		// The price triples with each existing lane: 0 lanes cost 10,000, 1 costs 30,000 and 2
		// cost 90,000.
		return 10000 * Math.round(Math.pow(3, airport.getLanes().size()));
	}

	/**
	 * Returns true only when every lane is unlocked, so an airport with no lanes can always add
	 * one, but a lane still counting down blocks the next purchase.
	 */
	private boolean isLaneAddable() {
		boolean ok = true;
		for (int i = 0; i < airport.getLanes().size(); i++) {
			if (!airport.getLanes().get(i).isUnlocked()) {
				ok = false;
				break;
			}
		}
		return ok;
	}

	private ListItem getListItemForNewLane() {
		final ActionListItem resultingItem = new ActionListItem(listBox);
		resultingItem.setIcon(Resources.ICON_PLUS);
		resultingItem.setTitle(context.translate(952));

		// The subtitle is a Getter, so it is re-read and changes as soon as a locked lane unlocks.
		resultingItem.setSubTitle(new Getter<String>() {
			@Override
			public String get() {
				if (isLaneAddable())
					return context.translate(1285);
				else
					return context.translate(429);
			}
		});

		// The label shows the price when the row is built, while the Runnable and the canSpend
		// check call getPriceForNewLane() again and use the current lane count.
		resultingItem.addAction(Resources.ICON_UNLOCK, Localizer.localizeMoney(getPriceForNewLane()), new Runnable() {
			@Override
			public void run() {
				budget.spend(getPriceForNewLane());
				// After addLane() the size includes the new lane, so subtracting one gives the
				// count from before the purchase, e.g. the third lane gets a lock time based on 2.
				Lane newLane = airport.addLane();
				// lock the lane for some time
				newLane.getTimeUnlockable().lock(getUnlockTimeForNewLane(airport.getLanes().size() - 1));
				// The list is rebuilt so the new locked lane row and the higher price appear.
				rebuildList();
			}
		}, new Getter<Boolean>() {
			@Override
			public Boolean get() {
				return budget.canSpend(getPriceForNewLane());
			}
		}, new Getter<Boolean>() {
			@Override
			public Boolean get() {
				return isLaneAddable();
			}
		});

		// The unlock action and this locked action depend on opposite values of isLaneAddable(),
		// so exactly one of them applies at any time, and this one has an empty Runnable.
		resultingItem.addAction(Resources.ICON_LOCKED, context.translate(726), new Runnable() {
			@Override
			public void run() {

			}
		}, new Getter<Boolean>() {
			@Override
			public Boolean get() {
				return false;
			}
		}, new Getter<Boolean>() {
			@Override
			public Boolean get() {
				return !isLaneAddable();
			}
		});

		resultingItem.setBackground(Colors.LIGHT_GRAY);

		return resultingItem;
	}

	private long getUnlockTimeForNewLane(int currentLaneCount) {
		// premium unlocks instantly, otherwise 45 minutes per existing lane
		if (TheoTown.PREMIUM)
			return 0;
		// With no lanes the lock time is 0, so a first lane bought without premium is not locked
		// either.
		return 2700000 * currentLaneCount;
	}

	/**
	 * Builds the row for a lane that is still counting down, and the row shows the remaining lock
	 * time.
	 */
	private ListItem getListItemForLockedLane(final Lane lane) {
		ActionListItem listItem = new ActionListItem(listBox);
		listItem.setTitle(context.translate(1482));
		listItem.setSubTitle(new Getter<String>() {
			@Override
			public String get() {
				return TimeSpan.localize(lane.getTimeUnlockable().getRemainingTimeMS());
			}
		});
		listItem.addAction(Resources.ICON_PLAYFAST, context.translate(1576), new Runnable() {
			@Override
			public void run() {
				// The unlock dialog gets a setter that pushes whatever stage it wants to show onto
				// this info screen's game stack.
				new UnlockDialog(lane.getTimeUnlockable(), (Master) listBox.getAbsoluteParent(), new Setter<Stage>() {
					@Override
					public void set(Stage value) {
						gameStack.push(value);
					}
				}, context, "somdId", "Airport_Unlock_Time").setVisible(true);
			}
		}, null, new Getter<Boolean>() {
			@Override
			public Boolean get() {
				// This getter is polled, and once the lock expires it rebuilds the list so the
				// lane gets its unlocked row, while still returning true.
				if (lane.isUnlocked())
					rebuildList();
				return true;
			}
		}, true);
		listItem.setIcon(Resources.ICON_CLOCK);

		return listItem;
	}

	private ListItem getListItemForUnlockedLane(final Lane lane) {
		ActionListItem listItem = new ActionListItem(listBox);
		listItem.setTitle(new Getter<String>() {
			@Override
			public String get() {
				return lane.getName();
			}
		});
		// Subtitle priority: no real lane placed, then no airplane, otherwise the lane's own
		// toString().
		listItem.setSubTitle(new Getter<String>() {
			@Override
			public String get() {
				if (!lane.hasRealLane())
					return context.translate(1881);
				if (!lane.hasAirplane())
					return context.translate(1209);
				return lane.toString();
			}
		});

		listItem.addAction(Resources.ICON_EDIT, context.translate(1864), new Runnable() {
			@Override
			public void run() {
				RenameDialogBuilder r = new RenameDialogBuilder((Master) listBox.getAbsoluteParent(),
						airport.getCity().getTranslator(), context.getKey());
				r.setFilter(new Predicate<String>() {
					@Override
					public boolean apply(String s) {
						// A new name is accepted only if it has at least 3 characters after
						// trimming, so "  ab " is rejected.
						return s.trim().length() >= 3;
					}
				});
				r.setOnOk(new RenameDialogBuilder.Consumer<String>() {
					@Override
					public void accept(String result) {
						lane.setName(result);
					}
				});
				r.build(Resources.ICON_AIRPORT, context.translate(1910), context.translate(988), lane.getName()).setVisible(true);
			}
		});

		listItem.addAction(Resources.ICON_EYE, context.translate(1593), new Runnable() {
			@Override
			public void run() {
				gameStack.pop();
				// Adding 1 before halving centres the camera on the tiles the lane covers, e.g.
				// sx=10 and tx=13 cover x 10 to 14 and give 12.0.
				airport.getCity().focus((lane.getSx() + lane.getTx() + 1) / 2f, (lane.getSy() + lane.getTy() + 1) / 2f, 2f);
			}
		}, null, new Getter<Boolean>() {
			@Override
			public Boolean get() {
				return lane.hasRealLane();
			}
		});

		listItem.addAction(Resources.ICON_MINUS, context.translate(285), new Runnable() {
			@Override
			public void run() {
				airport.unassignLane(lane);
			}
		}, null, new Getter<Boolean>() {
			@Override
			public Boolean get() {
				return lane.hasRealLane();
			}
		});

		listItem.addAction(Resources.ICON_LOCATE, context.translate(1569), new Runnable() {
			@Override
			public void run() {
				// The popped stage is kept so the same info screen can be pushed back after a tile
				// is picked.
				final Stage oldStage = gameStack.pop();
				AirportLaneTool tool = new AirportLaneTool();
				tool.registerClickListener(new Tool.ClickListener() {
					@Override
					public void onClick(Tool tool, int x, int y, Tile tile) {
						Road road = tile.getRoad(0);
						// A click counts only on a lane road tile inside the airport's virtual
						// lanes that no lane already uses, and other clicks are ignored while the
						// tool stays active.
						if (road != null && DefaultAirport.LANE_ROADS.contains(road.draft) &&
								airport.isTileInVirtualLanes(x, y) && !airport.isTileInLanes(x, y)) {
							// Only after a successful assignment are the default tool and the info
							// stage restored, so if assignment fails the lane tool stays active
							// for another try.
							if (airport.assignLane(lane, x, y)) {
								tool.getCity().applyComponent(tool.getCity().getDefaultTool());
								gameStack.push(oldStage);
							}
						}
					}
				});
				airport.getCity().applyComponent(tool);
			}
		}, null, new Getter<Boolean>() {
			@Override
			public Boolean get() {
				return !lane.hasRealLane();
			}
		}, true);


		listItem.addAction(Resources.ICON_AIRPORT, context.translate(1690), new Runnable() {
			@Override
			public void run() {
				// Closing the dialog rebuilds the list so the row's subtitle and airplane action
				// show the new assignment.
				Dialog selection = new AirplaneDialog(lane, airport, context, (Master) listBox.getAbsoluteParent());
				selection.setOnClose(new Runnable() {
					@Override
					public void run() {
						rebuildList();
					}
				});
				selection.setVisible(true);
			}
		}, null, new Getter<Boolean>() {
			@Override
			public Boolean get() {
				return lane.hasRealLane() && lane.getAirplane() == null;
			}
		}, true);

		// The airplane name is read once here, so this label updates only through the rebuild that
		// follows closing the dialog.
		Airplane airplane = lane.getAirplane();
		listItem.addAction(Resources.ICON_AIRPORT, airplane != null ? airplane.getName() : "", new Runnable() {
			@Override
			public void run() {
				Dialog selection = new AirplaneDialog(lane, airport, context, (Master) listBox.getAbsoluteParent());
				selection.setOnClose(new Runnable() {
					@Override
					public void run() {
						rebuildList();
					}
				});
				selection.setVisible(true);
			}
		}, null, new Getter<Boolean>() {
			@Override
			public Boolean get() {
				// This action applies only when an airplane is assigned, and the action above only
				// when a real lane has none, so at most one of the two applies at a time.
				return lane.getAirplane() != null;
			}
		});
		return listItem;
	}

	@Override
	public String getTag() {
		return "AirportCityInfo";
	}

}
