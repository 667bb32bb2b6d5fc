/*
 * Keeps one-off player tasks, each identified by an id, and stores their completed flag and
 * completion time in a preferences store. Every Task adds itself to the list while the manager is
 * constructed, and init then loads stored values into each. complete, reset and an expiring
 * isCompleted write all tasks back through save.
 */
package info.zenromex.theotown.resources;

import info.zenromex.theotown.util.SSP;

import java.util.ArrayList;
import java.util.List;

public final class TaskManager {
    private SSP ssp;
    private static final String PREF_NAME = "info.zenromex.theotown.theotown.tasks";
    /**
     * Declared before the task fields so the list exists when their constructors add themselves to
     * it.
     */
    private List<Task> tasks = new ArrayList<Task>();

    public final Task TASK_OPEN_WORLD = new Task("open world");
    public final Task TASK_REACH_RANK = new Task("reach rank");
    public final Task TASK_RATE = new Task("rate");
    public final Task TASK_OLD_PLAYER_REWARD = new Task("old player reward").alwaysCompleted();
    public final Task TASK_CHOSE_SHADER = new Task("chose shader").alwaysCompleted();
    public final Task TASK_SPECIAL_OFFER = new Task("special_offer00");
    public final Task TASK_TOOL_SLIDE = new Task("tool slide action");
    public final Task TASK_GALLERY_UPLOAD_AGREEMENT = new Task("gallery upload agreement");
    /**
     * The id of this task comes from the privacy config, so a different name there reads and
     * writes a different stored key.
     */
    public final Task TASK_PRIVACY_POLICY_REVIEW = new Task(Resources.getSpecificConfig("privacy").optString("task name"));
    public final Task TASK_OPEN_STORE = new Task("open store").vanishAfter(3 * 24 * 60 * 60);

    private TaskManager() {
    }

    public synchronized void init() {
        // save depends on the store created here, so init must run before any task is completed,
        // reset or expires.
        ssp = new SSP(PREF_NAME);

        SSP.Reader pref = ssp.load();
        for (Task task : tasks) {
            // Ids with no stored value start uncompleted with timestamp 0.
            task.completed = pref.getBoolean(task.id, false);
            task.completionTimestamp = pref.getLong(task.id + ".timestamp", 0);
        }
    }

    private synchronized void save() {
        SSP.Writer editor = ssp.edit();

        for (Task task : tasks) {
            editor.putBoolean(task.id, task.completed);
            editor.putLong(task.id + ".timestamp", task.completionTimestamp);
        }

        editor.apply();
    }

    /**
     * Clears the completed flags only; stored timestamps stay, and alwaysCompleted tasks still
     * report completed.
     */
    public synchronized void reset() {
        for (Task task : tasks) {
            task.completed = false;
        }

        save();
    }

    public class Task {
        private String id;
        private boolean completed;
        private boolean alwaysCompleted;

        private long completionTimestamp;
        /**
         * -1 means the task never expires; any other value is how many seconds a completion stays
         * valid.
         */
        private long vanishSeconds = -1;

        private Task(String id) {
            this.id = id;
            tasks.add(this);
        }

        public Task alwaysCompleted() {
            alwaysCompleted = true;
            return this;
        }

        public Task vanishAfter(long seconds) {
            vanishSeconds = seconds;
            return this;
        }

        public boolean isCompleted() {
            // Elapsed time comes from internet time in ms and is divided down to seconds.
            // TASK_OPEN_STORE allows 259200 s, so 260000000 ms after completion gives 260000 s;
            // the task turns uncompleted and the change is saved.
            if (vanishSeconds != -1 && completed && !alwaysCompleted) {
                long timePassed = (InternetTime.getInstance().getTime() - completionTimestamp) / 1000;
                completed = timePassed < vanishSeconds;
                if (!completed) {
                    save();
                }
                return completed;
            }
            else {
                return completed || alwaysCompleted;
            }
        }

        public void complete() {
            // An expiring task can be completed again to restart its time window, while a
            // non-expiring one is written only the first time.
            if (!completed || vanishSeconds != -1) {
                completed = true;
                completionTimestamp = InternetTime.getInstance().getTime();
                save();
            }
        }
    }


    private static TaskManager instance;

    public static TaskManager getInstance() {
        if (instance == null)
            instance = new TaskManager();
        return instance;
    }
}
