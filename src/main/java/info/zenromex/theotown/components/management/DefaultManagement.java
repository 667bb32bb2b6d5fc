package info.zenromex.theotown.components.management;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.utils.TimeUtils;

import info.zenromex.theotown.components.BuildCommandResult;
import info.zenromex.theotown.components.DefaultCatastrophe;
import info.zenromex.theotown.components.coverage.CoverageCalculator;
import info.zenromex.theotown.components.decoration.DecorationBuilder;
import info.zenromex.theotown.components.management.attribute.Attribute;
import info.zenromex.theotown.components.management.attribute.ConcreteAttributeContainer;
import info.zenromex.theotown.components.management.attribute.HappinessCalculator;
import info.zenromex.theotown.draft.BuildingDraft;
import info.zenromex.theotown.draft.ZoneDraft;
import info.zenromex.theotown.map.City;
import info.zenromex.theotown.map.ZoneManager;
import info.zenromex.theotown.map.components.BuildingSurvey;
import info.zenromex.theotown.map.components.CityComponent;
import info.zenromex.theotown.map.components.Demand;
import info.zenromex.theotown.map.modifier.CityModifier;
import info.zenromex.theotown.map.objects.Building;
import info.zenromex.theotown.resources.Resources;
import info.zenromex.theotown.util.InfoGrid;

import io.fenvatix.stapel2d.util.CyclicWorker;
import io.fenvatix.stapel2d.util.ProbabilitySelector;
import io.fenvatix.stapel2d.util.json.JsonReader;
import io.fenvatix.stapel2d.util.json.JsonWriter;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

/**
 * Drives automatic growth and abandonment of zoned buildings. Each cycle it picks one weighted
 * build, leave or no-op command. It also persists the survey, recent results, attribute containers
 * and worker state.
 */
public final class DefaultManagement extends CityComponent {
	
	private CityModifier modifier;
	/**
	 * Holds runnables handed back by commands. manage() fills it and update() drains it, both
	 * while holding a lock on this queue.
	 */
	private final Queue<Runnable> finalActions = new LinkedList<Runnable>();
	
	private BuildingSurvey buildingSurvey = new BuildingSurvey();
	private HappinessCalculator happinessCalculator = new HappinessCalculator();
	private CoverageCalculator coverageCalculator = new CoverageCalculator();
	private HappinessWorker happinessWorker = new HappinessWorker();
	private DecorationBuilder decorationBuilder = new DecorationBuilder();
	
	/**
	 * Keeps only the 32 most recent results, oldest first, guarded by its own monitor.
	 */
	private final ArrayDeque<BuildCommandResult> buildResults = new ArrayDeque<BuildCommandResult>();
	
	private BuildingWorker buildingWorker;
	private RoadWorker roadWorker;
	private TreeWorker treeWorker;
	
	private InfoGrid peopleInfoGrid;
	
	public DefaultManagement(City city) {
		buildingWorker = new BuildingWorker(city, coverageCalculator);
		roadWorker = new RoadWorker(city);
		treeWorker = new TreeWorker(city);
	}
	
	public DefaultManagement(JsonReader src, City city) throws IOException {
		this(city);
		// Drops anything present before reading, so the saved list replaces it.
		buildResults.clear();
		while (src.hasNext()) {
			switch (src.nextName()) {
			case "survey":
				src.beginObject();
				buildingSurvey = new BuildingSurvey(src);
				src.endObject();
				break;
			case "build results":
				src.beginArray();
				while (src.hasNext()) {
					src.beginObject();
					buildResults.addLast(new BuildCommandResult(src));
					src.endObject();
				}
				src.endArray();
				break;
			case "attribute containers":
				src.beginArray();
				while (src.hasNext()) {
					src.beginArray();
					int x = src.nextInt();
					int y = src.nextInt();
					// Containers are keyed by the building's tile position, so the buildings must
					// already be on the map when this is read.
					Building building = city.getTile(x, y).building;
					src.beginObject();
					if (building != null) {
						ConcreteAttributeContainer concreteAttributeContainer = new ConcreteAttributeContainer();
						concreteAttributeContainer.load(src);
						building.setAttributeContainer(concreteAttributeContainer);
					}
					else {
						while (src.hasNext())
							src.skipValue();
					}
					src.endObject();
					src.endArray();
				}
				src.endArray();
				break;
			case "building worker":
				src.beginObject();
				buildingWorker.load(src);
				src.endObject();
				break;
			case "road worker":
				src.beginObject();
				roadWorker.load(src);
				src.endObject();
				break;
			case "people info grid":
				// When this key is absent, bind() rebuilds the grid from the buildings.
				peopleInfoGrid = new InfoGrid(src);
				
				break;
			default:
				src.skipValue();
				break;
			}
		}
	}
	
