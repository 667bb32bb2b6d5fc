/*
 * Shows progress on the city's current task as a small round gauge, and opens dialogs to accept,
 * dismiss or disable tasks. draw reads the start, target and current values from the TaskManager,
 * which comes from the city's notificator component. It renders an arc and a "done/needed" label
 * from those values. onUpdate opens the task dialog whenever the manager reports a new task and
 * the cityTasks setting is on. dismissCounter is shared by the task dialog and dismiss: three
 * dismissals with no accept in between lead to a dialog offering to turn tasks off.
 */
package info.zenromex.theotown.ui;

import info.zenromex.theotown.components.notification.DefaultNotificator;
import info.zenromex.theotown.components.notification.task.Task;
import info.zenromex.theotown.components.notification.task.TaskManager;
import info.zenromex.theotown.crossplatform.TheoTown;
import info.zenromex.theotown.map.City;
import info.zenromex.theotown.resources.Resources;
import info.zenromex.theotown.resources.Settings;
import info.zenromex.theotown.tutorial.Tutorial;
import info.zenromex.theotown.util.Drawing;
import info.zenromex.theotown.util.Localizer;
import info.zenromex.theotown.util.StringFormatter;

import io.fenvatix.stapel2d.drawing.Colors;
import io.fenvatix.stapel2d.drawing.Engine;
import io.fenvatix.stapel2d.drawing.Image;
import io.fenvatix.stapel2d.gamestack.Translator;
import io.fenvatix.stapel2d.gui.Button;
import io.fenvatix.stapel2d.gui.Gadget;
import io.fenvatix.stapel2d.gui.Master;

public class TaskIndicator extends Button {

    private City city;
    private Translator translator;
    private TaskManager taskManager;
    private int dismissCounter;
    private Dialog dialog;

    public TaskIndicator(int x, int y, Gadget parent, City city) {
        // Width is 0 in game modes with infinite money, the same case in which isVisible hides the
        // gadget.
        super(x, y, city.getGameMode().hasInfinityMoney() ? 0 : 60, 40, parent);
        this.city = city;
        translator = city.getTranslator();
        // The cast assumes the component at this index is a DefaultNotificator; any other type
        // throws ClassCastException here.
        DefaultNotificator notificator = (DefaultNotificator) city.getComponent(4);
        taskManager = notificator.getTaskManager();
    }

    @Override
    public void draw(int x, int y) {
        int px = x + this.x;
        int py = y + this.y;

        Engine engine = skin.engine;

        float pi = (float) Math.PI;

        // Nothing is drawn while no task is running, so the values below are only read for an
        // active task.
        if (!taskManager.isActive())
            return;

        Task task = taskManager.getCurrentTask();
        long startValue = taskManager.getStartValue();
        long targetValue = taskManager.getTargetValue();
        long currentValue = taskManager.getCurrentValue();

        engine.setTransparency(50);
        engine.setColor(Colors.BLACK);
        // A faint dark disc of radius 14 sits behind the icon; it is drawn before the ring so the
        // ring lies on top.
        Drawing.drawCircle(px + width / 2, py + height / 2, 0, 14, 0, 2 * pi, engine);

        engine.setTransparency(150);

        // Fraction of the way from start to target, clamped to 0..1 so overshoot or regression
        // still draws a valid arc; e.g. start 100, target 300 and current 200 give 100/200 = 0.5.
        float p = (float) (currentValue - startValue) / (targetValue - startValue);
        p = Math.min(Math.max(p, 0), 1);
        // The gauge spans 1.3 pi radians, from 0.85 pi to 2.15 pi; with p = 0.5 the cyan arc ends
        // at 0.85 pi + 0.65 pi = 1.5 pi.
        float minAngle = pi * 0.85f;
        float maxAngle = pi * 2.15f;
        float outerRadius = height / 2;
        float innerRadius = outerRadius - 4;
        // Still black, now more opaque: a ring 4 px thick that reaches 0.05 rad past each end of
        // the track and forms its dark border.
        Drawing.drawCircle(px + width / 2, py + height / 2, innerRadius, outerRadius,
                minAngle - 0.05f, maxAngle + 0.05f, engine);

        engine.setTransparency(50);
        engine.setColor(Colors.WHITE);
        // The track is inset 1 px on both radii so the border shows around it.
        Drawing.drawCircle(px + width / 2, py + height / 2, innerRadius + 1, outerRadius - 1,
                minAngle, maxAngle, engine);

        engine.setTransparency(200);
        engine.setColor(Colors.CYAN);
        Drawing.drawCircle(px + width / 2, py + height / 2, innerRadius + 1, outerRadius - 1,
                minAngle, minAngle + p * (maxAngle - minAngle), engine);

        engine.setColor(Colors.WHITE);
        engine.setTransparency(255);

        Image font = skin.fontSmall;
        String text = Localizer.localizeBigNumber(currentValue - startValue) + "/"
                + Localizer.localizeBigNumber(targetValue - startValue);
        // Both numbers are offsets from the start value, so a task from 100 to 300 that is now at
        // 200 reads as 100 and 200.
        drawText(font, text, px, py, width, height, 0.5f, 1, engine);

        engine.setColor(Colors.WHITE);
        engine.drawImage(Resources.IMAGE_WORLD, px, py - 1, width, height, 0.5f, 0.5f, task.getIcon());

        // Points a tutorial arrow at this gadget while the FLAG_RANK step is marked.
        if (Tutorial.isMarked(Tutorial.FLAG_RANK))
            Drawing.drawArrow(x, y, this, 2);
    }

