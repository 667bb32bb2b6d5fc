/*
 * Selectable for building drafts that SelectableResolver classes as RCI. The title comes from a
 * SelectableZone for the draft's zone. getText rebuilds a multi-line text from translated format
 * strings and adds raw draft values when debug mode is on.
 */
package info.zenromex.theotown.ui.selectable;

import info.zenromex.theotown.draft.BuildingDraft;
import info.zenromex.theotown.map.City;
import info.zenromex.theotown.resources.Settings;

import io.fenvatix.stapel2d.gamestack.Translator;

public class SelectableRawBuildingDraft extends SelectableBuildingDraft {

    /**
     * Holds the lines built by getText; clearText must run before the addText helpers append to
     * it.
     */
    protected String text;

    public SelectableRawBuildingDraft(City city, BuildingDraft draft) {
        super(city, draft);
    }

    @Override
    public String getTitle() {
        return new SelectableZone(city, draft.zone).getTitle();
    }

    @Override
    public String getText() {
        Translator translator = city.getTranslator();

        // Reset first so repeated calls do not append to the previous text.
        clearText();
        addText(String.format(translator.translate(1149), draft.level));

        // Habitant and worker lines appear only for positive counts.
        if (draft.habitants > 0)
            addText(String.format(translator.translate(229), draft.habitants));

        if (draft.workers > 0)
            addText(String.format(translator.translate(1606), draft.workers));

        addText(String.format(translator.translate(241), draft.width, draft.height));

        if (Settings.debugMode) {
            int size = draft.width * draft.height;
            // Build height is raised to at least 1, so a draft with build height 0 uses its
            // footprint alone.
            int hSize = size * Math.max(draft.buildHeight, 1);
            addText("type", draft.type);
            addText("build height", draft.buildHeight);
            addText("build time", draft.buildTime);
            addText("water/power", draft.water + "/" + draft.power);
            addText("habitants/workers", draft.habitants + "/" + draft.workers);
            addText("level/density", draft.level + "/" + draft.densityLevel);
            addText("frames", draft.frames.length);
            // Integer division: a 2 by 2 draft with build height 3, 20 habitants and 4 workers has
            // size 4 and hSize 12, giving 24/4 = 6 and 24/12 = 2, shown as 6/2.
            addText("ppa/ppaph", "" + (draft.habitants + draft.workers) / size + "/" + (draft.habitants + draft.workers) / hSize);
            if (Settings.debugMode)
                addText("id", draft.id);
        }

        return text;
    }

    protected void addText(String cap, int value) {
        addText(cap, "" + value);
    }

    protected void addText(String cap, String value) {
        text += cap + ": " + value + "\n";
    }

    protected void addText(String text) {
        this.text += text + "\n";
    }

    protected void clearText() {
        text = "";
    }
}
