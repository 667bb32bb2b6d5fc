/*
 * Aims rockets from every registered launcher building at the map point under the screen centre,
 * or at a UFO found there, and hands each launch to the UFO disaster. Each update pass drops
 * launchers that are no longer on their tile or not working. It turns the remaining launchers
 * toward the target and switches back to the city's default tool when none are left. bind must run
 * first, because it fetches the date and disaster components that launching and aiming use.
 */
package info.zenromex.theotown.tools;

import info.zenromex.theotown.components.DefaultCatastrophe;
import info.zenromex.theotown.components.DefaultDate;
import info.zenromex.theotown.components.disaster.UfoDisaster;
import info.zenromex.theotown.draft.AnimationDraft;
import info.zenromex.theotown.map.City;
import info.zenromex.theotown.map.Direction;
import info.zenromex.theotown.map.IsoConverter;
import info.zenromex.theotown.map.Tile;
import info.zenromex.theotown.map.components.ToolAction;
import info.zenromex.theotown.map.objects.Building;
import info.zenromex.theotown.resources.Drafts;
import info.zenromex.theotown.resources.Resources;
import info.zenromex.theotown.util.DraftLocalizer;

import io.fenvatix.stapel2d.drawing.Engine;
import io.fenvatix.stapel2d.util.ScreenRect;

import java.util.ArrayList;
import java.util.List;

public class RocketAimTool extends DefaultTool {

    /**
     * Filled through addLauncher and pruned in update.
     */
    List<Building> launchers = new ArrayList<Building>();
    /**
     * Frame 2 covers the whole view; frame 0 or 1 is drawn at the centre depending on whether a
     * UFO is targeted.
     */
    AnimationDraft aimDraft = (AnimationDraft) Drafts.ALL.get("$mltry_aim00");
    DefaultDate date;
    UfoDisaster ufoDisaster;

    /**
     * Kept in unrotated map coordinates and recomputed for each launcher in update(Building).
     */
    float targetX, targetY;
    UfoDisaster.Ufo targetUfo;
    
    private int lastLaunch;

    public RocketAimTool() {
        super();
        // Both this action and a map click go through launch(), so they share the same duplicate
        // guard.
        actions.add(new ToolAction() {

            @Override
            public int getIcon() {
                return Resources.ICON_RED_BUTTON;
            }

            @Override
            public String getId() {
                return "cmdLaunchRocket";
            }

            @Override
            public void onClick() {
                launch();
            }
        });
    }

    public void addLauncher(Building launcher) {
        launchers.add(launcher);
    }

    @Override
    public void bind(City city) {
        super.bind(city);

        // Component indices 1 and 6 are cast to the date and catastrophe types that this tool
        // depends on.
        date = (DefaultDate) city.getComponent(1);
        ufoDisaster = ((DefaultCatastrophe) city.getComponent(6)).getDisaster(UfoDisaster.class);
    }

    @Override
    public void onClick(int x, int y, Tile t, float px, float py, int mx, int my) {
        launch();
    }
    
    private void launch() {
        int time = date.getAnimationTime(); // prevent multiplicated launch from multiple touches by caching the value of time
        // A second request in the same animation tick finds lastLaunch equal to time and does
        // nothing, so every launcher fires at most once per tick.
        if (lastLaunch != time) {
            for (int i = 0; i < launchers.size(); ++i)
                launch(launchers.get(i));
            lastLaunch = time;
        }
    }

    private void launch(Building launcher) {
        if (isLaunchable(launcher)) {
            // The frame was set by update to 0..3 and is mapped back to a direction, whose x and y
            // steps give the launch heading.
            int dir = Direction.fromIndex(launcher.getFrame());
            float dx = Direction.differenceX(dir);
            float dy = Direction.differenceY(dir);

            // slightly away from the middle
            float x = launcher.getX() + launcher.getWidth() / 2f + 1.05f * dx;
            float y = launcher.getY() + launcher.getHeight() / 2f + 1.05f * dy;

            // Start height and initial velocity for the rocket; the horizontal velocity follows
            // the launcher's facing.
            float z = 29f;

            float sx = dx;
            float sy = dy;
            float sz = 8f;

            float tx = targetX;
            float ty = targetY;
            float tz = 0f;

            // For a UFO target, the aim height becomes the UFO's height instead of ground level 0.
            if (targetUfo != null)
                tz = targetUfo.height;

            ufoDisaster.addRocket(x, y, z, sx, sy, sz, tx, ty, tz);
        }
    }    
    
