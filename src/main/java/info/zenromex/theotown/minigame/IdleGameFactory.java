/*
 * Contract for one kind of idle game: loading from JSON, creation for a building, a tag, its
 * building drafts, mapping a game to its building, and a bulk update.
 */
package info.zenromex.theotown.minigame;

import info.zenromex.theotown.draft.BuildingDraft;
import info.zenromex.theotown.map.objects.Building;

import io.fenvatix.stapel2d.util.json.JsonReader;

import java.io.IOException;
import java.util.List;

public interface IdleGameFactory {
	
	public IdleGame load(JsonReader json) throws IOException;
	
	/**
	 * Create an idle game.
	 */
	public IdleGame create(Building building);
	
	public String getTag();
	
	public List<BuildingDraft> getBuildings();
	
	public Building getBuilding(IdleGame game);
	
	public void update(List<IdleGame> games);
	
}
