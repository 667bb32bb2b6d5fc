/*
 * A decorative tree on the map that loads from and saves to JSON, using a default draft when no id
 * is stored. It draws one of its draft's variants with a slow looping animation whose phase is
 * offset by position.
 */
package info.zenromex.theotown.map.objects;

import info.zenromex.theotown.draft.TreeDraft;
import info.zenromex.theotown.map.Drawer;
import info.zenromex.theotown.resources.Drafts;
import info.zenromex.theotown.resources.Resources;

import io.fenvatix.stapel2d.util.json.JsonReader;
import io.fenvatix.stapel2d.util.json.JsonWriter;

import java.io.IOException;

public final class Tree
{
    private TreeDraft draft;
    private int frame;
    private int x, y;

    public Tree(JsonReader src) throws IOException
    {
        // The default draft applies when the JSON has no id, and save omits the id for this draft,
        // so the two stay in step.
        draft = (TreeDraft) Drafts.ALL.get("$tree00");
        while (src.hasNext())
        {
            switch (src.nextName())
            {
            case "id":
                draft = (TreeDraft) Drafts.ALL.get(src.nextString());
                break;
            case "frame":
            // Both the long key and the short key are accepted, but save writes only f.
            case "f":
                frame = src.nextInt();
                break;
            case "x":
                x = src.nextInt();
                break;
            case "y":
                y = src.nextInt();
                break;
            default:
                src.skipValue();
            }
        }
        // Clamps frame to the variant count, frames.length / framesPerTree, e.g. 8 frames at 2 per
        // tree allow 0 to 3. An id that maps to nothing leaves draft null, and the clamp is
        // skipped.
        if (draft != null)
            frame = Math.max(Math.min(frame, draft.frames.length / draft.framesPerTree - 1), 0);
    }

    public Tree(TreeDraft o, int frame, int x, int y)
    {
        draft = o;
        this.frame = frame;
        this.x = x;
        this.y = y;
    }

    public void save(JsonWriter dest) throws IOException
    {
        if (!draft.id.equals("$tree00"))
            dest.name("id").value(draft.id);
        dest.name("f").value(frame);
        dest.name("x").value(x);
        dest.name("y").value(y);
    }

    public int getX()
    {
        return x;
    }

    public int getY()
    {
        return y;
    }

    public TreeDraft getDraft()
    {
        return draft;
    }

    public void draw(Drawer d)
    {
        // Each animation frame lasts 12800 time units.
        int animSpeed = 12800;
        int mod = draft.framesPerTree * animSpeed;
        // position based offset so neighbouring trees don't animate in sync
        int animFrame = ((d.time % mod + (43467 * x + 37377 * y + 7) % mod) % mod) / animSpeed;
        // Example: framesPerTree 2, time 30000, x 1, y 0 give mod 25600, and 4400 + 17874 = 22274,
        // divided by 12800, gives animFrame 1. The image is lifted 12 px per terrain height level.
        d.draw(Resources.IMAGE_WORLD, 0.0f, -d.terrainHeight * 12, draft.frames[draft.framesPerTree * frame + animFrame]);
    }

    public int getFrame()
    {
        return frame;
    }

    public void setFrame(int frame)
    {
        this.frame = frame;
    }
}
