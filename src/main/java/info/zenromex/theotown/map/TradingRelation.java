/*
 * Holds one trading relation: an id plus signed export amounts of energy, water, waste disposal
 * and body disposal, stored as JSON name/value pairs through load and save. createReversed builds
 * the matching relation for the other side by negating each amount.
 */
package info.zenromex.theotown.map;

import info.zenromex.theotown.util.Saveable;

import io.fenvatix.stapel2d.util.json.JsonReader;
import io.fenvatix.stapel2d.util.json.JsonWriter;

import java.io.IOException;

public class TradingRelation implements Saveable {
	private String id;
	
	private int energyExport;
	private int waterExport;
	private int wasteDisposalExport;
	private int bodyDisposalExport;
	
	@Override
	public void load(JsonReader src) throws IOException {
		// Reads pairs until the current object has no more, so the caller must already be inside
		// the object. A missing key leaves its field unchanged, and an unknown key is skipped.
		while (src.hasNext()) {
			switch(src.nextName()) {
			case "id":
				id = src.nextString();
				break;
			case "energy":
				energyExport = src.nextInt();
				break;
			case "water":
				waterExport = src.nextInt();
				break;
			case "waste disposal":
				wasteDisposalExport = src.nextInt();
				break;
			case "body disposal":
				bodyDisposalExport = src.nextInt();
				break;
			default:
				src.skipValue();
			}
		}
	}
	
	@Override
	public void save(JsonWriter dest) throws IOException {
		// Writes only names and values, so the caller opens and closes the enclosing object; the
		// keys must match the ones load reads.
		dest.name("id").value(id);
		dest.name("energy").value(energyExport);
		dest.name("water").value(waterExport);
		dest.name("waste disposal").value(wasteDisposalExport);
		dest.name("body disposal").value(bodyDisposalExport);
	}
	
	public void setId(String id) {
		this.id = id;
	}
	
	public String getId() {
		return id;
	}
	
	public int getEnergyExport() {
		return energyExport;
	}
	
	public void setEnergyExport(int energyExport) {
		this.energyExport = energyExport;
	}
	
	public int getWaterExport() {
		return waterExport;
	}
	
	public void setWaterExport(int waterExport) {
		this.waterExport = waterExport;
	}
	
	public int getWasteDisposalExport() {
		return wasteDisposalExport;
	}
	
	public void setWasteDisposalExport(int wasteDisposalExport) {
		this.wasteDisposalExport = wasteDisposalExport;
	}
	
	public int getBodyDisposalExport() {
		return bodyDisposalExport;
	}
	
	public void setBodyDisposalExport(int bodyDisposalExport) {
		this.bodyDisposalExport = bodyDisposalExport;
	}
	
	/**
	 * Copies each amount with its sign flipped and gives the copy the passed id, e.g. an energy
	 * export of 40 becomes -40.
	 */
	public TradingRelation createReversed(String id) {
		TradingRelation tradingRelation = new TradingRelation();
		tradingRelation.id = id;
		tradingRelation.energyExport = -energyExport;
		tradingRelation.waterExport = -waterExport;
		tradingRelation.wasteDisposalExport = -wasteDisposalExport;
		tradingRelation.bodyDisposalExport = -bodyDisposalExport;
		return tradingRelation;
	}

}
