/*
 * Menu entry that offers one upgrade for an existing building. Prices and utility figures come
 * straight from the UpgradeDraft. Whether it can be chosen depends on the building's upgrade
 * state, the budget and a requirement check. Selecting it spends the price at the building's
 * centre and passes the building and draft to CityModifier. If the upgrade has no preview frames
 * of its own, the preview reuses the parent building's preview through a helper
 * SelectableBuildingDraft and stacks upgrade frames on top. The build panel swaps the build button
 * for coloured status text when the upgrade can't be bought.
 */
package info.zenromex.theotown.ui.selectable;

import info.zenromex.theotown.components.DefaultBudget;
import info.zenromex.theotown.components.DefaultRequirement;
import info.zenromex.theotown.draft.BuildingDraft;
import info.zenromex.theotown.draft.Draft;
import info.zenromex.theotown.draft.UpgradeDraft;
import info.zenromex.theotown.map.City;
import info.zenromex.theotown.map.modifier.CityModifier;
import info.zenromex.theotown.map.objects.Building;
import info.zenromex.theotown.resources.Resources;
import info.zenromex.theotown.util.DraftLocalizer;

import io.fenvatix.stapel2d.drawing.Colors;
import io.fenvatix.stapel2d.drawing.Engine;
import io.fenvatix.stapel2d.drawing.Image;
import io.fenvatix.stapel2d.gamestack.Translator;
import io.fenvatix.stapel2d.gui.Panel;
import io.fenvatix.stapel2d.gui.TextFrame;

public class SelectableUpgrade extends SelectableDraft
{
    private UpgradeDraft draft;
    /**
     * Building draft that owns this upgrade, taken from draft.parent. Its first frame and its
     * upgrade list drive the fallback preview.
     */
    private BuildingDraft parent;
    /**
     * Target building, which may be null. In that case isSelectable returns false, select does
     * nothing and build keeps the inherited button.
     */
    private Building building;
    /**
     * Used only when the upgrade lacks preview frames, to size and draw the parent's preview; its
     * minX and minY also offset the upgrade frames.
     */
    private SelectableBuildingDraft selectableBuildingDraft;
    private DefaultRequirement requirement;

    public SelectableUpgrade(City city, UpgradeDraft draft, Building building)
    {
        super(city);
        // The cast requires the upgrade's parent to be a BuildingDraft; any other parent type
        // throws ClassCastException here.
        parent = (BuildingDraft) draft.parent;
        this.draft = draft;
        this.building = building;
        selectableBuildingDraft = new SelectableBuildingDraft(city, parent);
        requirement = (DefaultRequirement) city.getComponent(11);
    }

    @Override
    public Draft getDraft()
    {
        return draft;
    }

    @Override
    public boolean isActive()
    {
        return !draft.hidden;
    }

    @Override
    public boolean allowEasySelect()
    {
        return false;
    }

    @Override
    public long getPrice()
    {
        return draft.price;
    }

    @Override
    public int getDiamondPrice()
    {
        return draft.diamondPrice;
    }

    @Override
    public long getMonthlyPrice()
    {
        return draft.monthlyPrice;
    }

    @Override
    public int getWater()
    {
        return draft.water;
    }

    @Override
    public int getPower()
    {
        return draft.power;
    }

    @Override
    public int getUpgrades()
    {
        // An upgrade offers no further upgrades of its own, so the count is zero.
        return 0;
    }

    @Override
    public boolean isSelectable()
    {
        DefaultBudget budget = (DefaultBudget) city.getComponent(0);
        // All four must hold: a building exists, the upgrade is neither installed nor pending, the
        // budget can pay draft.price, and the requirement check passes for this draft on this
        // building.
        return building != null && !building.hasUpgrade(draft) && !building.hasPendingUpgrade(draft)
                && budget.canSpend(draft.price) && requirement.checkUpgrade(draft, building);
    }

    @Override
    protected Object getReqContext()
    {
        // Requirement checks get the target building as context, not the draft.
        return building;
    }

    @Override
    public void select()
    {
        // With no building nothing happens, and the onSelect callback does not run either.
        if (building != null)
        {
            DefaultBudget budget = (DefaultBudget) city.getComponent(0);
            // If the budget can't pay, the upgrade is skipped, but onSelect still runs below.
            if (budget.canSpend(draft.price))
            {
                // The spend is placed at the building's centre. For a 3x2 building at (10, 20)
                // that is 10 + 2/2 = 11 and 20 + 1/2 = 20.5.
                budget.spend(draft.price, building.getX() + (building.getWidth() - 1) / 2f, building.getY()
                        + (building.getHeight() - 1) / 2f);
                CityModifier modifier = new CityModifier(city);
                // select does not repeat the installed, pending or requirement checks from
                // isSelectable; only affordability is checked here.
                modifier.upgrade(building, draft);
            }
            if (onSelect != null)
                onSelect.run();
        }
    }

