/*
 * Reads a task draft's commands and actions from JSON into two lists, each left empty when its key
 * is absent. Each command needs an id and may name a task, and each action needs a requirement
 * object and may name a task. The draft is returned but is not added to any registry here.
 */
package info.zenromex.theotown.draftloader;

import info.zenromex.theotown.draft.Draft;
import info.zenromex.theotown.draft.TaskDraft;

import io.fenvatix.stapel2d.util.json.JSONArray;
import io.fenvatix.stapel2d.util.json.JSONException;
import io.fenvatix.stapel2d.util.json.JSONObject;

import java.util.ArrayList;

public class TaskDraftLoader extends DraftLoader {
	
	@Override
	public String[] getLoadingTags() {
		return new String[]{"task"};
	}

	@Override
	public Draft load() throws JSONException {
		TaskDraft draft = new TaskDraft();
		loadDefaults(draft);
		
		// Both lists are created before their keys are checked, so they are never null after
		// loading.
		draft.commands = new ArrayList<TaskDraft.Command>();
		if (src.has("commands")) {
			JSONArray commandArr = src.getJSONArray("commands");
			for (int i = 0; i < commandArr.length(); i++) {
				JSONObject commandObj = commandArr.getJSONObject(i);
				TaskDraft.Command cmd = new TaskDraft.Command();
				cmd.id = commandObj.getString("id");
				// optString with a null fallback leaves the task null when the command names none.
				cmd.task = commandObj.optString("task", null);
				draft.commands.add(cmd);
			}
		}
		
		draft.actions = new ArrayList<TaskDraft.Action>();
		if (src.has("actions")) {
			JSONArray actionArr = src.getJSONArray("actions");
			for (int i = 0; i < actionArr.length(); i++) {
				JSONObject actionObj = actionArr.getJSONObject(i);
				TaskDraft.Action action = new TaskDraft.Action();
				// A missing "requirement" object throws; the draft's privileged flag and the
				// action's current requirement are passed on to getRequirement.
				action.requirement = getRequirement(actionObj.getJSONObject("requirement"), draft.privileged, action.requirement);
				action.task = actionObj.optString("task", null);
				draft.actions.add(action);
			}
		}
		
		return draft;
	}

}
