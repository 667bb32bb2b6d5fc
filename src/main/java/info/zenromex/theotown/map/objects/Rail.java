/*
 * Rail segment at a fixed map cell, drawn from its RailDraft's sprites and saved to or loaded from
 * JSON. The frame and connection bitmask are combined, rotated by the drawer's view rotation
 * through Direction, and used as an index into the draft's frames. A nonzero connection also draws
 * an overlay, and the pile flag adds a pile sprite under raised rails.
 */
package info.zenromex.theotown.map.objects;

import info.zenromex.theotown.draft.AnimationDraft;
import info.zenromex.theotown.draft.RailDraft;
import info.zenromex.theotown.map.Direction;
import info.zenromex.theotown.map.Drawer;
import info.zenromex.theotown.resources.Drafts;
import info.zenromex.theotown.resources.Resources;
import info.zenromex.theotown.util.Saveable;

import io.fenvatix.stapel2d.util.json.JsonReader;
import io.fenvatix.stapel2d.util.json.JsonWriter;

import java.io.IOException;

public final class Rail implements Saveable {

    /**
     * If this lookup yields null at class initialization, the JSON constructor repeats it.
     */
    private static AnimationDraft connectionOverlayDraft = (AnimationDraft) Drafts.ALL.get("$anim_connection_overlay00");

    private int x, y;
    private RailDraft draft;

    /**
     * getAlign reads frame % 16, and drawForeground indexes rotated frame plus 16.
     */
    private int frame;
    private boolean pile;

    /**
     * Bitmask of connected directions; 0 means no connection.
     */
    private int connectionDir;

    public Rail(RailDraft draft, int x, int y) {
        this.draft = draft;
        this.x = x;
        this.y = y;
    }

    /**
     * Keys absent from the JSON keep their defaults: frame 0, no pile, no connection.
     */
    public Rail(JsonReader src) throws IOException {
        if (connectionOverlayDraft == null)
            connectionOverlayDraft = (AnimationDraft) Drafts.ALL.get("$anim_connection_overlay00");

        load(src);
    }

    @Override
    public void load(JsonReader src) throws IOException {
        // Unknown keys are skipped, so extra fields in saved data do not break loading.
        while (src.hasNext()) {
            switch (src.nextName()) {
                case "id":
                    draft = (RailDraft) Drafts.ALL.get(src.nextString());
                    break;
                case "x":
                    x = src.nextInt();
                    break;
                case "y":
                    y = src.nextInt();
                    break;
                case "f":
                    frame = src.nextInt();
                    break;
                case "p":
                    pile = src.nextBoolean();
                    break;
                case "connection dir":
                    connectionDir = src.nextInt();
                    break;
                default:
                    src.skipValue();
                    break;
            }
        }
    }

    @Override
    public void save(JsonWriter dst) throws IOException {
        dst.name("id").value(draft.id);
        dst.name("x").value(x);
        dst.name("y").value(y);
        dst.name("f").value(frame);
        dst.name("p").value(pile);
        // Omitted when 0; load leaves the field at 0, so the value survives a save and load.
        if (connectionDir != 0)
            dst.name("connection dir").value(connectionDir);
    }

    public void draw(Drawer d) {
        // Lifts every sprite 12 pixels per base terrain height step; height 2 gives -24.
        int yOffset = -12 * d.baseTerrainHeight;
        // Ground rails are loaded without pile frames, though their ends are marked as piles.
        if (pile && !draft.onGround)
            d.draw(Resources.IMAGE_WORLD, 0, yOffset, draft.pileFrames[0]);

        // Connection bits are merged into the frame before rotating; frame 3 with connection 4
        // selects index 7 before rotation.
        int currentFrame = Direction.rotateCW(frame | connectionDir, d.rotation);
        d.draw(Resources.IMAGE_WORLD, 0, -draft.pileHeight + yOffset, draft.frames[currentFrame]);
        if (connectionDir != 0) {
            // The overlay index comes from the rotated connection direction alone, not from the
            // frame.
            d.draw(Resources.IMAGE_WORLD, 0, yOffset, connectionOverlayDraft.frames[Direction.toIndex(Direction.rotateCW(connectionDir, d.rotation))]);
        }
    }

    public void drawForeground(Drawer d) {
            int currentFrame = Direction.rotateCW(frame, d.rotation) + 16;
            d.draw(Resources.IMAGE_WORLD, 0, -draft.pileHeight - 12 * d.baseTerrainHeight, draft.frames[currentFrame]);
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }


    public boolean isPile() {
        return pile;
    }

    public void setPile(boolean pile) {
        this.pile = pile;
    }

    public RailDraft getDraft() {
        return draft;
    }

    public int getFrame() {
        return frame;
    }

    public void setFrame(int frame) {
        this.frame = frame;
    }

    public int getAlign() {
        return frame % 16;
    }

    public void setAlign(int align) {
        // Replaces the whole frame, not only the part that getAlign reads.
        frame = align;
    }

    public boolean hasConnection() {
        return connectionDir != 0;
    }

    public void setConnection(int dir) {
        connectionDir = dir;
    }

    public int getConnectionDir() {
        return connectionDir;
    }
}
