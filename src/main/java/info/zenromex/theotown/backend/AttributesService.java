/*
 * Builds "get attribute" and "set attribute" requests for attributes.php and wraps them as backend
 * tasks whose handlers pass a (content, change_time) tuple to the caller's receiver. When a get
 * fails, the receiver gets one of two fallback strings with time 0, chosen by whether the server
 * reported the attribute as missing.
 */
package info.zenromex.theotown.backend;

import io.fenvatix.stapel2d.util.Setter;
import io.fenvatix.stapel2d.util.Tuple;
import io.fenvatix.stapel2d.util.json.JSONObject;

public class AttributesService extends Service {

	public AttributesService() {
		super("attributes.php");
	}

	/**
	 * 
	 * @param event_id
	 * @param fallback_new attributes that haven't been set yet
	 * @param fallback_else connection failed or some strange error occured
	 * @param receiver tuple<content,change_time>
	 */
	public Backend.Task getAttribute(String event_id, final String fallback_new, final String fallback_else, final Setter<Tuple<String, Long>> receiver) {
		RequestBuilder r = buildRequest("get attribute");
		r.put("id", event_id);
		return buildTask(r.build(), new Handler() {
			@Override
			public void onSuccess(JSONObject answer) {
				// On success the server's stored content and its change time go to the receiver.
				receiver.set(new Tuple<>(answer.optString("content"), answer.optLong("change_time")));
			}
			@Override
			public void onFailure(JSONObject answer) {
				// A "could not find" status means the attribute was never set, so fallback_new is
				// delivered; any other failure status gets fallback_else.
				if(answer.optString("status").equals("could not find"))
					receiver.set(new Tuple<>(fallback_new, 0L));
				else
					receiver.set(new Tuple<>(fallback_else, 0L));
			}
		});
	}
	
	public Backend.Task setAttribute(String event_id, String content, final Setter<Tuple<String, Long>> receiver) {
		RequestBuilder r = buildRequest("set attribute");
		r.put("id", event_id);
		r.put("content", content);
		return buildTask(r.build(), new Handler() {
			@Override
			public void onSuccess(JSONObject answer) {
				// The receiver gets the content as the server echoes it back, not the value that
				// was sent.
				receiver.set(new Tuple<>(answer.optString("content"), answer.optLong("change_time")));
			}
			// On failure the receiver is never called.
			@Override
			public void onFailure(JSONObject answer) {
				// lets just hope:)
			}
		});
	}
	
}
