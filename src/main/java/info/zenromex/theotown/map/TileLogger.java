/*
 * Gathers a text report about one tile of a city and prints it as a single debug log entry. log
 * adds lines to the message field in a fixed order: tile basics, the road at level 0 with any bus
 * stop, the tree, the building, every influence value, the building's attributes and coverage
 * usage. pushMessage then logs the text and clears it. If the tile is null, only the header line
 * is logged.
 */
package info.zenromex.theotown.map;

import com.badlogic.gdx.Gdx;

import info.zenromex.theotown.components.DefaultInfluence;
import info.zenromex.theotown.components.coverage.CoverageAspect;
import info.zenromex.theotown.components.management.attribute.Attribute;
import info.zenromex.theotown.components.management.attribute.AttributeFactory;
import info.zenromex.theotown.components.management.attribute.ConcreteAttributeContainer;
import info.zenromex.theotown.map.components.InfluenceType;
import info.zenromex.theotown.map.objects.Building;
import info.zenromex.theotown.map.objects.BusStop;
import info.zenromex.theotown.map.objects.Road;
import info.zenromex.theotown.map.objects.Tree;

import java.util.Locale;

public class TileLogger {

	private City city;
	private String message;
	
	public TileLogger(City city) {
		this.city = city;
		this.message = "";
	}
	
	public void log(int x, int y) {
		// Locale.ENGLISH keeps the number formatting the same on every device locale.
		addLine(String.format(Locale.ENGLISH, "Information for (%d, %d)", x, y));
		
		Tile tile = city.getTile(x, y);
		if (tile != null) {
			addLine("zone " + tile.zone + " (minSize: " + tile.minZoneSize + ", maxSize: " + tile.maxZoneSize + "), height: " + tile.ground.height);

			// Only the level-0 road is reported; roads on other levels of the tile are not listed.
			Road road = tile.getRoad(0);
			if (road != null) {
				addLine();
				addLine("Road " + road.draft.id + " [" + road.getAlign() + "]");
				BusStop busStop = road.getBusStop();
				if (busStop != null) {
					addLine("Bus stop (usage: " + busStop.getUsage() + ", waiting: " + busStop.getWaiting() + ")");
				}
			}
			
			Tree tree = tile.tree;
			if (tree != null) {
				addLine();
				addLine("Tree " + tree.getDraft().id + " [" + tree.getFrame() + "]");
			}

			Building building = tile.building;
			if (building != null) {
				addLine();
				addLine("Building " + building.getDraftId() + " lvl" + building.getLevel() + " " + building.getWidth() + "x" + building.getHeight());
				// The happiness line appears only when the building has an attribute container,
				// and that container is cast to ConcreteAttributeContainer.
				if (building.getAttributeContainer() != null)
					addLine("Happiness: " + ((ConcreteAttributeContainer) building.getAttributeContainer()).getHappiness());
				addLine("Density: " + building.getDraft().density + " in dlvl: " + building.getDraft().densityLevel);
			}
			
			addLine();
			addLine("Influences...");
			for (int i = 0; i < InfluenceType.cachedValues().length; i++) {
				// Influence values are read from city component 2, cast to DefaultInfluence, once
				// for each InfluenceType index.
				float value = ((DefaultInfluence) city.getComponent(2)).getInfluence(x, y, i);
				addLine(InfluenceType.cachedValues()[i].name() + ": " + value);
			}
			
			addLine();
			
			if (building != null && building.getAttributeContainer() != null) {
				ConcreteAttributeContainer container = (ConcreteAttributeContainer) building.getAttributeContainer();
				addLine("Attributes...");
				for (int i = 0; i < AttributeFactory.countAttributes(); i++) {
					Attribute attribute = (Attribute) AttributeFactory.getAttributes().get(i);
					// The value array is read at the same index as the attribute list from
					// AttributeFactory, so both must keep the same order.
					addLine(attribute.getClass().getSimpleName() + ": " + container.getValues()[i] + (attribute.isHappiness() ? " (happiness)" : ""));
				}
			}
			
			addLine();
			
			if (building != null) {
				for (int i = 0; i < CoverageAspect.values.length; i++) {
					// values holds aspect ids, and those ids index into names.
					int coverageAspect = CoverageAspect.values[i];
					addLine(CoverageAspect.names[coverageAspect] + ": " + building.getUsedAspectAmount(coverageAspect) + "used");
				}
				// The waste and bodies lines read the building's aspect array at indexes 0 and 1.
				addLine("Waste: " + building.getAspects()[0]);
				addLine("Bodies: " + building.getAspects()[1]);
			}
		}
		
		pushMessage();
		
	}

	private void addLine() {
		// A single space stands in for an empty line in the log output.
		addLine(" ");
	}
	
	private void addLine(String line) {
		message += line + "\n";
	}
	
	private void add(String text) {
		message += text;
	}
	
	private void pushMessage() {
		Gdx.app.debug("TileLogger", message);
		// The message is reset after each push, so one logger can be reused for later tiles
		// without repeating output.
		this.message = "";
	}

}
