/*
 * Builds BusIdleGame instances for buildings tagged "bus depot", either fresh for a building or
 * restored from JSON. All of them share the city and currency passed in. Each update call gives
 * the bus games in the list consecutive ranks, which raise their prices and income.
 */
package info.zenromex.theotown.minigame;

import info.zenromex.theotown.draft.BuildingDraft;
import info.zenromex.theotown.map.City;
import info.zenromex.theotown.map.objects.Building;
import info.zenromex.theotown.resources.Drafts;

import io.fenvatix.stapel2d.util.json.JsonReader;

import java.io.IOException;
import java.util.List;

public class BusIdleGameFactory implements IdleGameFactory {

    private City city;
    private Currency currency;
    /**
     * Read once per factory from drafts tagged "bus depot" and returned by getBuildings.
     */
    private List<BuildingDraft> drafts = Drafts.getDraftsWithTag("bus depot", BuildingDraft.class);

    public BusIdleGameFactory(City city, Currency currency) {
        this.city = city;
        this.currency = currency;
    }

    @Override
    public IdleGame create(Building building) {
        BusIdleGame game = new BusIdleGame(city, currency);
        // A fresh game gets its building directly; a loaded one gets it from its saved coordinates
        // instead.
        game.setBuilding(building);
        return game;
    }

    @Override
    public BusIdleGame load(JsonReader src) throws IOException {
        BusIdleGame idleGame = new BusIdleGame(city, currency);
        idleGame.load(src);
        return idleGame;
    }

    @Override
    public String getTag() {
        return "bus idle game";
    }

    @Override
    public List<BuildingDraft> getBuildings() {
        return drafts;
    }

    @Override
    public Building getBuilding(IdleGame game) {
        return ((BusIdleGame) game).getBuilding();
    }

    /**
     * Ranks follow list order among bus games only: in [bus, other, bus] the two bus games get
     * ranks 0 and 1, and other game types are neither ranked nor counted.
     */
    @Override
    public void update(List<IdleGame> games) {
        int count = 0;
        for (int i = 0; i < games.size(); i++) {
            IdleGame idleGame = games.get(i);
            if (idleGame instanceof BusIdleGame) {
                BusIdleGame game = (BusIdleGame) idleGame;
                game.setRank(count);
                count++;
            }
        }
    }

}