	public void save(JsonWriter dest) throws IOException {
		dest.name("survey");
		dest.beginObject();
		buildingSurvey.save(dest);
		dest.endObject();
		
		dest.name("build results");
		dest.beginArray();
		synchronized (buildResults) {
			for (BuildCommandResult result : buildResults) {
				dest.beginObject();
				result.save(dest);
				dest.endObject();
			}
		}
		dest.endArray();
		
		dest.name("attribute containers");
		dest.beginArray();
		// Buildings without a container are not written, so after loading they have none until one
		// is registered.
		for (int i = 0; i < city.getBuildings().size(); i++) {
			Building building = city.getBuildings().get(i);
			if (building == null)
				continue;
			ConcreteAttributeContainer container = (ConcreteAttributeContainer)building.getAttributeContainer();
			if (container == null)
				continue;
			dest.beginArray();
			dest.value(building.getX());
			dest.value(building.getY());
			dest.beginObject();
			container.save(dest);
			dest.endObject();
			dest.endArray();
		}
		dest.endArray();
		
		dest.name("building worker");
		dest.beginObject();
		buildingWorker.save(dest);
		dest.endObject();

		dest.name("road worker");
		dest.beginObject();
		roadWorker.save(dest);
		dest.endObject();
	}
	
	public BuildingWorker getBuildingWorker() {
		return buildingWorker;
	}

	public RoadWorker getRoadWorker() {
		return roadWorker;
	}

	public BuildingSurvey getBuildingSurvey() {
		return buildingSurvey;
	}
	
	public Attribute getLowestHappiness() {
		return happinessWorker.lowestHappiness;
	}
	
	public float getLowestHappinessValue() {
		return happinessWorker.lowestHappinessValue;
	}
	
	public Building getLowestHappinessBuilding() {
		return happinessWorker.lowestHappinessBuilding;
	}
		
	public InfoGrid getPeopleInfoGrid() {
		return peopleInfoGrid;
	}
	
	@Override
	public void bind(City city) {
		super.bind(city);
		// The grid is rebuilt only when it was not loaded. Each building adds level * (habitants +
		// workers), e.g. level 2 with 10 habitants and 4 workers adds 28.
		if (peopleInfoGrid == null) {
			peopleInfoGrid = new InfoGrid(city.getWidth(), city.getHeight(), 4);
			for (Building building : city.getBuildings()) {
				BuildingDraft draft = building.getDraft();
				peopleInfoGrid.add(building.getX(), building.getY(), draft.level * (draft.habitants + draft.workers));
			}
		}
		modifier = new CityModifier(city);
		
		addWorker(new CyclicWorker(new Runnable() {
			@Override
			public void run() {
				manage();
			}
		}, true));
		
		addWorker(buildingWorker);
		addWorker(roadWorker);
		addWorker(treeWorker);
	}
	
	private void manage() {
		coverageCalculator.calculate();
		// Coverage is recalculated first so happiness sees current values. The survey is then
		// replaced by the newly computed one.
		buildingSurvey.set(happinessWorker.work(buildingSurvey));
		
		boolean catastropheActive = ((DefaultCatastrophe)city.getComponent(6)).isActive();
		
		Demand demand = (Demand) city.getComponent(10);
		
		ProbabilitySelector<BuildCommand> selector = new ProbabilitySelector<>(Resources.RND);
		
		float res, com, ind, resWeight, comWeight, indWeight;
		// Covers three levels for each of three zones. Leave commands get the negated weight of
		// the matching build command.
		for (int level = 0; level < 3; level++) {
			res = demand.getBuildingDemand(0, level);
			com = demand.getBuildingDemand(1, level);
			ind = demand.getBuildingDemand(2, level);
			
			resWeight = weight(res);
			comWeight = weight(com);
			indWeight = weight(ind);
			
			// No new buildings while a catastrophe is active, but leaving is still offered.
			if (!catastropheActive) {
				selector.insert(getBuildingCommand(ZoneManager.RESIDENTIAL0, level, res), resWeight);
				selector.insert(getBuildingCommand(ZoneManager.COMMERCIAL0, level, com), comWeight);
				selector.insert(getBuildingCommand(ZoneManager.INDUSTRIAL0, level, ind), indWeight);
			}
			
			if (city.getGameMode().peopleMayLeave()) {
				selector.insert(getLeaveCommand(ZoneManager.RESIDENTIAL0, level, res), -resWeight);
				selector.insert(getLeaveCommand(ZoneManager.COMMERCIAL0, level, com), -comWeight);
				selector.insert(getLeaveCommand(ZoneManager.INDUSTRIAL0, level, ind), -indWeight);
			}
		}
		
		// A constant weight of 1 for doing nothing this cycle.
		selector.insert(new EmptyBuildCommand(city, happinessCalculator, modifier, decorationBuilder), 1f);
		
		if (selector.hasResult()) {
			BuildCommand buildCommand = selector.getResult();
			BuildCommandResult result = buildCommand.run();
			if (result != null)
				appendResult(result);
			
			// Actions are queued rather than run here, so update() can run them in a time-boxed
			// loop.
			if (buildCommand.hasFinalActions()) {
				synchronized (finalActions) {
					List<Runnable> actions = buildCommand.getFinalActions();
					for (int i = 0; i < actions.size(); i++)
						finalActions.add(actions.get(i));
				}
			}
		}
	}
	
