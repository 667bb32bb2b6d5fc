/*
 * Turns drafts and other selection keys (influence types, markers, attributes, disaster classes)
 * into ready-to-use tool instances for one city. The generic resolve(Draft) finds, by reflection,
 * the declared overload whose parameter type matches the draft's runtime class and calls it. The
 * typed overloads then pick a concrete tool class and, for buildings, attach a preview marker.
 * Disaster display names live in a static map that all resolvers share and that setDisasterName
 * fills.
 */
package info.zenromex.theotown.tools;

import info.zenromex.theotown.components.management.attribute.Attribute;
import info.zenromex.theotown.draft.BuildingDraft;
import info.zenromex.theotown.draft.BuildingType;
import info.zenromex.theotown.draft.BusStopDraft;
import info.zenromex.theotown.draft.Draft;
import info.zenromex.theotown.draft.PipeDraft;
import info.zenromex.theotown.draft.RailDraft;
import info.zenromex.theotown.draft.RoadDraft;
import info.zenromex.theotown.draft.WireDraft;
import info.zenromex.theotown.draft.ZoneDraft;
import info.zenromex.theotown.map.City;
import info.zenromex.theotown.map.components.Disaster;
import info.zenromex.theotown.map.components.InfluenceType;
import info.zenromex.theotown.map.components.Tool;
import info.zenromex.theotown.tools.marker.AttributeMarker;
import info.zenromex.theotown.tools.marker.BuildToolMarker;
import info.zenromex.theotown.tools.marker.InfluenceMarker;
import info.zenromex.theotown.tools.marker.MetroMarker;
import info.zenromex.theotown.tools.marker.PowerMarker;
import info.zenromex.theotown.tools.marker.WaterMarker;
import info.zenromex.theotown.util.DraftLocalizer;

