/*
 * Checked exception carrying only a message, passed straight to Exception.
 */
package io.fenvatix.stapel2d.util.json;

public class JSONException extends Exception {
	public JSONException(String s) {
		super(s);
	}
}