	/**
	 * Identity mapping: weights equal demand.
	 */
	private float weight(float demand) {
		return demand;
	}
	
	private BuildingBuildCommand getBuildingCommand(ZoneDraft zone, int level, float pressure) {
		BuildingBuildCommand command = new BuildingBuildCommand(city, happinessCalculator, modifier, decorationBuilder);
		command.setTarget(zone, level, pressure);
		return command;
	}
	
	private LeaveBuildCommand getLeaveCommand(ZoneDraft zone, int level, float pressure) {
		LeaveBuildCommand command = new LeaveBuildCommand(city, happinessCalculator, modifier, decorationBuilder);
		command.setTarget(zone, level, pressure);
		return command;
	}
	
	@Override
	public void prepare() {
		happinessCalculator.setCity(city);
		coverageCalculator.setCity(city);
		decorationBuilder.setCity(city);
		happinessWorker.setCity(city, happinessCalculator);
	}
	
	@Override
	public void finishPrepare() {
		// The base prepare runs here, not in prepare(). Component 2 finishes preparing before
		// coverage and happiness are computed, and both happen before the workers prepare.
		super.prepare();
		super.finishPrepare();
		city.getComponent(2).finishPrepare();
		coverageCalculator.calculate();
		happinessWorker.work(buildingSurvey);
		buildingWorker.prepare();
		roadWorker.prepare();
		treeWorker.prepare();
	}
	
	@Override
	public void update() {
		super.update();
		
		if (!finalActions.isEmpty()) {
			long ms = TimeUtils.millis();
			int count = 0;
			synchronized (finalActions) {
				// Parsed as (non-empty && under 5 ms) || more than 64 queued. Time is spent up to
				// about 5 ms per update, but while more than 64 remain it keeps going regardless
				// of time, so each update leaves at most 64.
				while (!finalActions.isEmpty() && TimeUtils.millis() - ms < 5 || finalActions.size() > 64) {
					Runnable action = finalActions.poll();
					action.run();
					count++;
				}
			}
			Gdx.app.debug("Management", "Spend overall time of " + (TimeUtils.millis() - ms) + "ms in final actions, processed " + count + ", " + finalActions.size() + " left");
		}
	}
	
	public HappinessCalculator getHappinessCalculator() {
		return happinessCalculator;
	}
	
	public CoverageCalculator getCoverageCalculator() {
		return coverageCalculator;
	}
	
	private void appendResult(BuildCommandResult buildCommandResult) {
		synchronized (buildResults) {
			// Evicts the oldest entries so the deque holds at most 32 after adding.
			while (buildResults.size() >= 32)
				buildResults.removeFirst();
			buildResults.addLast(buildCommandResult);
		}
	}
	
	public BuildCommandResult getLastBuildResult() {
		synchronized (buildResults) {
			if (!buildResults.isEmpty())
				return buildResults.getLast();
		}
		return null;
	}
	
	/**
	 * Returns a copy so callers can iterate without holding the lock.
	 */
	public List<BuildCommandResult> getBuildResults() {
		synchronized (buildResults) {
			return new ArrayList<BuildCommandResult>(buildResults);
		}
	}
	
	@Override
	public int getType() {
		return 3;
	}

}
