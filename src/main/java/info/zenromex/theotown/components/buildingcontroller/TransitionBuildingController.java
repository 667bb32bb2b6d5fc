/*
 * Drives draft-defined transitions and script hooks for buildings through three TransitionRunner
 * instances. accept queues each building's transitions on one runner, and beforePass queues the
 * random transitions of the drafts collected at construction on another. afterPass runs both
 * queues, then calls the "daily" script clusters for every building of their draft and the
 * "random" clusters at a random position. Clicks use the third runner, which runs at once, plus
 * the draft's "click" script.
 */
package info.zenromex.theotown.components.buildingcontroller;

import info.zenromex.theotown.components.transition.TransitionRunner;
import info.zenromex.theotown.draft.BuildingDraft;
import info.zenromex.theotown.map.City;
import info.zenromex.theotown.map.objects.Building;
import info.zenromex.theotown.resources.Drafts;
import info.zenromex.theotown.resources.Resources;
import info.zenromex.theotown.scripting.MethodCluster;
import info.zenromex.theotown.scripting.ScriptingEnvironment;

import io.fenvatix.stapel2d.util.json.JsonReader;
import io.fenvatix.stapel2d.util.json.JsonWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class TransitionBuildingController implements BuildingController {
	private City city;

	private TransitionRunner funRunner;
	private TransitionRunner onClickFunRunner;
	private TransitionRunner randomFunRunner;

	/**
	 * Drafts with random transitions are gathered once, in the constructor, from Drafts.BUILDINGS.
	 */
	private List<BuildingDraft> randomFunItems = new ArrayList<>();

	private List<MethodCluster> dailyMethods = ScriptingEnvironment.getInstance().getMethodClusters("daily", BuildingDraft.class);
	private List<MethodCluster> randomMethods = ScriptingEnvironment.getInstance().getMethodClusters("random", BuildingDraft.class);

	public TransitionBuildingController(City city) {
		this.city = city;

		funRunner = new TransitionRunner(city);
		onClickFunRunner = new TransitionRunner(city);
		randomFunRunner = new TransitionRunner(city);

		for (int i = 0; i < Drafts.BUILDINGS.size(); i++) {
			BuildingDraft draft = Drafts.BUILDINGS.get(i);
			if (draft.randomTransitions != null) {
				randomFunItems.add(draft);
			}
		}
	}

	@Override
	public void load(JsonReader src) throws IOException {
		while (src.hasNext()) {
			src.skipValue();
		}
	}

	@Override
	public void save(JsonWriter dest) throws IOException {
	}

	@Override
	public void prepare() {
	}

	@Override
	public boolean canHandle(BuildingDraft draft) {
		return draft.transitions != null;
	}

	@Override
	public void beforePass() {
		for (int i = 0; i < randomFunItems.size(); i++) {
			BuildingDraft draft = randomFunItems.get(i);
			if (draft.randomTransitions != null) {
				// The privilege flag is set right before each accept, so the runner sees the flag
				// of the draft being queued.
				randomFunRunner.setPrivileged(draft.privileged);
				randomFunRunner.acceptRandom(draft.randomTransitions);
			}
		}
	}

	@Override
	public void accept(Building building) {
		BuildingDraft draft = building.getDraft();

		if (draft.transitions != null) {
			funRunner.setPrivileged(draft.privileged);
			funRunner.accept(draft.transitions, building);
		}
	}

	@Override
	public void afterPass() {
		// Both runners run only after the whole pass has queued its transitions, and before any
		// script cluster is called.
		funRunner.run();
		randomFunRunner.run();

		for (int i = 0; i < dailyMethods.size(); i++) {
			MethodCluster cluster = dailyMethods.get(i);
			BuildingDraft draft = (BuildingDraft) cluster.getDraft();

			List<Building> buildings = city.getBuildings().getBuildingsOfDraft(draft);
			for (int j = 0; j < buildings.size(); j++) {
				Building building = buildings.get(j);
				if (building != null) {
					cluster.invoke(building.getX(), building.getY(), 0);
				}
			}
		}

		for (int i = 0; i < randomMethods.size(); i++) {
			MethodCluster cluster = randomMethods.get(i);
			BuildingDraft draft = (BuildingDraft) cluster.getDraft();

			// The bound keeps the whole footprint on the map: a 64-wide city and a 3-wide draft
			// give x from 0 to 61.
			int x = Resources.RND.nextInt(city.getWidth() - draft.width + 1);
			int y = Resources.RND.nextInt(city.getHeight() - draft.height + 1);

			cluster.invoke(x, y, 0);
		}
	}

	public void onClick(Building building) {
		BuildingDraft draft = building.getDraft();
		if (draft.onClickTransitions != null) {
			// A separate runner is used, so running click transitions does not run the transitions
			// queued during the pass.
			onClickFunRunner.setPrivileged(building.getDraft().privileged);
			onClickFunRunner.accept(building.getDraft().onClickTransitions, building);
			onClickFunRunner.run();
		}

		if (draft.luaScripts != null) {
			// The click cluster is looked up only for drafts that have Lua scripts.
			ScriptingEnvironment.getInstance().getMethodCluster("click", draft).invoke(building.getX(), building.getY(), 0);
		}
	}

	@Override
	public String getTag() {
		return "MachineTransitionController";
	}

}
