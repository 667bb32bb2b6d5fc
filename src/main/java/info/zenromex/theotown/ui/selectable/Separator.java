/*
 * Non-interactive divider placed among selectables. It can't be marked or selected, has no id,
 * title or frames, and its select, build, onSelect and frame methods do nothing. Its only visible
 * part is a gray 1000 by 1 strip drawn from the world image's rectangle frame.
 */
package info.zenromex.theotown.ui.selectable;

import info.zenromex.theotown.resources.Resources;
import info.zenromex.theotown.ui.Selectable;

import io.fenvatix.stapel2d.drawing.Colors;
import io.fenvatix.stapel2d.drawing.Engine;
import io.fenvatix.stapel2d.gui.Panel;

public class Separator implements Selectable
{
    @Override
    public String getId()
    {
        return null;
    }

    @Override
    public boolean isActive()
    {
        // Reports itself active, while isMarkable and isSelectable both return false.
        return true;
    }

    @Override
    public void setOnSelect(Runnable onSelect)
    {
    }

    @Override
    public boolean isMarkable()
    {
        return false;
    }

    @Override
    public boolean isSelectable()
    {
        return false;
    }

    @Override
    public boolean allowEasySelect()
    {
        return false;
    }

    @Override
    public void select()
    {
    }

    @Override
    public String getTitle()
    {
        return null;
    }

    @Override
    public void build(Panel panel)
    {
    }

    @Override
    public int getPreviewWidth()
    {
        // Width 1000 and height 1 match the strip that drawPreview draws.
        return 1000;
    }

    @Override
    public int getPreviewHeight()
    {
        return 1;
    }

    @Override
    public void drawPreview(Engine engine, int x, int y)
    {
        engine.setColor(Colors.GRAY);
        engine.drawImage(Resources.IMAGE_WORLD, x, y, 1000f, 1f, Resources.FRAME_RECT);
        // Restores the skin's default colour so drawing after the divider is not gray.
        engine.setColor(Resources.skin.colorDefault);
    }

    @Override
    public boolean hasFrames()
    {
        return false;
    }

    @Override
    public void nextFrame()
    {
    }

    @Override
    public void prevFrame()
    {
    }

    @Override
    public void randomFrame()
    {
    }
}
