/*
 * A power-line segment on a tile whose frame is a bitmask of connected directions, drawn from the
 * draft's images after rotating the mask to the view. Wires with a non-negative level are drawn
 * above ground; on slopes they are split into the part at base height and the part pointing up the
 * slope, which is drawn one level higher. Other wires are drawn on the ground surface. A separate
 * connection direction is added to the mask and draws an extra overlay.
 */
package info.zenromex.theotown.map.objects;

import info.zenromex.theotown.draft.AnimationDraft;
import info.zenromex.theotown.draft.WireDraft;
import info.zenromex.theotown.map.Direction;
import info.zenromex.theotown.map.Drawer;
import info.zenromex.theotown.resources.Drafts;
import info.zenromex.theotown.resources.Resources;

public final class Wire
{
    /**
     * Looked up once when the class loads and shared by all wires.
     */
    private static AnimationDraft connectionOverlayDraft = (AnimationDraft) Drafts.ALL.get("$anim_connection_overlay00");

    private WireDraft draft;
    private int x, y;
    private int frame;
    private boolean isPunch;

    private int connectionDir;

    public Wire(WireDraft draft, int x, int y, int frame)
    {
        this.draft = draft;
        this.x = x;
        this.y = y;
        this.frame = frame;
        this.isPunch = false;
    }

    public WireDraft getDraft()
    {
        return draft;
    }

    public int getX()
    {
        return x;
    }

    public int getY()
    {
        return y;
    }

    public int getFrame()
    {
        return frame;
    }

    public void setFrame(int frame)
    {
        this.frame = frame;
    }

    public void draw(Drawer d)
    {
        // The connection direction is merged into the mask so the wire image also reaches toward
        // it.
        int currentFrame = Direction.rotateCW(frame | connectionDir, d.rotation);

        if (draft.level >= 0)
        {
            if (d.flat)
            {
                int f = currentFrame;
                // Non-punch wires use the second block of images, starting at index 16.
                if (!isPunch && draft.level >= 0)
                    f += 16;
                d.draw(Resources.IMAGE_WORLD, 0.0f, -d.baseTerrainHeight * 12, draft.frames[f]);
            }
            else
            {
                // Directions pointing up the slope are removed here and drawn below, one level (12
                // px) higher.
                int f = currentFrame & ~Direction.rotateCW(d.upDirs, d.rotation);
                if (!isPunch && draft.level >= 0)
                    f += 16;
                d.draw(Resources.IMAGE_WORLD, 0.0f, -d.baseTerrainHeight * 12, draft.frames[f]);
                f = currentFrame & Direction.rotateCW(d.upDirs, d.rotation);
                // Skipped when no connected direction points up the slope.
                if (f != 0)
                {
                    if (!isPunch && draft.level >= 0)
                        f += 16;
                    d.draw(Resources.IMAGE_WORLD, 0.0f, -(d.baseTerrainHeight + 1) * 12, draft.frames[f]);
                }
            }
        }
        else
        {
            int f = currentFrame;
            if (d.flat)
                d.draw(Resources.IMAGE_WORLD, 0.0f, -d.baseTerrainHeight * 12, draft.frames[f]);
            else
                d.tile.ground.drawFrameOnSlope(d, Resources.IMAGE_WORLD, draft.frames[f]);
        }

        // The overlay sits one level above the base terrain and uses the image for the rotated
        // connection direction.
        if (connectionDir != 0)
            d.draw(Resources.IMAGE_WORLD, 0, -(d.baseTerrainHeight + 1) * 12,
                    connectionOverlayDraft.frames[Direction.toIndex(Direction.rotateCW(connectionDir, d.rotation))]);
    }

    public boolean isPunch()
    {
        return isPunch;
    }

    public void setPunch(boolean isPunch)
    {
        // punch is only kept for wires with a non-negative level
        this.isPunch = isPunch && draft.level >= 0;
    }

    public boolean hasConnection()
    {
        return connectionDir != 0;
    }

    public void setConnection(int dir)
    {
        connectionDir = dir;
    }

    public int getConnectionDir()
    {
        return connectionDir;
    }
}
