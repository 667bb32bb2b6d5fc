/*
 * Extends Draft with one JSONObject field named content, null until assigned.
 */
package info.zenromex.theotown.draft;

import io.fenvatix.stapel2d.util.json.JSONObject;

public class TemplateDraft extends Draft {
	public JSONObject content;
}
