/*
 * Selectable for a rail draft: it reports one-off and monthly cost and draws its own 32 by 22
 * preview from world image frames of the draft. The preview is greyed and overlaid with a lock
 * when a requirement is unmet. Selecting it applies the tool that ToolResolver picks for the
 * draft.
 */
package info.zenromex.theotown.ui.selectable;

import info.zenromex.theotown.draft.Draft;
import info.zenromex.theotown.draft.RailDraft;
import info.zenromex.theotown.map.City;
import info.zenromex.theotown.resources.Resources;
import info.zenromex.theotown.tools.ToolResolver;

import io.fenvatix.stapel2d.drawing.Colors;
import io.fenvatix.stapel2d.drawing.Engine;
import io.fenvatix.stapel2d.drawing.Image;

public class SelectableRailDraft extends SelectableDraft {

    private RailDraft draft;

    public SelectableRailDraft(City city, RailDraft draft) {
        super(city);
        this.draft = draft;
    }

    @Override
    public long getPrice() {
        return draft.price;
    }

    @Override
    public long getMonthlyPrice() {
        return draft.monthlyPrice;
    }

    @Override
    public Draft getDraft() {
        return draft;
    }

    @Override
    public int getPreviewWidth() {
        return 32;
    }

    @Override
    public int getPreviewHeight() {
        return 22;
    }

    @Override
    public void drawPreview(Engine engine, int x, int y) {
        Image img = Resources.IMAGE_WORLD;
        int frame = draft.frames[5];
        float sx = engine.getScaleX();
        float sy = engine.getScaleY();

        // Drafts without a requirement are never drawn locked, whatever isUnlocked returns.
        boolean locked = hasRequirement() && !isUnlocked();

        if (locked) {
            engine.setTransparency(50);
            engine.setColor(Colors.DARK_GRAY);
        }

        // When onGround is false, the first pile frame is drawn first at the base position, so the
        // track frames drawn afterwards overlap it.
        if (!draft.onGround)
            engine.drawImage(img, x + img.getHandleX(frame), y + 8 + 16, draft.pileFrames[0]);
        // The track frame and the frame 16 further on are drawn at the same x, each shifted up by
        // pileHeight times an engine scale factor.
        engine.drawImage(img, x + img.getHandleX(frame), y + 8 + 16 - draft.pileHeight * sy, frame);
        engine.drawImage(img, x + img.getHandleX(frame), y + 8 + 16 - draft.pileHeight * sx, frame + 16);

        if (locked)
            drawLock(engine, x, y, getPreviewWidth(), getPreviewHeight());
    }

    @Override
    public void select() {
        super.select();
        city.applyComponent(new ToolResolver(city).resolve(draft));
    }
}
