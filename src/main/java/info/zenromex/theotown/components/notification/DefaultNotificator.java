/*
 * Builds a fixed catalogue of city notifications, each pairing a condition with an icon, text and
 * optional location or actions, and decides which one to show next. The constructor registers them
 * in order: important disaster and emergency notices first, then the basic ones, then the rest
 * only in modes with game logic. poll() prunes the queue head, refills the queue from the
 * catalogue when it is empty, and, while unlocked, passes exactly one notification to the
 * listeners. The hidden sets and the task manager are written by save() and restored by the
 * JsonReader constructor under fixed keys beside each notification's own entry.
 */
package info.zenromex.theotown.components.notification;

import info.zenromex.theotown.components.DefaultCatastrophe;
import info.zenromex.theotown.components.DefaultDate;
import info.zenromex.theotown.components.DefaultTraffic;
import info.zenromex.theotown.components.buildingcontroller.BodyDisposalController;
import info.zenromex.theotown.components.buildingcontroller.FullHospitalController;
import info.zenromex.theotown.components.buildingcontroller.FullSchoolController;
import info.zenromex.theotown.components.buildingcontroller.PollutedWaterPumpController;
import info.zenromex.theotown.components.buildingcontroller.WasteController;
import info.zenromex.theotown.components.disaster.CrimeDisaster;
import info.zenromex.theotown.components.disaster.EarthQuakeDisaster;
import info.zenromex.theotown.components.disaster.FloodingDisaster;
import info.zenromex.theotown.components.disaster.MeteoriteDisaster;
import info.zenromex.theotown.components.disaster.NukeDisaster;
import info.zenromex.theotown.components.disaster.RiotDisaster;
import info.zenromex.theotown.components.disaster.TornadoDisaster;
import info.zenromex.theotown.components.disaster.UfoDisaster;
import info.zenromex.theotown.components.management.DefaultManagement;
import info.zenromex.theotown.components.management.attribute.Attribute;
import info.zenromex.theotown.components.management.attribute.AttributeFactory;
import info.zenromex.theotown.components.notification.condition.Condition;
import info.zenromex.theotown.components.notification.condition.DelayedConditionDecorator;
import info.zenromex.theotown.components.notification.task.TaskManager;
import info.zenromex.theotown.components.traffic.CarTrafficHandler;
import info.zenromex.theotown.components.traffic.FlyingTrafficHandler;
import info.zenromex.theotown.components.traffic.flyingobjectcontroller.RocketController;
import info.zenromex.theotown.draft.BuildingDraft;
import info.zenromex.theotown.draft.BuildingType;
import info.zenromex.theotown.map.City;
import info.zenromex.theotown.map.GameMode;
import info.zenromex.theotown.map.ZoneManager;
import info.zenromex.theotown.map.components.Notification;
import info.zenromex.theotown.map.components.NotificationAction;
import info.zenromex.theotown.map.components.Notificator;
import info.zenromex.theotown.map.objects.Building;
import info.zenromex.theotown.map.objects.CrimeType;
import info.zenromex.theotown.map.objects.Road;
import info.zenromex.theotown.resources.Drafts;
import info.zenromex.theotown.resources.Resources;
import info.zenromex.theotown.tools.MarkTool;
import info.zenromex.theotown.tools.ToolResolver;
import info.zenromex.theotown.tools.marker.TrafficMarker;

import io.fenvatix.stapel2d.gamestack.Translator;
import io.fenvatix.stapel2d.util.Getter;
import io.fenvatix.stapel2d.util.StaticGetter;
import io.fenvatix.stapel2d.util.json.JsonReader;
import io.fenvatix.stapel2d.util.json.JsonWriter;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Queue;
import java.util.Set;

public class DefaultNotificator extends Notificator {
	/**
	 * Every registered notification, in registration order; poll() walks it in this order when
	 * refilling, so earlier entries are queued and shown first.
	 */
	private List<Notification> notifications;

	/**
	 * Pending notifications in FIFO order; poll() shows only the head, at most one per call.
	 */
	private Queue<Notification> notificationQueue;
	/**
	 * Shown closeable notifications that the refill skips until their condition turns false or 180
	 * days have passed since they were last shown.
	 */
	private Set<Notification> hiddenNotifications;
	/**
	 * IDs that permanently block show-once notifications, filled when one is shown or by
	 * hideNotification().
	 */
	private Set<String> hiddenIds;
	/**
	 * While true, poll() still prunes and refills the queue but shows nothing.
	 */
	private boolean locked;
	
	private Translator translator;
	
