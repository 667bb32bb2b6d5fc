/*
 * Holds commands, each an id, icon and task string, and actions, each pairing a DraftRequirement
 * with a task string.
 */
package info.zenromex.theotown.draft;

import info.zenromex.theotown.draft.requirement.DraftRequirement;

import java.util.List;

public class TaskDraft extends Draft {
	
	public static class Command {
		public String id;
		public int icon;
		public String task;
	}
	
	public static class Action {
		public DraftRequirement requirement;
		public String task;
	}
	
	public List<Command> commands;
	public List<Action> actions;
	
}
