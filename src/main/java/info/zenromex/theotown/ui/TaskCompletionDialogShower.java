/*
 * Opens a dialog with a translated title and text only while the task is not completed; its golden
 * confirm button calls complete() on the task when pressed.
 */
package info.zenromex.theotown.ui;

import info.zenromex.theotown.resources.Resources;
import info.zenromex.theotown.resources.TaskManager;

import io.fenvatix.stapel2d.gamestack.Translator;
import io.fenvatix.stapel2d.gui.Master;

public class TaskCompletionDialogShower
{

	public static void showDialog(int titleId, int textId, final Translator translator, Master gui, final TaskManager.Task task)
	{
		if (!task.isCompleted())
		{
			Dialog dialog = new Dialog(Resources.PEOPLE_MANAGER, translator.translate(titleId), translator.translate(textId), gui);
			dialog.addButton(Resources.ICON_OK, translator.translate(127), new Runnable()
			{
				@Override
				public void run()
				{
					task.complete();
				}
			}, false).setGolden(true);

			dialog.setVisible(true);
		}
	}
}