	/**
	 * Scratch reference reused by the build methods for each notification being set up; reusing it
	 * is harmless because addNotification() has already stored the previous object.
	 */
	private SimpleNotification sn;
	
	private TaskManager taskManager;
	
	/**
	 * The build calls run in a fixed order that sets the catalogue order, and with it which
	 * notification wins when several conditions hold at once.
	 */
	public DefaultNotificator(City city) {
		hiddenIds = new HashSet<String>();
		notifications = new ArrayList<Notification>();
		notificationQueue = new ArrayDeque<Notification>();
		hiddenNotifications = new HashSet<Notification>();
		
		this.city = city;
		translator = city.getTranslator();
		
		buildImportantNotifications();
		buildNotifications();
		// Sandbox games and modes without game logic get only the important and basic
		// notifications.
		if (city.getGameMode() != GameMode.SANDBOX && city.getGameMode().hasGameLogic())
			buildOtherNotifications();
		
		taskManager = new TaskManager(city);
		// Nothing is shown until unlock() is called, even though the queue can already fill.
		locked = true;
	}

	public TaskManager getTaskManager() {
		return taskManager;
	}
	
	/**
	 * Immersive notifications skip the queue and reach the listeners immediately; others are added
	 * only if not already queued. The closing poll() shows the queue head, which is not
	 * necessarily the notification just passed in.
	 */
	public void showNotification(Notification notification) {
		if (notification.isImmersive()) {
			informListeners(notification);
		} else if (!notificationQueue.contains(notification)) {
			notificationQueue.add(notification);
		}
		poll();
	}
	
	private void buildNotifications() {
		addNotification(new WelcomeNotification(city));
		
		addNotification(new PowerNotification(city, 279, 0.9f, 0.8f));
		addNotification(new WaterNotification(city, 630, 0.9f, 0.8f));
		
		// Each of these shares one icon and differs by the index, threshold values, ID and text
		// passed to BuildingPropertyNotification.
		sn = new BuildingPropertyNotification(city, 0, 0.5f, 0.6f);
		sn.setId("$noenergy");
		sn.setIcon(Resources.PEOPLE_WORKMAN);
		sn.setText(1638);
		addNotification(sn);
		
		sn = new BuildingPropertyNotification(city, 1, 0.5f, 0.6f);
		sn.setId("$nowater");
		sn.setIcon(Resources.PEOPLE_WORKMAN);
		sn.setText(848);
		addNotification(sn);
		
		sn = new BuildingPropertyNotification(city, 2, 0.5f, 0.6f);
		sn.setId("$noroad");
		sn.setIcon(Resources.PEOPLE_WORKMAN);
		sn.setText(1313);
		addNotification(sn);
	}
	
