/*
 * Clears blizzard snow from roads. beforePass fetches the city's catastrophe component, and accept
 * then checks each road for the snow animation. A snowy road loses it with a one-in-ten chance per
 * pass, but only while that catastrophe is not active. Snow therefore stays through an active
 * catastrophe and clears in about ten passes on average afterwards.
 */
package info.zenromex.theotown.components.roadcontroller;

import info.zenromex.theotown.components.DefaultCatastrophe;
import info.zenromex.theotown.components.disaster.BlizzardDisaster;
import info.zenromex.theotown.draft.AnimationDraft;
import info.zenromex.theotown.draft.RoadDraft;
import info.zenromex.theotown.map.City;
import info.zenromex.theotown.map.objects.Road;
import info.zenromex.theotown.resources.Resources;

public class SnowRoadController implements RoadController {

    private City city;
    /**
     * This is assigned only in beforePass, so accept must not run before the first beforePass or
     * this field is still null.
     */
    private DefaultCatastrophe catastrophe;

    public SnowRoadController(City city) {
        this.city = city;
    }

    @Override
    public void prepare() {
        //Nothing
    }

    @Override
    public boolean canHandle(RoadDraft draft) {
        return true;
    }

    @Override
    public void beforePass() {
        // Component 6 is the catastrophe component
        this.catastrophe = (DefaultCatastrophe) city.getComponent(6);
    }

    @Override
    public void accept(Road road) {
        AnimationDraft animationDraft = road.getOccupation();
        if (animationDraft == BlizzardDisaster.SNOW_ON_ROAD_ANIM) {
            // The check uses reference equality with the shared snow animation draft, so only that
            // exact draft is cleared.
            if (!catastrophe.isActive() && Resources.RND.nextFloat() < 0.1f) {
                road.setOccupation(null);
            }
        }
    }

    @Override
    public void afterPass() {

    }

    @Override
    public String getTag() {
        return "snow road";
    }

}
