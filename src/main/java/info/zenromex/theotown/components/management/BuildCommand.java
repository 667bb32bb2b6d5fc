/*
 * Serves as the base for one build step: the constructor stores the city and its helpers,
 * setTarget chooses the zone, level and pressure, and subclasses do the work in run. Subclasses
 * can queue Runnables in finalActions, and callers reach that same list, not a copy, through
 * getFinalActions.
 */
package info.zenromex.theotown.components.management;

import info.zenromex.theotown.components.BuildCommandResult;
import info.zenromex.theotown.components.decoration.DecorationBuilder;
import info.zenromex.theotown.components.management.attribute.HappinessCalculator;
import info.zenromex.theotown.draft.ZoneDraft;
import info.zenromex.theotown.map.City;
import info.zenromex.theotown.map.modifier.CityModifier;

import java.util.ArrayList;
import java.util.List;

public abstract class BuildCommand {

	protected City city;
	protected HappinessCalculator happinessCalculator;
	protected CityModifier modifier;
	protected DecorationBuilder decorationBuilder;
	
	/**
	 * These stay null and zero until setTarget is called; run only sees the values set last.
	 */
	protected ZoneDraft zone;
	protected int level;
	protected float pressure;
	
	protected List<Runnable> finalActions = new ArrayList<Runnable>();
	
	public BuildCommand(City city, HappinessCalculator happinessCalculator, CityModifier modifier, DecorationBuilder decorationBuilder) {
		this.city = city;
		this.happinessCalculator = happinessCalculator;
		this.modifier = modifier;
		this.decorationBuilder = decorationBuilder;
	}
	
	public final void setTarget(ZoneDraft zone, int level, float pressure) {
		this.zone = zone;
		this.level = level;
		this.pressure = pressure;
	}
	
	public abstract BuildCommandResult run();
	
	public final List<Runnable> getFinalActions() {
		return finalActions;
	}
	
	/**
	 * True when run or other code has queued at least one action that the caller still has to
	 * carry out.
	 */
	public boolean hasFinalActions() {
		return !finalActions.isEmpty();
	}
	
}