	private void buildOtherNotifications() {		
		sn = new BuildingPropertyNotification(city, 3, 0.25f, 0.4f);
		sn.setId("$nopark");
		sn.setIcon(Resources.PEOPLE_OFFICEWORKER);
		sn.setText(424);
		addNotification(sn);
		
		sn = new BuildingPropertyNotification(city, 4, 0.25f, 0.4f);
		sn.setId("$nosport");
		sn.setIcon(Resources.PEOPLE_OFFICEWORKER);
		sn.setText(1400);
		addNotification(sn);
		
		sn = new BuildingPropertyNotification(city, 9, 0.25f, 0.4f);
		sn.setId("$pollution");
		sn.setIcon(Resources.PEOPLE_RANGER);
		sn.setText(1672);
		addNotification(sn);
		
		sn = new BuildingPropertyNotification(city, 10, 0.25f, 0.4f);
		sn.setId("$noise");
		sn.setIcon(Resources.PEOPLE_RANGER);
		sn.setText(1706);
		addNotification(sn);
		
		sn = new BuildingPropertyNotification(city, 11, 0.5f, 0.4f);
		sn.setId("$noclearwater");
		sn.setIcon(Resources.PEOPLE_RANGER);
		sn.setText(395);
		addNotification(sn);
		
		// Adds one UnhappyNotification for each attribute that is both a happiness attribute and
		// visible.
		for (final Attribute attribute : AttributeFactory.getAttributes()) {
			if (attribute.isHappiness() && attribute.isVisible()) {
				sn = new UnhappyNotification(attribute, city);
				addNotification(sn);
			}
		}
		
		addNotification(new RequirementFulfilledNotification(city));
		
		addNotification(new LowBudgetNotification(city));
		
		addNotification(new ZoneNeededNotification(city, ZoneManager.RESIDENTIAL0, 695, 50));
		addNotification(new ZoneNeededNotification(city, ZoneManager.COMMERCIAL0, 214, 70));
		addNotification(new ZoneNeededNotification(city, ZoneManager.INDUSTRIAL0, 1915, 90));
		
		sn = new SimpleNotification(city);
		sn.setIcon(Resources.PEOPLE_MANAGER);
		sn.setText(translator.translate(1231));
		sn.setId("$pollutedwaterpump");
		// The controller is looked up once here and captured; both the condition and the location
		// read its last building, and the condition also requires its last value to be at least
		// 0.5.
		final PollutedWaterPumpController pollutedWaterPumpController = ((DefaultManagement) city.getComponent(3)).getBuildingWorker().getController(PollutedWaterPumpController.class);
		sn.setCondition(new Condition(city) {
			@Override
			public boolean evaluate() {
				return pollutedWaterPumpController.getLastBuilding() != null && pollutedWaterPumpController.getLastValue() >= 0.5f;
			}
		});
		sn.setLocationBuildingProvider(new Getter<Building>() {
			@Override
			public Building get() {
				return pollutedWaterPumpController.getLastBuilding();
			}
		});
		addNotification(sn);
		
		sn = new SimpleNotification(city);
		sn.setIcon(Resources.PEOPLE_TEACHER0);
		sn.setText(translator.translate(1060));
		sn.setId("$schooloverloaded");
		// Condition and location both read the same overloaded building, so the notification
		// points at the building that made it fire.
		final FullSchoolController fullSchoolController = ((DefaultManagement) city.getComponent(3)).getBuildingWorker().getController(FullSchoolController.class);
		sn.setCondition(new Condition(city) {
			@Override
			public boolean evaluate() {
				return fullSchoolController.getOverloaded() != null;
			}
		});
		sn.setLocationBuildingProvider(new Getter<Building>() {
			@Override
			public Building get() {
				return fullSchoolController.getOverloaded();
			}
		});
		addNotification(sn);
		
		sn = new SimpleNotification(city);
		sn.setIcon(Resources.PEOPLE_MEDIC);
		sn.setText(translator.translate(983));
		sn.setId("$medicoverloaded");
		final FullHospitalController fullHospitalController = ((DefaultManagement) city.getComponent(3)).getBuildingWorker().getController(FullHospitalController.class);
		sn.setCondition(new Condition(city) {
			@Override
			public boolean evaluate() {
				return fullHospitalController.getOverloaded() != null;
			}
		});
		sn.setLocationBuildingProvider(new Getter<Building>() {
			@Override
			public Building get() {
				return fullHospitalController.getOverloaded();
			}
		});
		addNotification(sn);
		
		sn = new SimpleNotification(city);
		sn.setIcon(Resources.PEOPLE_GARBAGE_COLLECTOR);
		sn.setText(translator.translate(42));
		sn.setId("$desctroyedtile");
		sn.setCondition(new Condition(city) {
			@Override
			public boolean evaluate() {
				// The non-empty check guarantees that the location getter's get(0) has an element
				// while the condition holds.
				return !city.getBuildings().getBuildingsOfType(BuildingType.DESTROYED).isEmpty();
			}
		});
		sn.setLocationBuildingProvider(new Getter<Building>() {
			@Override
			public Building get() {
				return city.getBuildings().getBuildingsOfType(BuildingType.DESTROYED).get(0);
			}
		});
		addNotification(sn);
		
		// The draft is looked up by ID once; getActions() appends a build action to the base list
		// on every call, and the action opens the tool resolved for this draft.
		final BuildingDraft lowSchool = (BuildingDraft) Drafts.ALL.get("$school02");
		sn = new SimpleNotification(city) {
			@Override
			public List<NotificationAction> getActions() {
				List<NotificationAction> list = super.getActions();
				list.add(new NotificationAction(Resources.ICON_BUILD, new Runnable() {
					@Override
					public void run() {
						city.applyComponent(new ToolResolver(city).resolve(lowSchool));
						
					}
				}));
				return list;
			}
		};
		sn.setIcon(Resources.PEOPLE_TEACHER0);
		sn.setText(translator.translate(252));
		sn.setId("$loweductionneeded");
		// The inner check needs the draft unlocked and a provided amount of zero at index 0; it is
		// wrapped in DelayedConditionDecorator with a value of 30.
		sn.setCondition(new DelayedConditionDecorator(new Condition(city) {
			@Override
			public boolean evaluate() {
				DefaultManagement mgm = (DefaultManagement) city.getComponent(3);
				return lowSchool.isUnlocked() && mgm.getCoverageCalculator().getProvidedAmount(0) == 0;
			}
		}, 30));
		addNotification(sn);
		
		// Same construction as the low school notice, using another draft and index 1 of the
		// coverage calculator.
		final BuildingDraft highSchool = (BuildingDraft) Drafts.ALL.get("$school01");
		sn = new SimpleNotification(city) {
			@Override
			public List<NotificationAction> getActions() {
				List<NotificationAction> list = super.getActions();
				list.add(new NotificationAction(Resources.ICON_BUILD, new Runnable() {
					@Override
					public void run() {
						city.applyComponent(new ToolResolver(city).resolve(highSchool));
					}
				}));
				return list;
			}
		};
		sn.setIcon(Resources.PEOPLE_TEACHER1);
		sn.setText(translator.translate(1953));
		sn.setId("$higheductionneeded");
		sn.setCondition(new DelayedConditionDecorator(new Condition(city) {
			@Override
			public boolean evaluate() {
				DefaultManagement mgm = (DefaultManagement) city.getComponent(3);
				return highSchool.isUnlocked() && mgm.getCoverageCalculator().getProvidedAmount(1) == 0;
			}
		}, 30));
		addNotification(sn);
		
		// A one-element array lets the condition store the road it found and the locate action
		// read it later.
		final Road[] badRoad = new Road[1];
		sn = new SimpleNotification(city) {
			@Override
			public List<NotificationAction> getActions() {
				List<NotificationAction> list = super.getActions();
				list.add(new NotificationAction(Resources.ICON_LOCATE, new Runnable() {
					@Override
					public void run() {
						city.applyComponent(new ToolResolver(city).resolve(highSchool));
						// The road is the one seen at the latest evaluation, so it can be null;
						// focusing is skipped then, but the traffic mark tool is still applied.
						Road road = badRoad[0];
						if (road != null)
							city.focus(road.x, road.y);
						MarkTool markTool = new MarkTool(new TrafficMarker());
						 markTool.setName(new StaticGetter<String>(translator.translate(1757)));
					        city.applyComponent(markTool);
					}
				}));
				return list;
			}
		};
		sn.setIcon(Resources.PEOPLE_MANAGER);
		sn.setText(translator.translate(1011));
		sn.setId("$badtraffic");
		// The instance initializer fetches the car traffic handler once, when the condition is
		// created.
		sn.setCondition(new Condition(city) {
			CarTrafficHandler carTrafficHandler;
			
			{
				DefaultTraffic traffic = ((DefaultTraffic) city.getComponent(7));
				carTrafficHandler = traffic.getTrafficHandler(CarTrafficHandler.class);
			}
			
			@Override
			public boolean evaluate() {
				Road road = carTrafficHandler.getBadRoad();
				badRoad[0] = road;
				// The bad road is stored even when the result is false; traffic of 0.95 fires the
				// notice, while exactly 0.9 does not.
				return road != null && road.trafficAmount > 0.9f;
			}
		});
		addNotification(sn);
		
		// These getters fetch the controller again on every call, unlike the controllers captured
		// once above.
		Getter<WasteController> wasteControllerGetter = new Getter<WasteController>() {
			@Override
			public WasteController get() {
				return ((DefaultManagement) city.getComponent(3)).getBuildingWorker().getController(WasteController.class);
			}
		};
		
		Getter<BodyDisposalController> bodyDisposalControllerGetter = new Getter<BodyDisposalController>() {
			@Override
			public BodyDisposalController get() {
				return ((DefaultManagement) city.getComponent(3)).getBuildingWorker().getController(BodyDisposalController.class);
			}
		};
		
		sn = new SimpleNotification(city);
		sn.setId("$building_waste_needer00");
		sn.setIcon(Resources.PEOPLE_GARBAGE_COLLECTOR);
		// The text is translated on each request rather than once at build time.
		sn.setTextProvider(new Getter<String>() {
			@Override
			public String get() {
				return translator.translate(1021);
			}
		});
		sn.setLocationBuildingProvider(new Getter<Building>() {
			@Override
			public Building get() {
				return wasteControllerGetter.get().getOverfilledNeeder();
			}
		});
		sn.setCondition(new Condition(city) {
			@Override
			public boolean evaluate() {
				return wasteControllerGetter.get().getOverfilledNeeder() != null;
			}
		});
		addNotification(sn);

		sn = new SimpleNotification(city);
		sn.setId("$building_waste_producer00");
		sn.setIcon(Resources.PEOPLE_GARBAGE_COLLECTOR);
		sn.setTextProvider(new Getter<String>() {
			@Override
			public String get() {
				return translator.translate(612);
			}
		});
		sn.setLocationBuildingProvider(new Getter<Building>() {
			@Override
			public Building get() {
				return wasteControllerGetter.get().getOverfilledProducer();
			}
		});
		sn.setCondition(new Condition(city) {
			@Override
			public boolean evaluate() {
				return wasteControllerGetter.get().getOverfilledProducer() != null;
			}
		});
		addNotification(sn);
		
		sn = new SimpleNotification(city);
		sn.setId("$building_bodydisposal_needer00");
		sn.setIcon(Resources.PEOPLE_PRIEST);
		sn.setTextProvider(new Getter<String>() {
			@Override
			public String get() {
				return translator.translate(1655);
			}
		});
		sn.setLocationBuildingProvider(new Getter<Building>() {
			@Override
			public Building get() {
				return bodyDisposalControllerGetter.get().getOverfilledNeeder();
			}
		});
		sn.setCondition(new Condition(city) {
			@Override
			public boolean evaluate() {
				return bodyDisposalControllerGetter.get().getOverfilledNeeder() != null;
			}
		});
		addNotification(sn);

		sn = new SimpleNotification(city);
		sn.setId("$building_bodydisposal_producer00");
		sn.setIcon(Resources.PEOPLE_PRIEST);
		sn.setTextProvider(new Getter<String>() {
			@Override
			public String get() {
				return translator.translate(356);
			}
		});
		sn.setLocationBuildingProvider(new Getter<Building>() {
			@Override
			public Building get() {
				return bodyDisposalControllerGetter.get().getOverfilledProducer();
			}
		});
		sn.setCondition(new Condition(city) {
			@Override
			public boolean evaluate() {
				return bodyDisposalControllerGetter.get().getOverfilledProducer() != null;
			}
		});
		addNotification(sn);
		
		// BadAttributeNotification is the last entry, so it is queued after all the others that
		// hold in the same refill.
		addNotification(new BadAttributeNotification(city));
	}
	
