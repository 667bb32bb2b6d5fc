/*
 * Runs a fixed, ordered set of building controllers over every building in the city as a cyclic
 * task. Each controller's state is saved and loaded under its tag. A pass calls beforePass on all
 * controllers while holding the city's lock. It then hands each building to the controllers that
 * can handle its draft, and calls afterPass under the lock again. The controller indices each
 * building needs are computed once and cached on the building.
 */
package info.zenromex.theotown.components.management;

import info.zenromex.theotown.components.buildingcontroller.BodyDisposalController;
import info.zenromex.theotown.components.buildingcontroller.BuildingController;
import info.zenromex.theotown.components.buildingcontroller.ConstructionController;
import info.zenromex.theotown.components.buildingcontroller.FullHospitalController;
import info.zenromex.theotown.components.buildingcontroller.FullSchoolController;
import info.zenromex.theotown.components.buildingcontroller.HasRoadController;
import info.zenromex.theotown.components.buildingcontroller.PollutedWaterPumpController;
import info.zenromex.theotown.components.buildingcontroller.RangerController;
import info.zenromex.theotown.components.buildingcontroller.TransitionBuildingController;
import info.zenromex.theotown.components.buildingcontroller.WasteController;
import info.zenromex.theotown.components.coverage.CoverageCalculator;
import info.zenromex.theotown.draft.BuildingDraft;
import info.zenromex.theotown.map.City;
import info.zenromex.theotown.map.objects.Building;
import info.zenromex.theotown.util.SafeListAccessor;
import info.zenromex.theotown.util.Saveable;

import io.fenvatix.stapel2d.util.CyclicWorker;
import io.fenvatix.stapel2d.util.IntList;
import io.fenvatix.stapel2d.util.json.JsonReader;
import io.fenvatix.stapel2d.util.json.JsonWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The worker to manage all controllers in a city. It iterates over all
 * buildings and calls all associated controllers.
 */
public class BuildingWorker extends CyclicWorker implements Runnable, Saveable
{
	private City city;
	private SafeListAccessor<Building> buildings;
	/**
	 * Order is fixed after construction: buildings cache indices into this list, so inserting or
	 * reordering controllers would mismatch those caches.
	 */
	private List<BuildingController> controllers;
	
	public BuildingWorker(City city, CoverageCalculator coverageCalculator)
	{
		this.city = city;
		buildings = new SafeListAccessor<Building>(city.getBuildings());
		
		controllers = new ArrayList<BuildingController>();
		
		controllers.add(new ConstructionController(city));
		controllers.add(new HasRoadController(city));
		controllers.add(new RangerController(city));
		controllers.add(new WasteController(city, coverageCalculator));
		controllers.add(new BodyDisposalController(city, coverageCalculator));
		controllers.add(new PollutedWaterPumpController(city));
		controllers.add(new FullSchoolController());
		controllers.add(new FullHospitalController());
		controllers.add(new TransitionBuildingController(city));

		// The cyclic worker's task is this object's run.
		setTask(this);
	}
	
	@Override
	public void load(JsonReader src) throws IOException
	{
		// Tags must be unique: a duplicate throws before any input is read.
		Map<String, BuildingController> tagToController = new HashMap<String, BuildingController>();
		for (int i = 0; i < controllers.size(); ++i)
		{
			BuildingController controller = controllers.get(i);
			if (tagToController.put(controller.getTag(), controller) != null)
				throw new IllegalStateException("Two controllers with tag " + controller.getTag());
		}
		while (src.hasNext())
		{
			switch (src.nextName())
			{
				// Controllers missing from the input keep their current state. Unknown tags and
				// other top-level keys are skipped.
				case "controllers":
					src.beginObject();
					while (src.hasNext())
					{
						String tag = src.nextName();
						BuildingController controller = tagToController.get(tag);
						if (controller != null)
						{
							src.beginObject();
							controller.load(src);
							src.endObject();
						}
						else
							src.skipValue();
					}
					src.endObject();
					break;
				default:
					src.skipValue();
					break;
			}
		}
	}
	
	@Override
	public void save(JsonWriter dest) throws IOException
	{
		// Writes one nested object per controller keyed by its tag, which is the layout load
		// reads.
		dest.name("controllers");
		dest.beginObject();
		for (int i = 0; i < controllers.size(); ++i)
		{
			BuildingController controller = controllers.get(i);
			dest.name(controller.getTag());
			dest.beginObject();
			controller.save(dest);
			dest.endObject();
		}
		dest.endObject();
	}
	
	public void prepare()
	{
		for (int i = 0; i < controllers.size(); ++i)
			controllers.get(i).prepare();
	}
	
	@SuppressWarnings("unchecked")
	public <T extends BuildingController> T getController(Class<T> type)
	{
		// Matches the exact class only, so a subclass of type is not found. Returns null when no
		// controller matches.
		for (int i = 0; i < controllers.size(); ++i)
		{
			BuildingController controller = controllers.get(i);
			if (controller.getClass().equals(type))
				return (T) controller;
		}
		return null;
	}
	
	private int[] collectControllersForBuilding(Building building)
	{
		IntList controllers = new IntList(0);
		BuildingDraft draft = building.getDraft();
		for (int i = 0; i < this.controllers.size(); ++i)
		{
			BuildingController controller = this.controllers.get(i);
			if (controller.canHandle(draft))
				controllers.add(i);
		}
		// Indices into controllers, in list order, of those that can handle the building's draft.
		return controllers.reduce();
	}

	@Override
	public void run()
	{
		// Only the before and after hooks hold the city lock; the building loop itself runs
		// without it.
		synchronized (city)
		{
			for (int i = 0; i < controllers.size(); ++i)
				controllers.get(i).beforePass();
		}
		for (Building building : buildings)
		{
			// collect all controllers for this building once and cache them
			int[] controllers = building._BUILDING_CONTROLLERS;
			// A null cache means the building has not been handled yet. The set depends only on
			// its draft, so it is computed once.
			if (controllers == null)
			{
				controllers = collectControllersForBuilding(building);
				building._BUILDING_CONTROLLERS = controllers;
			}
			for (int i = 0; i < controllers.length; ++i)
				this.controllers.get(controllers[i]).accept(building);
		}
		synchronized (city)
		{
			for (int i = 0; i < controllers.size(); ++i)
				controllers.get(i).afterPass();
		}
	}
}
