/*
 * Builds a table that maps names to live Property<Long> views over game settings, weather, date,
 * city counts, demand, wall-clock time and app facts. The constructor caches the weather, date and
 * demand components and keeps the caller's map. collect() then fills that map, so it must run
 * before the map is read. Boolean state is wrapped to read as 1 or 0. Constants return a fixed
 * value and only log on writes. The getters read current state on every call rather than keeping a
 * snapshot.
 */
package info.zenromex.theotown.components.transition;

import com.badlogic.gdx.Gdx;

import info.zenromex.theotown.GameHandler;
import info.zenromex.theotown.components.DefaultCatastrophe;
import info.zenromex.theotown.components.DefaultDate;
import info.zenromex.theotown.components.DefaultDemand;
import info.zenromex.theotown.components.DefaultWeather;
import info.zenromex.theotown.crossplatform.TheoTown;
import info.zenromex.theotown.draft.Draft;
import info.zenromex.theotown.map.City;
import info.zenromex.theotown.map.GameMode;
import info.zenromex.theotown.resources.Drafts;
import info.zenromex.theotown.resources.InternetTime;
import info.zenromex.theotown.resources.MusicBox;
import info.zenromex.theotown.resources.Settings;
import info.zenromex.theotown.resources.WinterManager;

import io.fenvatix.stapel2d.util.Property;

import java.util.Calendar;
import java.util.Map;

public class VariableCollector {
	private City city;
	private DefaultWeather weather;
	private DefaultDate date;
	private DefaultDemand demand;
	private Calendar calendar;

	/**
	 * Shared with the caller: entries are written straight into it, and a name already present is
	 * replaced.
	 */
	private Map<String, Property<Long>> variables;

	public VariableCollector(City city, Map<String, Property<Long>> variables) {
		this.city = city;
		// Components are fetched by numeric slot and cast, so each slot must hold the cast type or
		// construction fails with a ClassCastException.
		weather = (DefaultWeather) city.getComponent(12);
		date = (DefaultDate) city.getComponent(1);
		demand = (DefaultDemand) city.getComponent(10);
		calendar = Calendar.getInstance();

		this.variables = variables;
	}