    @Override
    protected void onClick() {
        // Clicks with no current task are ignored, and so is the superclass click handling.
        Task task = taskManager.getCurrentTask();
        if (task != null) {
            super.onClick();
            showTaskDialog(taskManager.getCurrentTask());
        }
    }

    private void showTaskDialog(Task task) {
        // Hides a task dialog that is still open, so repeated clicks or new tasks leave only one
        // on screen; the field then refers to the new dialog.
        if (dialog != null) dialog.setVisible(false);
        dialog = new Dialog(task.getIcon(), translator.translate(1143),
                StringFormatter.format(task.getText(), Localizer.localizeBigNumber(taskManager.getTargetValue() - taskManager.getStartValue())),
                200, 106, (Master) getAbsoluteParent());
        dialog.setDrawBackground(true);
        dialog.addHiddenCancelButton();
        dialog.addButton(Resources.ICON_CANCEL, translator.translate(1984), new Runnable() {
            @Override
            public void run() {
                // Cancel counts as a dismissal; see dismiss for the threshold.
                dismiss();
            }
        }, false);
        dialog.addButton(Resources.ICON_OK, translator.translate(210), new Runnable() {
            @Override
            public void run() {
                TheoTown.analytics.logEvent("tasks", "accept", taskManager.getCurrentTaskId());
                // Accepting resets the streak, so only consecutive dismissals lead to the disable
                // prompt.
                dismissCounter = 0;
            }
        }, false);
        dialog.setVisible(true);
    }

    private void dismiss() {
        // At counts 0 and 1 the task is dismissed at once. The third dismissal makes the count 3,
        // resets it to 0 and shows the disable prompt instead, leaving the task in place until
        // that prompt is answered.
        dismissCounter++;
        TheoTown.analytics.logEvent("tasks", "dismiss", taskManager.getCurrentTaskId());
        if (dismissCounter >= 3) {
            dismissCounter = 0;
            showDisableTasksDialog();
        } else {
            taskManager.dismissCurrentTask();
        }
    }

    private void showDisableTasksDialog() {
        // A local dialog, not the field, so showTaskDialog does not hide it.
        Dialog dialog = new Dialog(Resources.ICON_MINUS, translator.translate(217),
                translator.translate(1768), (Master) getAbsoluteParent());
        dialog.addButton(Resources.ICON_CANCEL, translator.translate(1729), new Runnable() {
            @Override
            public void run() {
                // Keeping tasks on still dismisses the task that led to the prompt.
                taskManager.dismissCurrentTask();
            }
        }, true);
        dialog.addButton(Resources.ICON_MINUS, translator.translate(1621), new Runnable() {
            @Override
            public void run() {
                TheoTown.analytics.logEvent("tasks", "disable", taskManager.getCurrentTaskId());
                taskManager.dismissCurrentTask();
                // The current task is dismissed before tasks are disabled, so it does not stay
                // pending.
                taskManager.setDisabled(true);
            }
        }, false);
        dialog.setVisible(true);
    }

    @Override
    protected void onUpdate() {
        super.onUpdate();

        // Checked on every update: the dialog opens whenever the manager reports a new task while
        // tasks are active and the cityTasks setting is on.
        if (taskManager.isActive() && taskManager.hasNewTask() && Settings.cityTasks)
            showTaskDialog(taskManager.getCurrentTask());
    }

    @Override
    public boolean isVisible() {
        // Hidden until the tutorial reveals the task flag, and also when no task is active, in
        // infinite-money modes, or when the cityTasks setting is off.
        return Tutorial.isVisible(Tutorial.FLAG_TASK) && taskManager.isActive()
                && !city.getGameMode().hasInfinityMoney() && Settings.cityTasks;
    }

    /**
     * Draws outlined text inside the w by h box at anchor ax, ay.
     */
    private static void drawText(Image font, String text, int x, int y, int w, int h, float ax, float ay, Engine engine) {
        float textWidth = font.getWidth(text);
        // Shrinks the text evenly when it is too wide: an 80 px string in a 60 px box is drawn at
        // scale 0.75.
        if (textWidth > w) {
            float factor = w / textWidth;
            engine.setScale(factor, factor);
        }

        engine.setColor(Colors.BLACK);
        engine.setTransparency(150);
        // Four black copies, each offset by one pixel in a different direction, form an outline
        // behind the white text.
        engine.drawText(font, text, x + 1, y, w, h, ax, ay);
        engine.drawText(font, text, x, y + 1, w, h, ax, ay);
        engine.drawText(font, text, x - 1, y, w, h, ax, ay);
        engine.drawText(font, text, x, y - 1, w, h, ax, ay);

        engine.setColor(Colors.WHITE);
        engine.setTransparency(255);
        engine.drawText(font, text, x, y, w, h, ax, ay);
        // The scale is always reset, so later drawing is not affected by the shrink.
        engine.setScale(1, 1);
    }
}
