/*
 * Provides console commands declared by drafts in a "console" meta tag. The constructor loads each
 * named entry under "commands" into a transition list keyed by that name. Handling runs the list
 * for the given command against the city and forwards the runner's last feedback.
 */
package info.zenromex.theotown.stages.commandhandler;

import info.zenromex.theotown.components.transition.TransitionRunner;
import info.zenromex.theotown.crossplatform.TheoTown;
import info.zenromex.theotown.draft.Draft;
import info.zenromex.theotown.draft.Transition;
import info.zenromex.theotown.draftloader.TransitionLoader;
import info.zenromex.theotown.map.City;
import info.zenromex.theotown.resources.Drafts;

import io.fenvatix.stapel2d.util.Setter;
import io.fenvatix.stapel2d.util.json.JSONArray;
import io.fenvatix.stapel2d.util.json.JSONException;
import io.fenvatix.stapel2d.util.json.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PluginMetaCommandsHandler implements CommandHandler {

	private City city;
	/**
	 * A later draft declaring the same command name overwrites the list stored by an earlier one.
	 */
	private Map<String, List<Transition>> commands = new HashMap<String, List<Transition>>();
	/**
	 * Created on the first handled command and reused for later ones.
	 */
	private TransitionRunner runner;
	
	public PluginMetaCommandsHandler(City city) {
		this.city = city;
		
		TransitionLoader transitionLoader = new TransitionLoader();
		for (Draft draft : Drafts.getDraftsWithTag("console", Draft.class)) {
			JSONObject tag = draft.getMetaTag("console");
			if (tag != null) {
				JSONObject commands = tag.optJSONObject("commands");
				if (commands != null) {
					JSONArray cmds = commands.names();
					for (int i = 0; i < cmds.length(); i++) {
						String cmd = cmds.optString(i);
						if (cmd != null && !cmd.isEmpty()) {
							// A malformed command is logged and skipped, so the remaining commands
							// and drafts still load.
							try {
								List<Transition> fun = transitionLoader.loadTransitions(commands, cmd);
								if (fun != null)
									this.commands.put(cmd, fun);
							} catch (JSONException e) {
								e.printStackTrace();
								TheoTown.analytics.logException(e);
							}
						}
					}
				}
			}
		}
	}
	
	@Override
	public boolean canHandle(String cmd) {
		// Without a city no command is claimed, which matches handle doing nothing in that case.
		return city != null && commands.containsKey(cmd);
	}

	@Override
	public void handle(JSONObject src, String cmd, Setter<String> feedback) {
		if (city == null)
			return;
		if (runner == null)
			runner = new TransitionRunner(city);
		// The stored list for this command is handed to the runner before run, and afterwards only
		// a non-null last feedback is passed on.
		runner.acceptRandom(commands.get(cmd));
		runner.run();
		String fb = runner.getLastFeedback();
		if (fb != null)
			feedback.set(fb);
	}

}