	private void buildImportantNotifications() {
		// Fire and medic notices are registered first of all, putting them ahead of every other
		// notification in a refill.
		addNotification(new FireNotification(city));
		
		addNotification(new MedicNotification(city));
		
		sn = new SimpleNotification(city);
		sn.setId("$crime");
		sn.setIcon(Resources.PEOPLE_OFFICER);
		sn.setText(1448);
		sn.setCondition(new Condition(city) {
			@Override
			public boolean evaluate() {
				CrimeDisaster disaster = getCatastrophe().getDisaster(CrimeDisaster.class);
				// Only active crimes whose type is declared after GRAFFITI fire; graffiti and
				// anything declared before it are ignored.
				return disaster.isActive() && disaster.getType().ordinal() > CrimeType.GRAFFITI.ordinal();
			}
		});
		sn.setLocationBuildingProvider(new Getter<Building>() {
			@Override
			public Building get() {
				return getCatastrophe().getDisaster(CrimeDisaster.class).getCrimeBuilding();
			}
		});
		addNotification(sn);
		
		// Shared by the demonstration and riot notices; converts the riot's int tile location into
		// a float pair.
		final Getter<float[]> riotLocationProvider = new Getter<float[]>() {
			@Override
			public float[] get() {
				RiotDisaster riotDisaster = getCatastrophe().getDisaster(RiotDisaster.class);
				int[] loc = riotDisaster.getLocation();
				return new float[] {loc[0], loc[1]};
			}
		};
		sn = new SimpleNotification(city);
		sn.setId("$demonstration");
		sn.setImportant(true);
		sn.setIcon(Resources.PEOPLE_OFFICER);
		// Formats the translated template with the reason attribute's translated name, and yields
		// an empty string when there is no reason.
		sn.setTextProvider(new Getter<String>() {
			@Override
			public String get() {
				RiotDisaster riotDisaster = getCatastrophe().getDisaster(RiotDisaster.class);
				RiotDisaster.Reason reason = riotDisaster.getReason();
				if (reason != null) {
					Attribute attribute = reason.getAttribute();
					return String.format(translator.translate(914), translator.translate(attribute.getNameLocalizationId()));
				}
				return "";
			}
		});
		sn.setCondition(new Condition(city) {
			@Override
			public boolean evaluate() {
				// Demonstration and riot share one RiotDisaster and are told apart only by its
				// occupation constant.
				return getCatastrophe().getDisaster(RiotDisaster.class).getOccupation() == RiotDisaster.DEMONSTRATION_OCCUPATION;
			}
		});
		sn.setLocationProvider(riotLocationProvider);
		// Clicking the location opens the tool resolved for the reason's attribute; with no reason
		// nothing happens.
		sn.setOnLocationClick(new Runnable() {
			@Override
			public void run() {
				RiotDisaster riotDisaster = getCatastrophe().getDisaster(RiotDisaster.class);
				RiotDisaster.Reason reason = riotDisaster.getReason();
				if (reason != null)
					city.applyComponent(new ToolResolver(city).resolve(reason.getAttribute()));
			}
		});
		addNotification(sn);
		
		sn = new SimpleNotification(city);
		sn.setId("$riot");
		sn.setImportant(true);
		sn.setIcon(Resources.PEOPLE_OFFICER);
		sn.setTextProvider(new Getter<String>() {
			@Override
			public String get() {
				RiotDisaster riotDisaster = getCatastrophe().getDisaster(RiotDisaster.class);
				if (riotDisaster.getReason() != null) {
					Attribute attribute = riotDisaster.getReason().getAttribute();
					return String.format(translator.translate(1243), translator.translate(attribute.getNameLocalizationId()));
				} else
					return translator.translate(1338);
			}
		});
		sn.setCondition(new Condition(city) {
			@Override
			public boolean evaluate() {
				return getCatastrophe().getDisaster(RiotDisaster.class).getOccupation() == RiotDisaster.RIOT_OCCUPATION;
			}
		});
		sn.setLocationProvider(riotLocationProvider);
		sn.setOnLocationClick(new Runnable() {
			@Override
			public void run() {
				RiotDisaster riotDisaster = getCatastrophe().getDisaster(RiotDisaster.class);
				RiotDisaster.Reason reason = riotDisaster.getReason();
				if (reason != null)
					city.applyComponent(new ToolResolver(city).resolve(reason.getAttribute()));					
			}
		});
		addNotification(sn);
		
		// Set while a meteorite or ufo was caused by a rocket; suppresses the regular meteorite and ufo notifications
		final boolean[] rocketIssuedDisaster = new boolean[1];
		// The instance initializer configures this notice; its own location field feeds the
		// location provider.
		sn = new SimpleNotification(city) {
			{
				setId("$missiledisaster");
				setIcon(Resources.PEOPLE_GENERAL);
				setText(336);
				setImportant(true);
				setCondition(new Condition(city) {
					@Override
					public boolean evaluate() {
						MeteoriteDisaster meteoriteDisaster = getCatastrophe().getDisaster(MeteoriteDisaster.class);
						UfoDisaster ufoDisaster = getCatastrophe().getDisaster(UfoDisaster.class);
						// When neither disaster is active the flag is cleared, so the next
						// meteorite or ufo is checked against the rocket controller again.
						if (!meteoriteDisaster.isActive() && !ufoDisaster.isActive()) {
							rocketIssuedDisaster[0] = false;
							return false;
						}
						// Once set, the flag stays true without asking the rocket controller again
						// until both disasters end.
						if (rocketIssuedDisaster[0])
							return true;
						RocketController rocketController = getTraffic().getTrafficHandler(FlyingTrafficHandler.class).getController(RocketController.class);
						// hasCausedDisasterAndReset() reports once per event, so its answer is
						// latched into the flag; the meteorite location is preferred when both
						// disasters are active.
						if (rocketController.hasCausedDisasterAndReset()) {
							rocketIssuedDisaster[0] = true;
							int[] loc = null;
							if (meteoriteDisaster.isActive())
								loc = meteoriteDisaster.getLocation();
							else if (ufoDisaster.isActive())
								loc = ufoDisaster.getLocation();
							if (loc != null)
								location = new float[] {loc[0], loc[1]};
						}
						// Trace: a rocket causes a meteorite, so this returns true and the
						// meteorite notice stays false; when the meteorite ends, the next
						// evaluation clears the flag and returns false.
						return rocketIssuedDisaster[0];
					}
				});
				setLocationProvider(new Getter<float[]>() {
					@Override
					public float[] get() {
						return location;
					}
				});
			}
			
			// Null until a rocket-caused disaster is recorded; afterwards it keeps the last
			// recorded location, even after the disaster ends.
			float[] location;
			
		};
		addNotification(sn);
		
		sn = new SimpleNotification(city) {
			{
				setId("$notify_earthquake");
				setIcon(Resources.PEOPLE_FIREFIGHTER1);
				setText(translator.translate(1158));
				setImportant(true);
				setCondition(new Condition(city) {
					@Override
					public boolean evaluate() {
						EarthQuakeDisaster disaster = getCatastrophe().getDisaster(EarthQuakeDisaster.class);
						if (disaster.isActive()) {
							// currentLocation is set only while the disaster is active; once it
							// ends, it keeps the last location written.
							currentLocation = disaster.getLocation();
							return true;
						}
						return false;
					}
				});
			}
		};
		addNotification(sn);
		
		sn = new SimpleNotification(city) {
			{
				setId("$notify_flooding");
				setIcon(Resources.PEOPLE_FIREFIGHTER1);
				setText(translator.translate(375));
				setImportant(true);
				setCondition(new Condition(city) {
					@Override
					public boolean evaluate() {
						FloodingDisaster disaster = getCatastrophe().getDisaster(FloodingDisaster.class);
						if (disaster.isActive()) {
							currentLocation = disaster.getLocation();
							return true;
						}
						return false;
					}
				});
			}
		};
		addNotification(sn);
		
		sn = new SimpleNotification(city) {
			{
				setId("$notify_meteorite");
				setIcon(Resources.PEOPLE_FIREFIGHTER1);
				setText(translator.translate(339));
				setImportant(true);
				setCondition(new Condition(city) {
					@Override
					public boolean evaluate() {
						MeteoriteDisaster disaster = getCatastrophe().getDisaster(MeteoriteDisaster.class);
						// The rocket flag suppresses this notice; because the missile notice is
						// registered earlier, the refill evaluates its condition, and sets the
						// flag, before reaching this one in the same pass.
						if (disaster.isActive() && !rocketIssuedDisaster[0]) {
							currentLocation = disaster.getLocation();
							return true;
						}
						return false;
					}
				});
			}
		};
		addNotification(sn);
		
		sn = new SimpleNotification(city) {
			{
				setId("$notify_nuke");
				setIcon(Resources.PEOPLE_GENERAL);
				setText(translator.translate(1300));
				setImportant(true);
				setCondition(new Condition(city) {
					@Override
					public boolean evaluate() {
						NukeDisaster disaster = getCatastrophe().getDisaster(NukeDisaster.class);
						if (disaster.isActive()) {
							currentLocation = disaster.getLocation();
							return true;
						}
						return false;
					}
				});
			}
		};
		addNotification(sn);
		
		sn = new SimpleNotification(city) {
			{
				setId("$notify_tornado");
				setIcon(Resources.PEOPLE_FIREFIGHTER1);
				setText(translator.translate(890));
				setImportant(true);
				setCondition(new Condition(city) {
					@Override
					public boolean evaluate() {
						TornadoDisaster disaster = getCatastrophe().getDisaster(TornadoDisaster.class);
						if (disaster.isActive()) {
							currentLocation = disaster.getLocation();
							return true;
						}
						return false;
					}
				});
			}
		};
		addNotification(sn);
		
		sn = new SimpleNotification(city) {
			{
				setId("$notify_ufo");
				setIcon(Resources.PEOPLE_GENERAL);
				setText(translator.translate(1998));
				setImportant(true);
				setCondition(new Condition(city) {
					@Override
					public boolean evaluate() {
						UfoDisaster disaster = getCatastrophe().getDisaster(UfoDisaster.class);
						// Suppressed by the same rocket flag as the meteorite notice.
						if (disaster.isActive() && !rocketIssuedDisaster[0]) {
							currentLocation = disaster.getLocation();
							return true;
						}
						return false;
					}
				});
			}
		};
		addNotification(sn);
	}
	
