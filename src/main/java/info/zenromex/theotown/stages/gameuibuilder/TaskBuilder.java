/*
 * Prepares task dialogs. buildTaskDialog turns a TaskDraft into a Dialog whose title and text come
 * from a DraftLocalizer bound to the current city, with one OK-icon button per command labelled by
 * the command id.
 */
package info.zenromex.theotown.stages.gameuibuilder;

import info.zenromex.theotown.draft.TaskDraft;
import info.zenromex.theotown.resources.Drafts;
import info.zenromex.theotown.resources.Resources;
import info.zenromex.theotown.stages.GameStage;
import info.zenromex.theotown.ui.Dialog;
import info.zenromex.theotown.util.DraftLocalizer;

import io.fenvatix.stapel2d.gui.Gadget;
import io.fenvatix.stapel2d.util.Builder;

public class TaskBuilder extends Builder<GameStage.GameStageContext> {

    public TaskBuilder(GameStage.GameStageContext context) {
        super(context);
    }

    @Override
    public void build() {
        Gadget gadget = new Gadget(0, 0, 0, 0, getBuilderContext().getGUI()) {
            @Override
            public void draw(int x, int y) {

            }

            @Override
            protected void onUpdate() {

            }
        };

        TaskDraft taskDraft = (TaskDraft) Drafts.ALL.get("$task_tutorial_entry00");

    }

    private Dialog buildTaskDialog(TaskDraft task) {
        DraftLocalizer localizer = new DraftLocalizer(getBuilderContext().getCity());

        Dialog dialog = new Dialog(Resources.ICON_PLAY, localizer.getTitle(task), localizer.getText(task), getBuilderContext().getGUI());
        dialog.addHiddenCancelButton();

        // Buttons follow the order of task.commands; an empty command list yields a dialog with
        // only the hidden cancel button.
        for (int i = 0; i < task.commands.size(); ++i) {
            final TaskDraft.Command cmd = task.commands.get(i);
            dialog.addButton(Resources.ICON_OK, cmd.id, new Runnable() {
                @Override
                public void run() {

                }
            }, false);
        }

        dialog.setVisible(true);
        // The dialog is already visible when it is returned.
        return dialog;
    }
}
