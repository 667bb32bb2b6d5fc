/*
 * Reads and changes named counters on the server script "events.php", and gives each result to a
 * receiver as a pair of amount and change time. Each method builds a command with the event id,
 * wraps it in a task and returns the task without sending it.
 */
package info.zenromex.theotown.backend;

import io.fenvatix.stapel2d.util.Setter;
import io.fenvatix.stapel2d.util.Tuple;
import io.fenvatix.stapel2d.util.json.JSONObject;

public class EventsService extends Service {
	
	public EventsService() {
		super("events.php");
	}
	
	/**
	 * On failure the receiver still gets a value with change time 0. The amount is fallback_new
	 * when the status is "could not find", and fallback_else for any other failure.
	 */
	public Backend.Task getEvent(String event_id, final int fallback_new, final int fallback_else, final Setter<Tuple<Integer, Long>> receiver) {
		RequestBuilder r = buildRequest("get event");
		r.put("id", event_id);
		
		return buildTask(r.build(), new Handler() {
			@Override
			public void onSuccess(JSONObject answer) {
				receiver.set(new Tuple<Integer, Long>(
						answer.optInt("amount"),
						answer.optLong("change_time")));
			}
			
			@Override
			public void onFailure(JSONObject answer) {
				if(answer.optString("status").equals("could not find"))
					receiver.set(new Tuple<Integer, Long>(fallback_new, 0l));
				else
					receiver.set(new Tuple<Integer, Long>(fallback_else, 0l));
			}
		});
	}
	
	/**
	 * Sends the given amount under the "add event" command. On failure the receiver is never
	 * called.
	 */
	public Backend.Task addEvent(String event_id, int amount, final Setter<Tuple<Integer, Long>> receiver) {
		RequestBuilder r = buildRequest("add event");
		r.put("id", event_id);
		r.put("amount", amount);
		
		return buildTask(r.build(), new Handler() {
			@Override
			public void onSuccess(JSONObject answer) {
				receiver.set(new Tuple<Integer, Long>(
						answer.optInt("amount"),
						answer.optLong("change_time")));
			}

			@Override
			public void onFailure(JSONObject answer) { }
		});
	}
	/**
	 * Sends max_amount under the "max event" command. On failure the receiver is never called, as
	 * with addEvent.
	 */
	public Backend.Task maxEvent(String event_id, int max_amount, final Setter<Tuple<Integer, Long>> receiver) {
		RequestBuilder r = buildRequest("max event");
		r.put("id", event_id);
		r.put("amount", max_amount);
		
		return buildTask(r.build(), new Handler() {
			@Override
			public void onSuccess(JSONObject answer) {
				receiver.set(new Tuple<Integer, Long>(
						answer.optInt("amount"),
						answer.optLong("change_time")));
			}

			@Override
			public void onFailure(JSONObject answer) { }
		});
	}
	
}