    @Override
    public void build(Panel panel)
    {
        // The inherited layout runs first, since cmdBuild is read and possibly replaced below.
        super.build(panel);

        // The button is swapped for a label when the upgrade is installed or unaffordable. A
        // pending upgrade that is still affordable keeps its button.
        if (building != null && (building.hasUpgrade(draft) || !((DefaultBudget) city.getComponent(0)).canSpend(draft.price)))
        {
            // The label copies the button's bounds and parent so it takes the button's place,
            // centred by the 0.5 alignment.
            TextFrame frame = new TextFrame("Alphabet", cmdBuild.getX(), cmdBuild.getY(), cmdBuild.getWidth(),
                    cmdBuild.getHeight(), cmdBuild.getParent());
            frame.setAlignment(0.5f, 0.5f);
            //noinspection ConstantConditions
            cmdBuild.getParent().removeChild(cmdBuild);

            Translator translator = city.getTranslator();
            // Not installed and not pending can only reach here when unaffordable, so the text is
            // red. Installed, or pending but unaffordable, gives green.
            if (!building.hasUpgrade(draft) && !building.hasPendingUpgrade(draft))
            {
                frame.setText(translator.translate(200));
                frame.setColor(Colors.DARK_RED);
            }
            else
            {
                frame.setText(translator.translate(1390));
                frame.setColor(Colors.DARK_GREEN);
            }
        }
    }

    @Override
    public String getSelectText()
    {
        return city.getTranslator().translate(986);
    }

    @Override
    public int getSelectIcon()
    {
        return Resources.ICON_UPGRADE;
    }

    // Draft preview
    @Override
    public int getPreviewWidth()
    {
        // The upgrade's own preview frames take priority; otherwise the size is the parent
        // building's preview size.
        if (draft.previewFrames != null)
            return super.getPreviewWidth();
        return selectableBuildingDraft.getPreviewWidth();
    }

    @Override
    public int getPreviewHeight()
    {
        if (draft.previewFrames != null)
            return super.getPreviewHeight();
        return selectableBuildingDraft.getPreviewHeight();
    }

    @Override
    public void drawPreview(Engine engine, int x, int y)
    {
        if (draft.previewFrames != null)
        {
            super.drawPreview(engine, x, y);
            return;
        }

        Image img = Resources.IMAGE_WORLD;

        // Fallback preview: the parent building is drawn faded at transparency 50 as a base.
        engine.setTransparency(50);
        selectableBuildingDraft.drawPreview(engine, x, y);

        // The parent's first frame gives the handle point that anchors every upgrade frame.
        int baseFrame = parent.frames[0];

        // Draw layer 0 of all upgrades before layer 1
        for (int layer = 0; layer < 2; layer++)
            for (UpgradeDraft u : parent.upgrades)
            {
                // Only the current upgrade and upgrades the building already has
                if (u == draft || (building != null && building.hasUpgrade(u)))
                {
                    // This upgrade is drawn opaque; upgrades the building already has stay faded
                    // like the parent.
                    engine.setTransparency(u == draft ? 255 : 50);
                    // An upgrade with a single frame adds only to layer 0.
                    if (u.frames.length > layer)
                    {
                        int frame = u.frames[layer];
                        // The offset is the parent frame's handle minus the helper's minimum
                        // bounds, so a handle X of 32 and minX of 8 draws at x + 24.
                        int sx = Math.round(img.getHandleX(baseFrame) - selectableBuildingDraft.minX);
                        int sy = Math.round(img.getHandleY(baseFrame) - selectableBuildingDraft.minY);
                        engine.drawImage(img, x + sx, y + sy, frame);
                    }
                }
            }

        // Resets transparency and colour so later drawing is not left faded.
        engine.setTransparency(255);
        engine.setColor(Colors.WHITE);
    }

    @Override
    public String getTitle()
    {
        // Title and text come from DraftLocalizer for the upgrade draft, not from fixed
        // translation ids.
        return new DraftLocalizer(city).getTitle(draft);
    }

    @Override
    public String getText()
    {
        return new DraftLocalizer(city).getText(draft);
    }
}
