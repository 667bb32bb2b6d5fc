/*
 * Runs declared transitions and script method clusters for roads and road decorations. The
 * constructor looks up "daily" and "random" clusters for both draft types, and collects the drafts
 * that declare random transitions. In a pass, beforePass queues each collected draft's random
 * transitions, and accept queues the road's and its decoration's transitions. afterPass runs the
 * queued work, invokes daily clusters on every matching road, and invokes random clusters at
 * random tiles. onClick is separate from the pass: it queues and runs click transitions at once,
 * then invokes at most one click script.
 */
package info.zenromex.theotown.components.roadcontroller;

import info.zenromex.theotown.components.transition.TransitionRunner;
import info.zenromex.theotown.draft.RoadDecorationDraft;
import info.zenromex.theotown.draft.RoadDraft;
import info.zenromex.theotown.map.City;
import info.zenromex.theotown.map.objects.Road;
import info.zenromex.theotown.resources.Drafts;
import info.zenromex.theotown.resources.Resources;
import info.zenromex.theotown.scripting.MethodCluster;
import info.zenromex.theotown.scripting.ScriptingEnvironment;

import java.util.ArrayList;
import java.util.List;

public class TransitionRoadController implements RoadController {

    private City city;
    /**
     * funRunner is filled by accept, randomFunRunner by beforePass, and onClickFunRunner only by
     * clicks, so click runs are kept apart from work queued during a pass.
     */
    private TransitionRunner funRunner;
    private TransitionRunner onClickFunRunner;
    private TransitionRunner randomFunRunner;
    /**
     * These lists are filled once, in the constructor, from Drafts.ROADS and
     * Drafts.ROAD_DECORATIONS. Drafts added to those lists later are not picked up.
     */
    private List<RoadDraft> randomFunRoads = new ArrayList<RoadDraft>();
    private List<RoadDecorationDraft> randomFunDecos = new ArrayList<RoadDecorationDraft>();

    private List<MethodCluster> dailyMethods;
    private List<MethodCluster> dailyDecoMethods;
    private List<MethodCluster> randomMethods;
    private List<MethodCluster> randomDecoMethods;

    public TransitionRoadController(City city) {
        this.city = city;

        // The four cluster lists are also fetched once. They are keyed by method name and draft
        // class.
        dailyMethods = ScriptingEnvironment.getInstance().getMethodClusters("daily", RoadDraft.class);
        dailyDecoMethods = ScriptingEnvironment.getInstance().getMethodClusters("daily", RoadDecorationDraft.class);
        randomMethods = ScriptingEnvironment.getInstance().getMethodClusters("random", RoadDraft.class);
        randomDecoMethods = ScriptingEnvironment.getInstance().getMethodClusters("random", RoadDecorationDraft.class);

        funRunner = new TransitionRunner(city);
        onClickFunRunner = new TransitionRunner(city);
        randomFunRunner = new TransitionRunner(city);

        for (int i = 0; i < Drafts.ROADS.size(); i++) {
            RoadDraft draft = Drafts.ROADS.get(i);
            if (draft.randomTransitions != null) randomFunRoads.add(draft);
        }
        for (int i = 0; i < Drafts.ROAD_DECORATIONS.size(); i++) {
            RoadDecorationDraft draft = Drafts.ROAD_DECORATIONS.get(i);
            if (draft.randomTransitions != null) randomFunDecos.add(draft);
        }
    }

    @Override
    public void prepare() {

    }

    @Override
    public boolean canHandle(RoadDraft draft) {
        return true;
    }

    @Override
    public void beforePass() {
        for (int i = 0; i < randomFunRoads.size(); i++) {
            RoadDraft draft = randomFunRoads.get(i);
            // The privilege flag is set just before each draft's transitions are queued, so it
            // matches the draft being queued.
            randomFunRunner.setPrivileged(draft.privileged);
            if (draft.randomTransitions != null) randomFunRunner.acceptRandom(draft.randomTransitions);
        }
        for (int i = 0; i < randomFunDecos.size(); i++) {
            RoadDecorationDraft draft = randomFunDecos.get(i);
            randomFunRunner.setPrivileged(draft.privileged);
            if (draft.randomTransitions != null) randomFunRunner.acceptRandom(draft.randomTransitions);
        }
    }

