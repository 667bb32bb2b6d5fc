/*
 * Exposes operations on one city to Lua scripts as functions set on a library table that is backed
 * by libs/City.lua. The constructor looks up the city's budget, traffic, disaster, influence,
 * idle-game and notification components by numeric index, but only when a city keeper is supplied.
 * inject then registers closures that read those cached fields. The closures cover money and
 * currencies, disasters, the camera view, saving and loading, notifications, backgrounds, noise
 * and play time. Closures that use a component depend on the constructor having filled that field,
 * so they need a city keeper.
 */
package info.zenromex.theotown.scripting.libraries;

import info.zenromex.theotown.cityfile.MapDirectory;
import info.zenromex.theotown.components.DefaultBudget;
import info.zenromex.theotown.components.DefaultCatastrophe;
import info.zenromex.theotown.components.DefaultIdleGame;
import info.zenromex.theotown.components.DefaultInfluence;
import info.zenromex.theotown.components.DefaultTraffic;
import info.zenromex.theotown.components.actionplace.ActionPlaceType;
import info.zenromex.theotown.components.disaster.NukeDisaster;
import info.zenromex.theotown.components.notification.DefaultNotificator;
import info.zenromex.theotown.components.notification.SimpleNotification;
import info.zenromex.theotown.components.notification.condition.Condition;
import info.zenromex.theotown.components.notification.condition.TrueCondition;
import info.zenromex.theotown.components.traffic.CarTrafficHandler;
import info.zenromex.theotown.components.traffic.carcontroller.ScriptedCarController;
import info.zenromex.theotown.components.transition.TransitionRunner;
import info.zenromex.theotown.draft.AnimationDraft;
import info.zenromex.theotown.draft.CarDraft;
import info.zenromex.theotown.draft.Draft;
import info.zenromex.theotown.draft.NotificationDraft;
import info.zenromex.theotown.draft.ViewportDraft;
import info.zenromex.theotown.map.City;
import info.zenromex.theotown.map.MapArea;
import info.zenromex.theotown.map.Tile;
import info.zenromex.theotown.map.components.Disaster;
import info.zenromex.theotown.map.components.NotificationAction;
import info.zenromex.theotown.map.objects.Building;
import info.zenromex.theotown.maploader.CityKeeper;
import info.zenromex.theotown.minigame.Currency;
import info.zenromex.theotown.resources.Drafts;
import info.zenromex.theotown.resources.Resources;
import info.zenromex.theotown.scripting.ManagedLibrary;
import info.zenromex.theotown.scripting.Script;
import info.zenromex.theotown.scripting.ScriptingEnvironment;
import info.zenromex.theotown.scripting.SimpleLuaLibrary;
import info.zenromex.theotown.ui.SuccessOverlay;
import info.zenromex.theotown.util.DraftLocalizer;
import info.zenromex.theotown.util.Localizer;

import io.fenvatix.stapel2d.gamestack.Stapel2DGameContext;
import io.fenvatix.stapel2d.util.Getter;
import io.fenvatix.stapel2d.util.OpenSimplexNoise;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.luaj.vm2.Globals;
import org.luaj.vm2.LuaFunction;
import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.lib.OneArgFunction;
import org.luaj.vm2.lib.ThreeArgFunction;
import org.luaj.vm2.lib.TwoArgFunction;
import org.luaj.vm2.lib.VarArgFunction;
import org.luaj.vm2.lib.ZeroArgFunction;
import org.luaj.vm2.lib.jse.CoerceJavaToLua;
import org.luaj.vm2.lib.jse.CoerceLuaToJava;

public class CityLibrary extends ManagedLibrary implements SimpleLuaLibrary.LibraryInjector {
	private Stapel2DGameContext context;
	private City city;
	private CityKeeper cityKeeper;
	/**
	 * Taken from the car traffic handler of the traffic component; spawnCar sends every car
	 * through this controller.
	 */
	private ScriptedCarController carController;
	private DefaultCatastrophe catastrophe;
	private DefaultInfluence influence;
	private DefaultTraffic traffic;
	private DefaultBudget budget;
	private DefaultIdleGame idleGame;
	private DefaultNotificator notificator;
	/**
	 * Created for every city, with or without a keeper; getFunVar and setFunVar read and write
	 * named values through it.
	 */
	private TransitionRunner transitionRunner;
	private DraftLocalizer localizer;

