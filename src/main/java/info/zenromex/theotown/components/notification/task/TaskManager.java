/*
 * Runs a fixed, ordered list of goal tasks for a city, each registered under a unique tag that
 * keys its saved state and forms its id. When no task is current and ENABLED allows it, update
 * scans forward from the last examined index for a valid task, freezes its start and target
 * values, starts it and raises a one-shot flag that hasNewTask consumes. While a task runs, update
 * stops it as failed once it turns invalid, or as succeeded once its live value reaches the frozen
 * target. save and load persist per-task state by tag along with the current task, scan index,
 * values and disabled flag.
 */
package info.zenromex.theotown.components.notification.task;

import info.zenromex.theotown.draft.BuildingType;
import info.zenromex.theotown.draft.ZoneDraft;
import info.zenromex.theotown.map.City;
import info.zenromex.theotown.map.ZoneManager;
import info.zenromex.theotown.resources.Resources;
import info.zenromex.theotown.util.Saveable;

import io.fenvatix.stapel2d.gamestack.Translator;
import io.fenvatix.stapel2d.util.json.JsonReader;
import io.fenvatix.stapel2d.util.json.JsonWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TaskManager implements Saveable {

	/**
	 * update calls findTaskToExecute only when this is true, so with false it only watches a task
	 * that load has already made current.
	 */
	private static final boolean ENABLED = false;

	private City city;

	/**
	 * List order is the order in which tasks are offered; the two maps below form a two-way link
	 * between each task and its tag.
	 */
	private List<Task> tasks = new ArrayList<Task>();
	private Map<Task, String> taskToTag = new HashMap<Task, String>();
	private Map<String, Task> tagToTask = new HashMap<String, Task>();
	/**
	 * Index of the last task examined; -1 makes the next scan begin at the first task.
	 */
	private int currentTaskIndex = -1;
	private Task currentTask;
	/**
	 * Both are captured when a task starts, so progress is measured against a target that does not
	 * move with the city.
	 */
	private long startValue;
	private long targetValue;

	private boolean hasNewTask;
	private boolean disabled;

	public TaskManager(City city) {
		this.city = city;
		buildTasks();
	}

	/**
	 * Tags must stay unique and stable, because saved games look up task state by them and unknown
	 * tags are skipped on load.
	 */
	private void buildTasks() {
		Translator translator = city.getTranslator();
		addTask(new ZoneTask(Resources.ICON_RESIDENTIAL, translator.translate(1201), Arrays.<ZoneDraft>asList(ZoneManager.RESIDENTIAL0, ZoneManager.RESIDENTIAL1), 30, city), "res zone00");
		addTask(new ZoneTask(Resources.ICON_COMMERCIAL, translator.translate(221), Arrays.<ZoneDraft>asList(ZoneManager.COMMERCIAL0, ZoneManager.COMMERCIAL1), 15, city), "com zone00");
		addTask(new ZoneTask(Resources.ICON_INDUSTRIAL, translator.translate(1027), Arrays.<ZoneDraft>asList(ZoneManager.INDUSTRIAL0, ZoneManager.INDUSTRIAL1, ZoneManager.FARM, ZoneManager.HARBOR), 15, city), "ind zone00");
		addTask(new RoadTask(Resources.ICON_ROAD, translator.translate(979), null, 10, city), "road00");
		addTask(new BuildingTypeTask(Resources.ICON_PARK, translator.translate(518), Collections.singletonList(BuildingType.PARK), 2, city), "park00");
		addTask(new PeopleTask(Resources.ICON_INHABITANTS, translator.translate(1657), null, 100, city), "people00");
		addTask(new BudgetTask(Resources.ICON_MONEY, translator.translate(1474), 1, 5000L, city).growOnly(), "earn money00");
		addTask(new BudgetTask(Resources.ICON_MONEY, translator.translate(187), -1, 1000L, city).growOnly(), "spend money00");
	}

	/**
	 * The check comes before any insertion, so a duplicate leaves all three collections unchanged
	 * and in step.
	 */
	private void addTask(Task task, String tag) {
		if (tagToTask.containsKey(tag))
			throw new IllegalArgumentException("Duplicate tag " + tag);
		tasks.add(task);
		taskToTag.put(task, tag);
		tagToTask.put(tag, task);
	}

	/**
	 * Reads name/value pairs inside an object the caller has already opened; names it does not
	 * know are skipped, as are tasks under unregistered tags.
	 */
	@Override
	public void load(JsonReader src) throws IOException {
		while (src.hasNext()) {
			switch (src.nextName()) {
				case "tasks" : {
					src.beginObject();
					while (src.hasNext()) {
						final String tag = src.nextName();
						Task task = tagToTask.get(tag);
						if (task != null) {
							src.beginObject();
							task.load(src);
							src.endObject();
						} else
							src.skipValue();
					}
					src.endObject();
					break;
				}
				case "current task" : {
					// An unregistered tag yields null, which means no current task.
					currentTask = tagToTask.get(src.nextString());
					break;
				}
				case "current task index" : {
					currentTaskIndex = src.nextInt();
					break;
				}
				case "values" : {
					src.beginArray();
					// The first element is the start value and the second the target; any further
					// elements are skipped.
					startValue = src.nextLong();
					targetValue = src.nextLong();
					while (src.hasNext())
						src.skipValue();
					src.endArray();
					break;
				}
				case "disabled" : {
					disabled = src.nextBoolean();
					break;
				}
				default :
					src.skipValue();
					break;
			}
		}
	}

	@Override
	public void save(JsonWriter dest) throws IOException {
		dest.name("tasks").beginObject();
		for (int i = 0; i < tasks.size(); i++) {
			Task task = tasks.get(i);
			dest.name(taskToTag.get(task)).beginObject();
			task.save(dest);
			dest.endObject();
		}
		dest.endObject();
		if (currentTask != null)
			dest.name("current task").value(taskToTag.get(currentTask));
		dest.name("current task index").value(currentTaskIndex);
		dest.name("values").beginArray();
		dest.value(startValue);
		dest.value(targetValue);
		dest.endArray();
		dest.name("disabled").value(disabled);
	}

	public boolean isActive() {
		return currentTask != null;
	}

	public Task getCurrentTask() {
		return currentTask;
	}

	public long getStartValue() {
		return startValue;
	}

	public long getTargetValue() {
		return targetValue;
	}

	/**
	 * Dereferences currentTask, so it throws when isActive is false.
	 */
	public long getCurrentValue() {
		return currentTask.getValue();
	}

	/**
	 * Every index examined is stored, even for invalid tasks, so those are not revisited until the
	 * index is reset. For example, with index 2, tasks 3 and 4 invalid and task 5 valid, the index
	 * ends at 5 and task 5 starts. If nothing is valid, the index returns to -1 and the next call
	 * starts over.
	 */
	private void findTaskToExecute() {
		for (int i = currentTaskIndex + 1; i < tasks.size(); i++) {
			Task task = tasks.get(i);
			currentTaskIndex = i;
			if (task.isValid()) {
				currentTask = task;
				startValue = task.getValue();
				targetValue = task.getTargetValue();
				task.start();
				hasNewTask = true;
				return;
			}
		}

		currentTaskIndex = -1;
	}

	private void stopCurrentTask(boolean success) {
		if (currentTask != null) {
			currentTask.stop(success);
			currentTask = null;
		}
	}

	/**
	 * Returns true only once for each started task.
	 */
	public boolean hasNewTask() {
		boolean old = hasNewTask;
		hasNewTask = false;
		return old;
	}

	/**
	 * Unlike dismissCurrentTask, this also rewinds the index, so the next search starts again from
	 * the first task.
	 */
	public void reset() {
		stopCurrentTask(false);
		currentTaskIndex = -1;
	}

	public boolean isDisabled() {
		return disabled;
	}

	public void setDisabled(boolean disabled) {
		this.disabled = disabled;
	}

	public void dismissCurrentTask() {
		stopCurrentTask(false);
	}

	/**
	 * The tag is joined to the level, or to -1 for other task types; "park00" at level 2 gives
	 * "park002". With no current task, the null tag becomes the text "null".
	 */
	public String getCurrentTaskId() {
		int level = -1;
		if (currentTask instanceof DefaultTask)
			level = ((DefaultTask) currentTask).getLevel();
		return taskToTag.get(currentTask) + level;
	}

	public void update() {
		Resources.CONFIG.optJSONObject("task");
		boolean enabled = ENABLED;
		if (currentTask == null) {
			if (enabled)
				findTaskToExecute();
		} else {
			// Validity is checked before progress, so a task that turns invalid just as it reaches
			// its target counts as failed.
			if (!currentTask.isValid())
				stopCurrentTask(false);
			else if (currentTask.getValue() >= targetValue)
				stopCurrentTask(true);
		}
	}
}