	/**
	 * Builds the full catalogue first so saved entries can be matched by ID; a name matching a
	 * notification ID is loaded into it before the reserved keys are considered.
	 */
	public DefaultNotificator(City city, JsonReader src) throws IOException {
		this(city);
		String name;
		Notification notification;
		while (src.hasNext()) {
			name = src.nextName();
			notification = null;
			for (Notification n : notifications) {
				if (name.equals(n.getID())) {
					notification = n;
					break;
				}
			}
			// Names that match no notification are the reserved keys, or saved entries for
			// notifications this game mode did not build, which are skipped.
			if (notification == null) {
				switch (name) {
				case "hidden ids":
					src.beginArray();
					while (src.hasNext())
						hiddenIds.add(src.nextString());
					src.endArray();
					break;
				case "hidden notifications":
					src.beginArray();
					while (src.hasNext()) {
						String id = src.nextString();
						// Hidden notifications are resolved by ID; IDs not in the current
						// catalogue are dropped.
						Notification n = getNotification(id);
						if (n != null)
							hiddenNotifications.add(n);
					}
					src.endArray();
					break;
				case "task manager":
					src.beginObject();
					taskManager.load(src);
					src.endObject();
					break;
				default:
					src.skipValue();
				}
				continue;
			}
			src.beginObject();
			notification.load(src);
			src.endObject();
		}
	}