	/**
	 * Registers every variable under its name; calling it again replaces the same entries with new
	 * adapters rather than adding duplicates.
	 */
	public void collect() {

		/*
		 * Settings
		 */
		addBoolean("roadAutoJoin", new Property<Boolean>() {
			@Override
			public Boolean get() {
				// Reads and writes the global setting directly, not a per-city value.
				return Settings.roadAutoJoin;
			}

			@Override
			public void set(Boolean value) {
				Settings.roadAutoJoin = value;
			}
		});
		addLong("winter", new Property<Long>() {
			@Override
			public Long get() {
				return (long) Settings.winter;
			}

			@Override
			public void set(Long value) {
				// Clamps to 0..2 before storing, e.g. 5 becomes 2 and -1 becomes 0, then reapplies
				// the winter state derived from the new setting.
				Settings.winter = Math.min(Math.max(value.intValue(), 0), 2);
				WinterManager.setWinter(WinterManager
						.shouldItBeWinter(Settings.winter));
			}
		});

		/*
		 * Weather and date
		 */
		addBoolean("localWinter", new Property<Boolean>() {
			@Override
			public Boolean get() {
				return city.getCityInfo().winter;
			}

			@Override
			public void set(Boolean value) {
				// Winter is shown if the city asks for it or the global setting calls for it, so
				// clearing this flag cannot switch off a winter the setting demands.
				WinterManager.setWinter(value
						|| WinterManager.shouldItBeWinter(Settings.winter));
				city.getCityInfo().winter = value;
			}
		});
		addLong("weatherTime", new Property<Long>() {
			@Override
			public Long get() {
				return (long) weather.getTime();
			}

			@Override
			public void set(Long value) {
				// The long is narrowed with intValue, so values beyond the int range wrap around.
				weather.setTime(value.intValue());
			}
		});
		addBoolean("weatherFog", new Property<Boolean>() {
			@Override
			public Boolean get() {
				return weather.isFogEnabled();
			}

			@Override
			public void set(Boolean value) {
				weather.setFogEnabled(value);
			}
		});
		addBoolean("weatherLocked", new Property<Boolean>() {
			@Override
			public Boolean get() {
				return weather.isTimeLocked();
			}

			@Override
			public void set(Boolean value) {
				weather.setTimeLocked(value);
			}
		});
		addConstant("WEATHER_NORMAL", 0L);
		addConstant("WEATHER_SUNNY", 290373L);
		addConstant("WEATHER_RAIN", 849711L);
		addConstant("WEATHER_LIGHTNING", 622697L);
		addLong("day", new Property<Long>() {
			@Override
			public Long get() {
				return date.getAbsoluteDay();
			}

			@Override
			public void set(Long value) {
				date.setAbsoluteDay(value);
			}
		});

		/*
		 * City
		 */
		addLong("cityRotation", new Property<Long>() {
			@Override
			public Long get() {
				return (long) city.getRotation();
			}

			@Override
			public void set(Long value) {
				city.setRotation(value.intValue());
			}
		});
		addLong("wireCount", new Property<Long>() {
			@Override
			public Long get() {
				// Counts are live collection sizes; these read-only variables keep an empty
				// setter, so writes are silently dropped.
				return (long) city.getWires().size();
			}

			@Override
			public void set(Long value) {
				// May not be set
			}
		});
		addLong("pipeCount", new Property<Long>() {
			@Override
			public Long get() {
				return (long) city.getPipes().size();
			}

			@Override
			public void set(Long value) {
				// May not be set
			}
		});
		addLong("roadCount", new Property<Long>() {
			@Override
			public Long get() {
				return (long) city.getRoads().size();
			}

			@Override
			public void set(Long value) {
				// May not be set
			}
		});
		addLong("buildingCount", new Property<Long>() {
			@Override
			public Long get() {
				return (long) city.getBuildings().size();
			}

			@Override
			public void set(Long value) {
				// May not be set
			}
		});
		addLong("gameSpeed", new Property<Long>() {
			// Maps internal speed indices to exposed values; INPUT_MAPPING is the inverse
			final int[] OUTPUT_MAPPING = { 2, 3, 0, 4, 1 };
			final int[] INPUT_MAPPING = new int[OUTPUT_MAPPING.length];
			{
				for (int i = 0; i < OUTPUT_MAPPING.length; i++) {
					// Declared after both arrays, this block builds the inverse: OUTPUT_MAPPING[i]
					// = o gives INPUT_MAPPING[o] = i, so INPUT_MAPPING is {2, 4, 0, 1, 3}; e.g.
					// internal speed 1 reads as 3, and writing 3 sets speed 1.
					INPUT_MAPPING[OUTPUT_MAPPING[i]] = i;
				}
			}

			@Override
			public Long get() {
				return (long) OUTPUT_MAPPING[date.getSpeed()];
			}

			@Override
			public void set(Long value) {
				// Values outside 0..4 throw ArrayIndexOutOfBoundsException instead of being
				// clamped.
				date.setSpeed(INPUT_MAPPING[value.intValue()]);
			}
		});
		addLong("gameMode", new Property<Long>() {
			@Override
			public Long get() {
				return (long) city.getGameMode().ordinal();
			}

			@Override
			public void set(Long value) {
				// Switches only to a different mode whose ordinal lies in 0..FREE.ordinal().
				// Writing the current ordinal does nothing, and any other value besides the single
				// code below is ignored.
				if (city.getGameMode().ordinal() != value && value >= 0
						&& value <= GameMode.FREE.ordinal()) {
					city.setGameMode(GameMode.values()[value.intValue()]);
				} else if (value == 3292442L) {
					city.setGameMode(GameMode.DEVELOPER);
				}
			}
		});

		/*
		 * Catastrophes
		 */
		addLong("disaster", new Property<Long>() {
			@Override
			public Long get() {
				// The catastrophe component is looked up anew on each read; the result is 1 while
				// it is active, else 0.
				DefaultCatastrophe catastrophe = (DefaultCatastrophe) city
						.getComponent(6);
				return catastrophe.isActive() ? (long) 1 : (long) 0;
			}

			@Override
			public void set(Long value) {
				// May not be set
			}
		});

		/*
		 * Sound
		 */
		addBoolean("music", new Property<Boolean>() {
			@Override
			public Boolean get() {
				return Settings.music;
			}

			@Override
			public void set(Boolean value) {
				// Only a real change updates the setting and asks MusicBox to update, so rewriting
				// the same value has no side effect.
				if (value != Settings.music) {
					Settings.music = value;
					MusicBox.getInstance().update();
				}
			}
		});

		/*
		 * build mode
		 */
		addConstant("isDeveloper", TheoTown.DEBUG);

		/*
		 * Demand
		 */
		addLong("demand_res0", new Property<Long>() {
			@Override
			public Long get() {
				// Demand levels 0 to 2 for each zone type are rounded to the nearest whole number,
				// e.g. 2.5 reads as 3; all nine demand variables are read-only.
				return (long) Math.round(demand.getResidential(0));
			}

			@Override
			public void set(Long value) {
				// May not be set
			}
		});
		addLong("demand_res1", new Property<Long>() {
			@Override
			public Long get() {
				return (long) Math.round(demand.getResidential(1));
			}

			@Override
			public void set(Long value) {
				// May not be set
			}
		});
		addLong("demand_res2", new Property<Long>() {
			@Override
			public Long get() {
				return (long) Math.round(demand.getResidential(2));
			}

			@Override
			public void set(Long value) {
				// May not be set
			}
		});
		addLong("demand_com0", new Property<Long>() {
			@Override
			public Long get() {
				return (long) Math.round(demand.getCommercial(0));
			}

			@Override
			public void set(Long value) {
				// May not be set
			}
		});
		addLong("demand_com1", new Property<Long>() {
			@Override
			public Long get() {
				return (long) Math.round(demand.getCommercial(1));
			}

			@Override
			public void set(Long value) {
				// May not be set
			}
		});
		addLong("demand_com2", new Property<Long>() {
			@Override
			public Long get() {
				return (long) Math.round(demand.getCommercial(2));
			}

			@Override
			public void set(Long value) {
				// May not be set
			}
		});
		addLong("demand_ind0", new Property<Long>() {
			@Override
			public Long get() {
				return (long) Math.round(demand.getIndustrial(0));
			}

			@Override
			public void set(Long value) {
				// May not be set
			}
		});
		addLong("demand_ind1", new Property<Long>() {
			@Override
			public Long get() {
				return (long) Math.round(demand.getIndustrial(1));
			}

			@Override
			public void set(Long value) {
				// May not be set
			}
		});
		addLong("demand_ind2", new Property<Long>() {
			@Override
			public Long get() {
				return (long) Math.round(demand.getIndustrial(2));
			}

			@Override
			public void set(Long value) {
				// May not be set
			}
		});

		/*
		 * Other
		 */
		addBoolean("isConnected", new Property<Boolean>() {
			@Override
			public Boolean get() {
				return InternetTime.getInstance().isConnected();
			}

			@Override
			public void set(Boolean value) {
				// Any set ignored
			}
		});
		addLong("real_day", new Property<Long>() {
			@Override
			public Long get() {
				return (long) calendar.get(Calendar.DAY_OF_MONTH);
			}

			@Override
			public void set(Long value) {
				// Any set ignored
			}
		});
		addLong("real_month", new Property<Long>() {
			@Override
			public Long get() {
				// Calendar.MONTH is zero-based, so January reads as 0.
				return (long) calendar.get(Calendar.MONTH);
			}

			@Override
			public void set(Long value) {
				// Any set ignored
			}
		});
		addLong("real_year", new Property<Long>() {
			@Override
			public Long get() {
				return (long) calendar.get(Calendar.YEAR);
			}

			@Override
			public void set(Long value) {
				// Any set ignored
			}
		});
		addLong("real_hour", new Property<Long>() {
			@Override
			public Long get() {
				// HOUR_OF_DAY uses the 24-hour clock, so 3 pm reads as 15.
				return (long) calendar.get(Calendar.HOUR_OF_DAY);
			}

			@Override
			public void set(Long value) {
				// Any set ignored
			}
		});
		addLong("real_minute", new Property<Long>() {
			@Override
			public Long get() {
				return (long) calendar.get(Calendar.MINUTE);
			}

			@Override
			public void set(Long value) {
				// Any set ignored
			}
		});
		addLong("real_second", new Property<Long>() {
			@Override
			public Long get() {
				return (long) calendar.get(Calendar.SECOND);
			}

			@Override
			public void set(Long value) {
				// Any set ignored
			}
		});
		addLong("real_time", new Property<Long>() {
			@Override
			public Long get() {
				// Milliseconds since the Unix epoch.
				return System.currentTimeMillis();
			}

			@Override
			public void set(Long value) {
				// Any set ignored
			}
		});

		// plugins
		addLong("plugin_count", new Property<Long>() {
			@Override
			public Long get() {
				// Counts the drafts in Drafts.ALL that carry the plugin flag, recomputed on every
				// read.
				int ctr = 0;
				for (Draft draft : Drafts.ALL.values()) {
					if (draft.plugin)
						ctr++;
				}
				return (long) ctr;
			}

			@Override
			public void set(Long value) {
				// Any set ignored
			}
		});

		// diamonds
		addLong("diamonds", new Property<Long>() {
			@Override
			public Long get() {
				return (long) GameHandler.getInstance().getDiamonds();
			}

			@Override
			public void set(Long value) {
				// Any set ignored
			}
		});

		// version
		addLong("version", new Property<Long>() {
			@Override
			public Long get() {
				return (long) TheoTown.VERSION_CODE;
			}

			@Override
			public void set(Long value) {
				// Any set ignored
			}
		});

		// premium?
		addConstant("premium", TheoTown.PREMIUM);
	}