    /**
     * The target must be more than 2 away from the launcher centre on at least one axis. For
     * example, a 2x2 launcher at (10,10) has its centre at (11,11), so a target at (12.5,11) gives
     * 1.5 and the rocket is not launched.
     */
    private boolean isLaunchable(Building launcher) {
        float dx = targetX - launcher.getX() - launcher.getWidth() / 2f;
        float dy = targetY - launcher.getY() - launcher.getHeight() / 2f;
        return Math.max(Math.abs(dx), Math.abs(dy)) > 2f;
    }

    @Override
    public String getName() {
        return new DraftLocalizer(city).getTitle("launch_rocket");
    }

    public void update(Building launcher) {
        ScreenRect view = city.getIsoConverter().getView();
        float x = city.getIsoConverter().absToIsoX(view.getWidth() / 2f, view.getHeight() / 2f);
        float y = city.getIsoConverter().absToIsoY(view.getWidth() / 2f, view.getHeight() / 2f);

        // The UFO lookup uses the view centre in screen terms, while the ground target uses the
        // isometric position converted below.
        targetUfo = ufoDisaster.getUfoAt(view.getWidth() / 2f, view.getHeight() / 2f);
        if (targetUfo == null) {
            // Converting from the rotated view back to original coordinates keeps the target on
            // the same map point when the city is rotated.
            targetX = city.rotatedToOriginalX(x, y);
            targetY = city.rotatedToOriginalY(x, y);
        } else {
            targetX = targetUfo.x;
            targetY = targetUfo.y;
        }

        // calc direction;
        float dx = targetX - launcher.getX() - launcher.getWidth() / 2f;
        float dy = targetY - launcher.getY() - launcher.getHeight() / 2f;

        int dir = 0;
        // The dominant axis picks the frame, and a tie goes to the x axis. For example, dx=3,
        // dy=-1 gives 0, and dx=-1, dy=-4 gives 3.
        if (Math.abs(dx) >= Math.abs(dy)) {
            dir = dx > 0f ? 0 : 2;
        } else {
            dir = dy > 0f ? 1 : 3;
        }

        launcher.setFrame(dir);
    }

    @Override
    public void update() {
        super.update();

        for (int i = 0; i < launchers.size(); ++i) {
            Building launcher = launchers.get(i);

            // A launcher is dropped if its tile now holds a different building or it is not
            // working. The index is stepped back so the element that shifts into slot i is not
            // skipped.
            if (city.getTile(launcher.getX(), launcher.getY()).building != launcher || !launcher.isWorking()) {
                launchers.remove(i);
                --i;
            } else
                update(launcher);
        }

        // With no launchers left the tool has nothing to aim, so control returns to the default
        // tool.
        if (launchers.isEmpty())
            city.applyComponent(city.getDefaultTool());
    }

    @Override
    public boolean ensureValidPosition() {
        return false;
    }

    @Override
    public void drawAfter(Engine engine) {
        super.drawAfter(engine);

        IsoConverter iso = city.getIsoConverter();
        ScreenRect view = iso.getView();

        // Scale is reset so the crosshair images are drawn at their own size over the view.
        engine.setScale(1f, 1f);
        engine.drawImage(Resources.IMAGE_WORLD, view.getX(), view.getY(), view.getWidth(), view.getHeight(), aimDraft.frames[2]);
        engine.drawImage(Resources.IMAGE_WORLD, view.getX() + view.getWidth() / 2, view.getY() + view.getHeight() / 2, aimDraft.frames[targetUfo != null ? 1 : 0]);
    }
}