	/**
	 * Builds the component cache; transitionRunner and localizer are made even without a keeper,
	 * so only getFunVar, setFunVar and draft localization are independent of it.
	 */
	public CityLibrary(Stapel2DGameContext context, CityKeeper cityKeeper, City city) {
		super("libs/City.lua");
		this.context = context;
		this.city = city;
		this.cityKeeper = cityKeeper;
		if (cityKeeper != null) {
			carController = ((DefaultTraffic)city.getComponent(7)).getTrafficHandler(CarTrafficHandler.class).getCarController(ScriptedCarController.class);
			catastrophe = ((DefaultCatastrophe)city.getComponent(6));
			influence = ((DefaultInfluence)city.getComponent(2));
			traffic = (DefaultTraffic)city.getComponent(7);
			budget = (DefaultBudget)city.getComponent(0);
			idleGame = ((DefaultIdleGame)city.getComponent(20));
			notificator = (DefaultNotificator)city.getComponent(4);
		}
		transitionRunner = new TransitionRunner(city);
		localizer = new DraftLocalizer(city);
	}

	@Override
	public void inject(LuaValue lib, Globals globals) {
		// Calls the Lua side's init with the coerced city and either the coerced keeper or nil, so
		// the script can tell whether a keeper exists.
		lib.method("init", CoerceJavaToLua.coerce(city), cityKeeper != null ? CoerceJavaToLua.coerce(cityKeeper) : LuaValue.NIL);

		// Takes a cost and optional x, y and budget item, and returns true only when money was
		// actually charged. For example, spendMoney(100) with finite money calls budget.spend(100)
		// and returns true, while spendMoney(0) or any cost in infinite-money mode returns false.
		lib.set("spendMoney", new VarArgFunction() {
			@Override
			public Varargs invoke(Varargs args) {
				int cost = args.arg(1).checkint();
				float x = (float) args.arg(2).optdouble(-1);
				float y = (float) args.arg(3).optdouble(-1);
				Draft budgetItem = resolveDraft(args.arg(4), Draft.class);

				if (cost > 0 && !city.getGameMode().hasInfinityMoney()) {
					// x and y default to -1, so the located spend is used only when both
					// coordinates are given and non-negative.
					if (x >= 0 && y >= 0)
						budget.spend(cost, x, y);
					else
						budget.spend(cost);
					// The budget item sees the spend as a negative contribution, so spending 100
					// reports -100.
					if (budgetItem != null)
						budget.notifyAboutBudgetItemContribution(budgetItem, -cost);
					return valueOf(true);
				}
				return valueOf(false);
			}
		});
		// Mirrors spendMoney, but also requires the scripting environment to be privileged.
		// Unprivileged scripts always get false and the budget is left unchanged.
		lib.set("earnMoney", new VarArgFunction() {
			@Override
			public Varargs invoke(Varargs args) {
				int amount = args.arg(1).checkint();
				float x = (float) args.arg(2).optdouble(-1);
				float y = (float) args.arg(3).optdouble(-1);
				boolean overlay = args.arg(4).optboolean(false);
				Draft budgetItem = resolveDraft(args.arg(5), Draft.class);

				if (amount > 0 && ScriptingEnvironment.getInstance().isPrivileged() && !city.getGameMode().hasInfinityMoney()) {
					if (x >= 0 && y >= 0)
						budget.earn(amount, x, y);
					else
						budget.earn(amount);
					// The success overlay event is only raised when the caller passes true as the
					// fourth argument.
					if (overlay)
						SuccessOverlay.getInstance().addEvent(1, amount);
					if (budgetItem != null)
						budget.notifyAboutBudgetItemContribution(budgetItem, amount);
					return valueOf(true);
				}
				return valueOf(false);
			}
		});
		// Returns two values: the raw estate and a display string made from the localized big
		// number with the currency unit appended. An unknown currency name returns nil.
		lib.set("getCurrency", new VarArgFunction() {
			@Override
			public Varargs invoke(Varargs args) {
				String currencyName = args.arg1().checkjstring();
				Currency currency = CityLibrary.this.idleGame.getCurrency(currencyName);
				if (currency != null) {
					return varargsOf(valueOf(currency.getEstate()),
									 valueOf(Localizer.localizeBigNumber(currency.getEstate()) + currency.getUnit()));
				}
				return NIL;
			}

		});
		lib.set("spendCurrency", new TwoArgFunction() {
			@Override
			public LuaValue call(LuaValue arg1, LuaValue arg2) {
				String currencyName = arg1.checkjstring();
				double cost = arg2.checkdouble();

				Currency currency = CityLibrary.this.idleGame.getCurrency(currencyName);
				// A non-positive cost or an unknown currency returns false without touching the
				// estate.
				if (currency != null && cost > 0) {
					// The charge is clamped to the current estate, so an estate of 50 and a cost
					// of 80 spends 50 and still returns true.
					currency.spend(Math.min(cost, currency.getEstate()));
					return valueOf(true);
				}
				return valueOf(false);
			}
		});
		lib.set("earnCurrency", new TwoArgFunction() {
			@Override
			public LuaValue call(LuaValue arg1, LuaValue arg2) {
				String currencyName = arg1.checkjstring();
				double amount = arg2.checkdouble();
				Currency currency = CityLibrary.this.idleGame.getCurrency(currencyName);
				// Like earnMoney, this needs a privileged environment and a positive amount.
				if (currency != null && amount > 0 && ScriptingEnvironment.getInstance().isPrivileged()) {
					// Earning is done as a negative spend: an amount of 30 calls spend(-30).
					currency.spend(-amount);
					return valueOf(true);
				}
				return valueOf(false);
			}
		});
		lib.set("getFunVar", new TwoArgFunction() {
			@Override
			public LuaValue call(LuaValue arg1, LuaValue arg2) {
				String name = arg1.checkjstring();
				// A missing default becomes 0 before it is handed to parseValue.
				long defaultValue = arg2.optlong(0);

				return valueOf(transitionRunner.parseValue(name, defaultValue));
			}
		});
		lib.set("setFunVar", new TwoArgFunction() {
			@Override
			public LuaValue call(LuaValue arg1, LuaValue arg2) {
				String name = arg1.checkjstring();
				long value = arg2.checklong();
				transitionRunner.applyValue(name, value);
				return NIL;
			}
		});
		lib.set("spawnCar", new VarArgFunction() {
			@Override
			public Varargs invoke(Varargs args) {
				CarDraft car = (CarDraft) CoerceLuaToJava.coerce(args.arg(1), CarDraft.class);
				int startX = args.arg(2).checkint();
				int startY = args.arg(3).checkint();
				int endX = args.arg(4).checkint();
				int endY = args.arg(5).checkint();
				// Without a sixth argument, -1 is passed on as the maximum duration.
				int maxDuration = args.arg(6).optint(-1);

				carController.spawnCar(car, startX, startY, endX, endY, maxDuration);
				return NIL;
			}
		});
		// While the catastrophe component is active, returns the tag of the first disaster in its
		// list; otherwise returns nil.
		lib.set("getDisaster", new ZeroArgFunction() {
			@Override
			public LuaValue call() {
				if (catastrophe.isActive()) {
					List<Disaster> disasters = catastrophe.getDisasters();

					Disaster disaster = disasters.get(0);
					return valueOf(catastrophe.getDisasterTag(disaster));
				}
				return NIL;
			}
		});
		// Issues the disaster registered under the tag and returns the result of its issue call,
		// or nil for an unknown tag. The x and y coordinates default to -1.
		lib.set("issueDisaster", new VarArgFunction() {
			@Override
			public Varargs invoke(Varargs args) {
				String tag = args.arg(1).checkjstring();
				int x = args.arg(2).optint(-1);
				int y = args.arg(3).optint(-1);

				Disaster disaster = catastrophe.getDisaster(tag);
				if (disaster != null) {
					// Nuke disasters take extra arguments: the radius defaults to 20 and
					// radioactive defaults to true.
					if (disaster instanceof NukeDisaster) {
						int radius = args.arg(4).optint(20);
						boolean radioactive = args.arg(5).optboolean(true);
						NukeDisaster nukeDisaster = (NukeDisaster) disaster;
						// If either coordinate is negative, the nuke target is chosen uniformly
						// over the whole map using the shared random source.
						if (x < 0 || y < 0) {
							x = Resources.RND.nextInt(city.getWidth());
							y = Resources.RND.nextInt(city.getHeight());
						}
						return valueOf(nukeDisaster.issue(x, y, radioactive, radius));
					} else {
						// Other disasters are issued without a location unless both coordinates
						// are non-negative.
						if (x < 0 || y < 0)
							return valueOf(disaster.issue());
						else
							return valueOf(disaster.issue(x, y));
					}
				}
				return NIL;
			}
		});
		lib.set("enableDisaster", new TwoArgFunction() {
			@Override
			public LuaValue call(LuaValue arg1, LuaValue arg2) {
				String tag = arg1.checkjstring();
				// Omitting the second argument switches automatic activation on; an unknown tag is
				// ignored silently.
				boolean autoActive = arg2.optboolean(true);

				Disaster disaster = catastrophe.getDisaster(tag);
				if (disaster != null)
					catastrophe.setAutoActive(disaster, autoActive);

				return NIL;
			}
		});
		// Returns three values: focus x, focus y and current scale.
		lib.set("getView", new VarArgFunction() {
			@Override
			public Varargs invoke(Varargs args) {
				float x = city.getFocusX();
				float y = city.getFocusY();
				float scale = city.getScale();
				return varargsOf(valueOf(x), valueOf(y), valueOf(scale));
			}
		});
		lib.set("setView", new ThreeArgFunction() {
			@Override
			public LuaValue call(LuaValue arg1, LuaValue arg2, LuaValue arg3) {
				float x = (float) arg1.checkdouble();
				float y = (float) arg2.checkdouble();
				// The current scale is kept unless the third argument is a number, so setView(x,
				// y) only moves the camera.
				float scale = city.getScale();
				if (arg3.isnumber())
					scale = (float) arg3.checkdouble();

				city.focus(x, y, scale);
				return NIL;
			}
		});
		lib.set("save", new OneArgFunction() {
			@Override
			public LuaValue call(LuaValue arg) {
				boolean synchronous = arg.optboolean(false);
				city.getController().save();
				return NIL;
			}
		});
		// Loads a city by file name. It first looks for a script-relative external city, then for
		// an internal one. A file is loaded only if it exists and Resources.isInTheoTownDir
		// accepts it.
		lib.set("load", new VarArgFunction() {
			@Override
			public LuaValue invoke(Varargs args) {
				String name = args.arg(1).checkjstring();
				boolean overwrite = args.arg(2).optboolean(false);
				boolean privileged = args.arg(3).optboolean(false);
				String target = args.arg(4).optjstring("");
				// Every ".." is removed from the target, so "../maps" becomes "/maps". An empty
				// result is then turned into null.
				target = target.replace("..", "");
				if (target.isEmpty())
					target = null;

				// The external lookup needs a current script, because its draft path and script
				// path form the search roots.
				File cityFile = findExternalCity(name, ScriptingEnvironment.getInstance().currentScript);
				if (cityFile.exists() && Resources.isInTheoTownDir(cityFile))
					city.getController().loadFromExternal(cityFile.getPath(), overwrite, privileged,
							target);
				else {
					// This fallback runs only when the external candidate is missing or rejected.
					// It uses plain load, which ignores the overwrite, privileged and target
					// arguments.
					cityFile = findInternalCity(name);
					if (cityFile.exists() && Resources.isInTheoTownDir(cityFile))
						city.getController().load(cityFile.getPath());
				}
				return NIL;
			}

		});
		// Ignores its argument and returns, as an array built by ArrayLibrary, the file names of
		// all maps in the default map directory, in list order.
		lib.set("getCities", new OneArgFunction() {
			@Override
			public LuaValue call(LuaValue arg) {
				ArrayLibrary arrayLibrary = ScriptingEnvironment.getInstance().getLibrary(ArrayLibrary.class);
				List<CityKeeper> maps = MapDirectory.getDefault(context).getMaps();
				List<LuaValue> values = new ArrayList<>();
				for (int i = 0; i < maps.size(); i++) {
					CityKeeper map = maps.get(i);
					values.add(valueOf(map.getFile().getName()));
				}

				return arrayLibrary.createArray(values);
			}
		});
		lib.set("alert", new ThreeArgFunction() {
			@Override
			public LuaValue call(LuaValue arg1, LuaValue arg2, LuaValue arg3) {
				int type = arg1.checkint();
				int x = arg2.checkint();
				int y = arg3.checkint();

				// Rejects off-map coordinates and any type outside 0 to COUNT-1 by returning false
				// before the traffic component is touched.
				if (!city.isValid(x, y) || type < 0 || type >= ActionPlaceType.COUNT)
					return valueOf(false);

				MapArea area = new MapArea();
				// The area holds just the one tile, at the ground's base terrain height.
				area.add(x, y, city.getTile(x, y).ground.getBaseTerrainHeight());
				traffic.getActionPlaceController().addOrRemoveActionPlace(area, type);
				return valueOf(true);
			}
		});
		lib.set("hideNotification", new OneArgFunction() {
			@Override
			public LuaValue call(LuaValue arg) {
				notificator.hideNotification(arg.checkjstring());
				return NIL;
			}
		});
		lib.set("clearNotifications", new ZeroArgFunction() {
			@Override
			public LuaValue call() {
				notificator.clearNotifications();
				return NIL;
			}
		});
		// Accepts three call forms. A notification draft (a string id or a draft table) is wrapped
		// in a table holding its id. A plain table is used as the options table. A number or
		// viewport draft builds a table from icon, text and location given as arguments 1 to 4.
		// The same first argument is resolved as two draft types to tell these forms apart.
		lib.set("showNotification", new VarArgFunction() {
			@Override
			public Varargs invoke(Varargs args) {
				NotificationDraft draft = resolveDraft(args.arg(1), NotificationDraft.class);
				ViewportDraft icon = resolveDraft(args.arg(1), ViewportDraft.class);
				final LuaTable luaTable;
				if(draft != null) {
					luaTable = tableOf();
					luaTable.set(valueOf("notification"), valueOf(draft.id));
				}
				else if(!args.isnumber(1) && icon == null) {
					// Anything that is not a draft, number or table, such as a boolean, fails here
					// with an exception.
					if(!args.istable(1)) {
						throw new IllegalArgumentException("First argument is of unexpected type " + args.arg1().typename());
					}
					luaTable = args.checktable(1);
				} else {
					luaTable = tableOf();
					// A viewport draft provides its first frame as the icon; otherwise the first
					// argument must be an integer.
					luaTable.set(valueOf("icon"), valueOf(icon != null ? icon.frames[0] : args.checkint(1)));
					luaTable.set(valueOf("text"), args.checkstring(2));
					luaTable.set(valueOf("locationX"), args.arg(3));
					luaTable.set(valueOf("locationY"), args.arg(4));
				}

				// The draft is resolved again from the table's notification field. This means a
				// table passed directly can also name a draft, and that draft then provides every
				// default below.
				draft = resolveDraft(luaTable.get("notification"), NotificationDraft.class);
				// Draft-based notifications get a fixed id made from the draft id, so repeated
				// calls reuse one id. Without a draft, each call gets a fresh random UUID.
				String id = luaTable.get("id").optjstring(draft != null ? "$notify_notificationdraft_" + draft.id : UUID.randomUUID().toString());
				int icon0 = luaTable.get("icon").optint(draft != null ? draft.frames[0] : 0);
				String title = luaTable.get("title").optjstring(draft != null ? localizer.getTitle(draft) : "No title");
				String text = luaTable.get("text").optjstring(draft != null ? localizer.getText(draft) : "No text");
				boolean important = luaTable.get("important").optboolean(draft != null && draft.important);
				boolean question = luaTable.get("question").optboolean(draft != null && draft.question);
				// Without a draft, closeable and showOnce default to true, while important,
				// question and immersive default to false.
				boolean closeable = luaTable.get("closeable").optboolean(draft == null || draft.closeable);
				final LuaFunction onOk = luaTable.get("onOk").optfunction(null);
				final LuaFunction onCancel = luaTable.get("onCancel").optfunction(null);
				LuaFunction onClose = luaTable.get("onClose").optfunction(null);
				boolean immersive = luaTable.get("immersive").optboolean(draft != null && draft.immersive);
				boolean showOnce = luaTable.get("showOnce").optboolean(draft == null || draft.showOnce);
				int locationX = luaTable.get("locationX").optint(-1);
				int locationY = luaTable.get("locationY").optint(-1);
				boolean hasLocation = locationX >= 0 && locationY >= 0;
				boolean show = luaTable.get("show").optboolean(true);
				final LuaFunction condition = luaTable.get("condition").optfunction(null);

				// The script is captured now so that the callbacks below are postponed into the
				// script that created the notification, not whichever script is current when a
				// button is pressed.
				final Script script = ScriptingEnvironment.getInstance().currentScript;
				// For question notifications, Cancel and then OK are inserted at index 0, which
				// leaves OK first and Cancel second ahead of the inherited actions. Each button
				// closes the notification before it queues its Lua callback.
				SimpleNotification notification = new SimpleNotification(city) {
					@Override
					public List<NotificationAction> getActions() {
						List<NotificationAction> actions = super.getActions();

						if (question) {
							actions.add(0, new NotificationAction(Resources.ICON_CANCEL, new Runnable() {
								@Override
								public void run() {
									close();
									if (onCancel != null) {
										ScriptingEnvironment.getInstance().postponeTask(new Runnable() {
											@Override
											public void run() {
												onCancel.call();
											}
										}, script);
									}
								}
							}));
							actions.add(0, new NotificationAction(Resources.ICON_OK, new Runnable() {
								@Override
								public void run() {
									close();
									if (onOk != null) {
										ScriptingEnvironment.getInstance().postponeTask(new Runnable() {
											@Override
											public void run() {
												onOk.call();
											}
										}, script);
									}
								}
							}));
						}

						return actions;
					}
				};

				notification.setId(id);
				notification.setIcon(icon0);
				notification.setText(text);
				notification.setTitle(title);
				notification.setImportant(important);
				// The question alert already has an icon for closing
				notification.setCloseable(closeable && !question);
				// onClose is wired only when the notification ends up closeable, so question
				// notifications never call it.
				if (notification.isCloseable() && onClose != null) {
					notification.setOnClose(new Runnable() {
						@Override
						public void run() {
							ScriptingEnvironment.getInstance().postponeTask(new Runnable() {
								@Override
								public void run() {
									onClose.call();
								}
							}, script);
						}
					});
				}
				if (condition == null)
					notification.setCondition(new TrueCondition(city));
				else {
					// The Lua condition is called on each evaluation; a non-boolean return,
					// including nil, counts as false.
					notification.setCondition(new Condition(city) {
						@Override
						public boolean evaluate() {
							return condition.call().optboolean(false);
						}
					});
				}
				notification.setImmersive(immersive);
				notification.setShowOnlyOnce(showOnce);
				// Invalid or negative locations leave the notification without a location.
				if (hasLocation && city.isValid(locationX, locationY)) {
					Tile tile = city.getTile(locationX, locationY);
					Building building = tile.building;
					// A building on the tile is captured at this moment and used as the location.
					// Otherwise the fixed tile coordinates are used.
					if (building != null) {
						notification.setLocationBuildingProvider(new Getter<Building>() {
							@Override
							public Building get() {
								return building;
							}
						});
					} else {
						final long x = locationX;
						final long y = locationY;
						notification.setLocationProvider(new Getter<float[]>() {
							@Override
							public float[] get() {
								return new float[]{x, y};
							}
						});
					}
				}

				// With show false, the notification is only added to the notificator instead of
				// being shown.
				DefaultNotificator notificator = (DefaultNotificator) city.getComponent(4);
				if (show)
					notificator.showNotification(notification);
				else
					notificator.addNotification(notification);

				return NIL;
			}
		});
		lib.set("setBackground", new OneArgFunction() {
			@Override
			public LuaValue call(LuaValue arg) {
				// Nil clears the background and returns true. Otherwise the argument must resolve
				// to an animation draft, or the call returns false and leaves the background
				// unchanged.
				if (arg.isnil()) {
					city.setBackground(null);
					return valueOf(true);
				}

				AnimationDraft newBg = resolveDraft(arg, AnimationDraft.class);

				if (newBg != null) {
					city.setBackground(newBg);
					return valueOf(true);
				}
				return valueOf(false);
			}
		});
		lib.set("getBackground", new ZeroArgFunction() {
			@Override
			public LuaValue call() {
				// Returns the Lua-side representation stored on the current background draft.
				return city.getBackground().luaRepr;
			}
		});
		lib.set("noise", new VarArgFunction() {
			@Override
			public Varargs invoke(Varargs args) {
				OpenSimplexNoise noise = city.getNoise();

				float result;
				// The number of dimensions depends on which arguments are nil: a nil third
				// argument gives 2D, a nil fourth gives 3D, and otherwise 4D. For example,
				// noise(1.5) evaluates at (1.5, 0) with the city's own noise generator.
				if (args.isnil(3))
					result = noise.eval((float) args.checkdouble(1), (float) args.optdouble(2, 0));
				else if (args.isnil(4))
					result = noise.eval((float) args.checkdouble(1), (float) args.optdouble(2, 0), (float) args.optdouble(3, 0));
				else
					result = noise.eval((float) args.checkdouble(1), (float) args.optdouble(2, 0),
						(float) args.optdouble(3, 0), (float) args.optdouble(4, 0));

				return valueOf(result);
			}
		});
		lib.set("getPlayTime", new ZeroArgFunction() {
			@Override
			public LuaValue call() {
				// Reads the play time in seconds from the city info.
				return valueOf(city.getCityInfo().playtimeSeconds);
			}
		});
	}

	/**
	 * Tries the script draft's directory first and then the script's own path. The second
	 * candidate is returned even when it does not exist, so callers must check exists().
	 */
	private File findExternalCity(String cityName, Script script) {
		File file = new File(script.getDraft().path, cityName);

		if (!file.exists())
			file = new File(script.getPath(), cityName);

		return file;
	}

	/**
	 * Same pattern as findExternalCity, but it searches the default map directory and then the
	 * local map save directory.
	 */
	private File findInternalCity(String cityName) {
		File file = new File(MapDirectory.getDefault(context).getDirectory(), cityName);

		if (!file.exists())
			file = new File(Resources.getLocalMapSaveDir(), cityName);

		return file;
	}

	/**
	 * A table is treated as a Lua wrapper whose orig field holds the Java draft. A string is
	 * looked up by id in Drafts for the requested type. Any other value yields null, which callers
	 * read as "no draft".
	 */
	private <T extends Draft> T resolveDraft(LuaValue value, Class<T> type) {
		if (value.istable())
			return (T)CoerceLuaToJava.coerce(value.get("orig"), type);
		else if (value.isstring())
			return Drafts.get(value.checkjstring(), type);
		else
			return null;
	}
}