	/**
	 * Linear scan returning the first notification with this ID, or null if none matches.
	 */
	private Notification getNotification(String id) {
		for (int i = 0; i < notifications.size(); i++) {
			if (notifications.get(i).getID().equals(id))
				return notifications.get(i);
		}
		return null;
	}
	
	/**
	 * Component 6 is used as the catastrophe component that holds every disaster queried by the
	 * conditions.
	 */
	private DefaultCatastrophe getCatastrophe() {
		return ((DefaultCatastrophe) city.getComponent(6));
	}
	
	private DefaultTraffic getTraffic() {
		return ((DefaultTraffic) city.getComponent(7));
	}
	
	public void addNotification(Notification notification) {
		notifications.add(notification);
	}
	
	/**
	 * Mirrors the load constructor: one object per notification under its ID, then the hidden IDs,
	 * hidden notifications and task manager under their fixed keys.
	 */
	public void save(JsonWriter dest) throws IOException {
		for (Notification notification : notifications) {
			dest.name(notification.getID());
			dest.beginObject();
			notification.save(dest);
			dest.endObject();
		}
		dest.name("hidden ids");
		dest.beginArray();
		for (String id : hiddenIds)
			dest.value(id);
		dest.endArray();
		dest.name("hidden notifications");
		dest.beginArray();
		for (Notification n : hiddenNotifications)
			dest.value(n.getID());
		dest.endArray();
		dest.name("task manager").beginObject();
		taskManager.save(dest);
		dest.endObject();
	}
	
