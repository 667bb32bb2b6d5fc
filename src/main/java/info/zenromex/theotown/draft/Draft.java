/*
 * Base data for every loaded game definition: identity, display text, plugin and Lua metadata, and
 * unlock state. Equality and hashing use only id, so two drafts with the same id count as one in
 * sets and maps. Unlock state pairs an optional DraftRequirement with a flag. JSON metadata is
 * exposed either as tag objects or as a Lua table that is converted on first use.
 */
package info.zenromex.theotown.draft;

import info.zenromex.theotown.draft.requirement.DraftRequirement;
import info.zenromex.theotown.scripting.LuaTableSerializer;
import info.zenromex.theotown.scripting.MethodCluster;
import info.zenromex.theotown.scripting.Script;

import io.fenvatix.stapel2d.util.json.JSONArray;
import io.fenvatix.stapel2d.util.json.JSONException;
import io.fenvatix.stapel2d.util.json.JSONObject;

import java.util.List;

import org.luaj.vm2.LuaValue;

public class Draft {
    public boolean premium;
    public boolean isFinal;
    public String id;
    /**
     * This draft is only accessed by special ways (such as code).
     * It will not appear in the category, which it resides in.
     */
    public boolean hideId;
    public String type;
    public String title;
    public String text;
    public String author;
    public boolean hidden;
    public boolean dev;
    public int pluginId;
    public boolean plugin;
    public boolean privileged;
    public boolean protectedPlugin;
    public String pluginFile;
    public String parentFile;
    public String path;
    public int soundClick = -1;
    public int ordinal;
    public String titleId;
    public String textId;
    public int[] iconFrames;
    private DraftRequirement requirement;
    private boolean isUnlocked;
    public JSONObject meta;
    public CategoryDraft category;
    public boolean separator;
    public int[] previewFrames;
    public boolean muteLua;
    public boolean strictLua;
    public LuaValue luaRepr;
    public List<Script> luaScripts;
    public LuaValue luaMeta;
    public MethodCluster drawMethods;

    /**
     * Removes every dollar sign from id. The backslash is needed because replaceAll takes a
     * regular expression.
     */
    public String getUnifiedId() {
        return id.replaceAll("\\$", "");
    }


	public boolean showNewMarker = true;

	/**
	 * Compares ids only, so id must be set before a draft goes into a set or map.
	 */
	public boolean equals(Object obj) {
		if (obj instanceof Draft) {
			return id.equals(((Draft) obj).id);
		}
		return false;
	}
	
	public int hashCode() {
		return id.hashCode();
	}

	/**
	 * False for hidden drafts even when requirements exist. Also false when the requirement has no
	 * single requirements.
	 */
	public boolean hasRequirement() {
		return requirement != null && !requirement.getSingleRequirements().isEmpty() && !hidden;
	}
	
	public DraftRequirement getRequirement() {
		return requirement;
	}

	public void setRequirement(DraftRequirement requirement) {
		this.requirement = requirement;
	}

	/**
	 * A draft without a requirement always counts as unlocked, whatever setUnlocked stored.
	 */
	public boolean isUnlocked() {
		return requirement == null || isUnlocked;
	}

	public void setUnlocked(boolean unlocked) {
		this.isUnlocked = unlocked;
	}

	public String toString() {
		return id + " (" + getClass().getSimpleName() + ")";
	}

	/**
	 * Looks up meta.tags[tagTitle]. An object tag is returned as it is and an array tag yields a
	 * new empty object. Any other value, a missing tag, or missing meta or tags yields null.
	 */
	public JSONObject getMetaTag(String tagTitle) {
		if (meta != null) {
			JSONObject tagsObj = meta.optJSONObject("tags");
			if (tagsObj != null) {
				Object tag = tagsObj.opt(tagTitle);
				if (tag != null) {
					if (tag instanceof JSONObject) {
						return (JSONObject) tag;
					}
					else if (tag instanceof JSONArray) {
						// For now, just return an empty object
						return new JSONObject();
					}
				}
			}
		}
		return null;
	}

	/**
	 * Converts meta on the first call and caches the result. If conversion fails, the stack trace
	 * is printed and the next call tries again. Returns LuaValue.NIL instead of null.
	 */
	public LuaValue getLuaMeta() {
		if (meta != null && luaMeta == null) {
			try {
				luaMeta = LuaTableSerializer.deserialize(meta);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return luaMeta != null ? luaMeta : LuaValue.NIL;
	}
}
