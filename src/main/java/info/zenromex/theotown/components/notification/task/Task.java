/*
 * Contract for a task that is started, tracked against a target and then stopped, and saved and
 * loaded through Saveable. Implementations report a current value, a target value, an icon and a
 * text.
 */
package info.zenromex.theotown.components.notification.task;

import info.zenromex.theotown.util.Saveable;

public interface Task extends Saveable {

    // condition for accepting this task
    public boolean isValid();

    public void start();

    public void stop(boolean success);

    public long getValue();

    public long getTargetValue();

    public int getIcon();

    public String getText();
}