	/**
	 * Booleans are stored as Long properties through the adapter below, so reads give 1 or 0 and
	 * any nonzero write means true.
	 */
	private void addBoolean(String name, Property<Boolean> property) {
		addLong(name, new PropertyAdapter(property));
	}

	private void addLong(String name, Property<Long> property) {
		variables.put(name, property);
	}

	private void addConstant(final String name, boolean value) {
		// true is stored as 1 and false as 0.
		addConstant(name, value ? 1 : 0);
	}

	private void addConstant(final String name, final long value) {
		// The value is captured by the anonymous class, so get always returns it, and writes only
		// emit a debug log naming the constant.
		variables.put(name, new Property<Long>() {
			@Override
			public Long get() {
				return value;
			}

			@Override
			public void set(Long value) {
				Gdx.app.debug("VariableCollector", "May not set const "
						+ name);
			}
		});
	}

	/**
	 * Converts between the Boolean inner property and the Long outer view that the variable map
	 * expects.
	 */
	private static class PropertyAdapter extends
			io.fenvatix.stapel2d.util.PropertyAdapter<Boolean, Long> {
		public PropertyAdapter(Property<Boolean> adaptee) {
			super(adaptee);
		}

		@Override
		public Boolean toInner(Long value) {
			// Any nonzero value counts as true, e.g. both 7 and -1 set true.
			return value != 0;
		}

		@Override
		public Long toOuter(Boolean value) {
			return value ? (long) 1 : (long) 0;
		}
	}
}
