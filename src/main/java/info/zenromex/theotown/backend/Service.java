/*
 * Serves as the base for services that send JSON commands to one server script. RequestBuilder
 * starts an object with a "cmd" field, and chained put calls add further fields. buildTask wraps
 * the result in a Backend.Task whose answer is routed by its "status" field.
 */
package info.zenromex.theotown.backend;

import io.fenvatix.stapel2d.util.json.JSONException;
import io.fenvatix.stapel2d.util.json.JSONObject;

public class Service {
	
	/**
	 * onSuccess runs when status is "success", onFailure for any other value, and both receive the
	 * whole answer.
	 */
	interface Handler {
		public void onSuccess(JSONObject answer);
		public void onFailure(JSONObject answer);
	}
	
	protected final String script;
	
	public Service(String script) {
		this.script = script;
	}
	
	protected RequestBuilder buildRequest(String cmd) {
		return new RequestBuilder(cmd);
	}
	
	/**
	 * With a null handler, answers are ignored. The task is only returned, and the caller must
	 * submit it, as FileUploader does with addTask.
	 */
	protected Backend.Task buildTask(JSONObject request, final Handler handler) {
		return new Backend.Task(script, request, new Backend.TaskResponseHandler() {
			@Override
			public void receive(Backend.Task task, JSONObject answer) {
				if(handler != null) {
					if(answer.optString("status").equals("success"))
						handler.onSuccess(answer);
					else
						handler.onFailure(answer);
				}
			}
		});
	}
	
	/**
	 * Each put returns this for chaining. A JSONException is printed and that field is skipped.
	 * build returns the same object, so later puts still change it.
	 */
	protected static class RequestBuilder {
		JSONObject json;
		
		private RequestBuilder(String cmd) {
			json = new JSONObject();
			put("cmd", cmd);
		}
		
		public RequestBuilder put(String name, Object value) {
			try {
				json.put(name, value);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return this;
		}
		
		public RequestBuilder put(String name, int value) {
			try {
				json.put(name, value);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return this;
		}
		
		public RequestBuilder put(String name, float value) {
			try {
				json.put(name, value);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return this;
		}
		
		public RequestBuilder put(String name, double value) {
			try {
				json.put(name, value);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return this;
		}
		
		public RequestBuilder put(String name, byte value) {
			try {
				json.put(name, value);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return this;
		}
		
		public JSONObject build() {
			return json;
		}
	}

}