	@Override
	public void nextDay() {
		// Polling once per day is what brings condition-based notifications to the player without
		// any showNotification() call.
		poll();
	}
	
	@Override
	public void poll() {
		// Drops queue heads whose condition is now false, or that are show-once and already shown
		// or blocked; it stops at the first valid head without checking the entries behind it.
		while (!notificationQueue.isEmpty() && (!notificationQueue.peek().checkCondition() ||
				(notificationQueue.peek().showOnlyOnce() && (notificationQueue.peek().getCounter() > 0 || hiddenIds.contains(notificationQueue.peek().getID()))))) {
			notificationQueue.poll();
		}
		// Component 1 is used as the date component supplying the absolute day for the 180-day
		// rule.
		long currentDay = ((DefaultDate) city.getComponent(1)).getAbsoluteDay();
		// The catalogue is rescanned only when pruning left the queue empty, so queued
		// notifications are shown before new ones are considered.
		if (notificationQueue.isEmpty()) {
			for (Notification notification : notifications) {
				if (hiddenNotifications.contains(notification)) {
					// Example: last shown on day 100 and now day 280, so 180 days have passed and
					// the entry is released; it is still skipped in this pass because of the
					// continue.
					if (!notification.checkCondition() || currentDay - notification.getLastShownDay() >= 180)
						hiddenNotifications.remove(notification);
					continue;
				}
				// Queues a notification whose condition holds, unless it is show-once and already
				// counted or its ID is blocked.
				if (!(notification.showOnlyOnce() && (notification.getCounter() != 0 || hiddenIds.contains(notification.getID()))) && notification.checkCondition())
					notificationQueue.add(notification);
			}
		}
		// At most one notification is shown per call; closeable ones become hidden, and show-once
		// closeable ones are blocked permanently by ID.
		if (!notificationQueue.isEmpty() && !locked) {
			Notification notification = notificationQueue.poll();
			informListeners(notification);
			if (notification.isCloseable()) {
				hiddenNotifications.add(notification);
				if (notification.showOnlyOnce())
					hiddenIds.add(notification.getID());
			}
		}
	}

	public void hideNotification(String id) {
		// Only show-once notifications are affected, because poll() checks hiddenIds only for
		// them.
		hiddenIds.add(id);
	}
	
	public void clearNotifications() {
		// Only the catalogue is emptied; the queue and both hidden sets stay as they are, and
		// save() then writes no per-notification entries.
		notifications.clear();
	}
	
	@Override
	public void update() {
		// The task manager advances on every update, independent of the lock and of polling.
		taskManager.update();
	}
	
	@Override
	public void lock() {
		// Locking stops display in poll() but not the pruning and refilling of the queue.
		locked = true;
	}
	
	@Override
	public void unlock() {
		// After unlocking, the next poll() may show the queue head that built up while locked.
		locked = false;
	}

}