    @Override
    public void accept(Road road) {
        RoadDraft draft = road.draft;
        if (draft.transitions != null) {
            // The road's own transitions are queued first and the decoration's second. The
            // privilege flag is reset to each draft's own value before each one is queued.
            funRunner.setPrivileged(draft.privileged);
            funRunner.accept(draft.transitions, road);
        }
        RoadDecorationDraft decoDraft = road.getDecoration();
        if (decoDraft != null) {
            if (decoDraft.transitions != null) {
                // transitions
                funRunner.setPrivileged(decoDraft.privileged);
                funRunner.accept(decoDraft.transitions, road);
            }
        }
    }

    @Override
    public void afterPass() {
        // This runs whatever accept and beforePass queued during the current pass.
        funRunner.run();
        randomFunRunner.run();

        // daily roads
        for (int i = 0; i < dailyMethods.size(); i++) {
            MethodCluster cluster = dailyMethods.get(i);
            // The cast relies on clusters fetched with RoadDraft.class holding a RoadDraft.
            RoadDraft draft = (RoadDraft) cluster.getDraft();
            List<Road> roads = city.getRoads().getRoadsOfDraft(draft);
            for (int j = 0; j < roads.size(); j++) {
                Road road = roads.get(j);
                // Null entries are skipped. Each remaining road gets one invocation with its tile
                // and level.
                if (road != null) cluster.invoke(road.getX(), road.getY(), road.getLevel());
            }
        }

        // daily decoration
        List<Road> roads = city.getRoads();
        for (int j = 0; j < roads.size(); j++) {
            Road road = roads.get(j);
            if (road != null) {
                RoadDecorationDraft deco = road.getDecoration();
                if (deco != null) {
                    for (int k = 0; k < dailyDecoMethods.size(); k++) {
                        // Matching is by draft identity. A decoration with several matching
                        // clusters invokes each of them.
                        if (dailyDecoMethods.get(k).getDraft() == deco) dailyDecoMethods.get(k).invoke(road.getX(), road.getY(), road.getLevel());
                    }
                }
            }
        }

        for (int i = 0; i < randomMethods.size(); i++) {
            MethodCluster cluster = randomMethods.get(i);
            // Each random cluster gets one invocation per pass at a uniformly chosen tile at level
            // 0, whether or not a road is there.
            int x = Resources.RND.nextInt(city.getWidth());
            int y = Resources.RND.nextInt(city.getHeight());
            cluster.invoke(x, y, 0);
        }
        for (int i = 0; i < randomDecoMethods.size(); i++) {
            MethodCluster cluster = randomDecoMethods.get(i);
            int x = Resources.RND.nextInt(city.getWidth());
            int y = Resources.RND.nextInt(city.getHeight());
            cluster.invoke(x, y, 0);
        }
    }

    public void onClick(Road road) {
        RoadDraft draft = road.draft;
        RoadDecorationDraft deco = road.getDecoration();
        // Click transitions
        if (deco != null && deco.onClickTransitions != null) {
            onClickFunRunner.setPrivileged(deco.privileged);
            onClickFunRunner.accept(deco.onClickTransitions, road);
            onClickFunRunner.run();
        }
        if (draft.onClickTransitions != null) {
            onClickFunRunner.setPrivileged(draft.privileged);
            onClickFunRunner.accept(draft.onClickTransitions, road);
            onClickFunRunner.run();
        }

        // Scripts

        if (deco != null && deco.luaScripts != null) {
            ScriptingEnvironment.getInstance().getMethodCluster("click", deco).invoke(road.getX(), road.getY(), road.getLevel());
        } else if (draft.luaScripts != null) {
            ScriptingEnvironment.getInstance().getMethodCluster("click", draft).invoke(road.getX(), road.getY(), road.getLevel());
        }
    }

    @Override
    public String getTag() {
        return "RoadTransitionController";
    }

}