import io.fenvatix.stapel2d.util.Getter;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class ToolResolver {

	private City city;

	/**
	 * Static, so one set of names serves every resolver and city; DisasterTool.getName reads it at
	 * call time, so names registered after a tool was created still appear.
	 */
	private static Map<Class<? extends Disaster>, String> disasterToName = new HashMap<Class<? extends Disaster>, String>();

	public ToolResolver(City city) {
		this.city = city;
	}

	public Tool resolve(Draft draft) {
		try {
			// getDeclaredMethod matches parameter types exactly, so the draft's runtime class must
			// equal an overload's declared parameter type; a subclass of a listed draft type is
			// reported as unresolvable here.
			Method m = getClass().getDeclaredMethod("resolve", new Class<?>[] {
					draft.getClass()
			});
			// The overload's return value is cast to Tool; an exception thrown inside it arrives
			// wrapped in InvocationTargetException.
			return (Tool) m.invoke(this, new Object[] {
					draft
			});
		} catch (NoSuchMethodException e) {
			throw new IllegalArgumentException("Cannot resolve draft " + draft.id + " of type " + draft.getClass().getName());
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}

		// Reached only when the reflective call failed with an access or invocation error.
		return null;
	}

	public BuildTool resolve(BuildingDraft draft) {
		return resolve(draft, -1);
	}

	/**
	 * The frame goes to the tool constructor unchanged; the one-argument overload passes -1. An id
	 * starting with "$beach" wins over frameAlignment when choosing the tool class.
	 */
	public BuildTool resolve(BuildingDraft draft, int frame) {
		BuildTool tool;
		if (draft.id.startsWith("$beach"))
			tool = new BeachTool(draft);
		else if (draft.frameAlignment)
			tool = new AlignedBuildingTool(draft, frame);
		else
			tool = new BuildingTool(draft, frame);

		// Only the first matching branch sets a marker: power or superconductive first, then
		// water, then the metro meta tag, then railway stations.
		if (draft.influencePreview) {
			if (draft.power > 0 || draft.superConductive)
				tool.setMarker(new PowerMarker(city));
			else if (draft.water > 0)
				tool.setMarker(new WaterMarker());
			else if (draft.getMetaTag("metro") != null)
				tool.setMarker(new MetroMarker());
			else if (draft.buildingType == BuildingType.RAILWAY_STATION)
				tool.setMarker(new InfluenceMarker(city, InfluenceType.PASSENGER_TRAIN));
			else {
				// Entries of influenceInduceVector are indexed in the same order as
				// InfluenceType.cachedValues(); every type with a positive entry is added to the
				// marker.
				InfluenceMarker marker = new InfluenceMarker(city);
				for (int i = 0; i < InfluenceType.cachedValues().length; i++)
					if (draft.influenceInduceVector[i] > 0)
						marker.addInfluence(InfluenceType.cachedValues()[i]);
				// The marker is attached only if it holds at least one influence and the building
				// type is not RCI.
				if (marker.countInfluences() > 0 && !draft.buildingType.isRCI())
					tool.setMarker(marker);
			}
		}

		return tool;
	}

	public RoadTool resove(RoadDraft draft) {
		return new RoadTool(draft);
	}

	public PipeTool resolve(PipeDraft draft) {
		return new PipeTool(draft);
	}

	public WireTool resolve(WireDraft draft) {
		return new WireTool(draft);
	}
	
	public BusStopTool resolve(BusStopDraft draft) {
		return new BusStopTool(draft);
	}

	public BuildTool resolve(ZoneDraft zone) {
		return new ZoneTool(zone);
	}

	public RemoveTool resolveRemove() {
		return new RemoveTool();
	}

	public RemovePipeTool resolveRemovePipe() {
		return new RemovePipeTool();
	}

	public RemoveZoneTool resolveRemoveZone() {
		return new RemoveZoneTool();
	}

	public RemoveTunnelTool resolveRemoveTunnelTool() {
		return new RemoveTunnelTool(-1);
	}

	public RemoveTunnelTool resolveRemoveMetroTool() {
		return new RemoveTunnelTool(-2);
	}

	public RemoveUndergroundWireTool resolveRemoveUndergroundWireTool() {
		return new RemoveUndergroundWireTool();
	}

	public RemoveRoadDecorationTool resolveRemoveRoadDecorationTool() {
		return new RemoveRoadDecorationTool();
	}

	public MarkTool resolve(final InfluenceType influenceType) {
		MarkTool tool = new MarkTool(new InfluenceMarker(city, influenceType));
		// The name is computed on every get call, so it follows the city's current translator.
		tool.setName(new Getter<String>() {

			@Override
			public String get() {
				int id = influenceType.getNameId();
				// A name id of 0 means no translation exists; the enum constant name is shown
				// instead.
				if (id != 0)
					return city.getTranslator().translate(id);
				else
					return influenceType.name();
			}
		});

		return tool;
	}

	public MarkTool resolve(final BuildToolMarker marker) {
		MarkTool tool = new MarkTool(marker);
		tool.setName(new Getter<String>() {

			@Override
			public String get() {
				// Lowercasing with Locale.ENGLISH keeps the lookup key the same whatever the
				// device locale is.
				return new DraftLocalizer(city).getTitle("$marker_" + marker.getTag().toLowerCase(Locale.ENGLISH));
			}
		});

		return tool;
	}

	public MarkTool resolve(final Attribute attribute) {
		MarkTool tool = new MarkTool(new AttributeMarker(attribute));

		tool.setName(new Getter<String>() {

			@Override
			public String get() {
				return city.getTranslator().translate(attribute.getNameLocalizationId());
			}
		});

		return tool;
	}

	public DisasterTool resolve(final Class<? extends Disaster> disasterType) {
		return new DisasterTool() {

			@Override
			protected Class<? extends Disaster> getDisasterType() {
				return disasterType;
			}

			@Override
			public String getName() {
				if (disasterToName.containsKey(disasterType))
					return disasterToName.get(disasterType);

				// Fallback for disaster classes never passed to setDisasterName.
				return "Unnamed disaster";
			}

		};
	}

	public RoadTool resolve(RoadDraft roadDraft) {
		return new RoadTool(roadDraft);
	}

	public RailTool resolve(RailDraft railDraft) {
		return new RailTool(railDraft);
	}

	/**
	 * Replaces any name already registered for the same class.
	 */
	public static void setDisasterName(Class<? extends Disaster> disasterType, String name) {
		disasterToName.put(disasterType, name);
	}
}
