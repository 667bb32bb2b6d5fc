/*
 * Holds a backend account record that round-trips through JSON. Admin level and permission bits
 * count only while the account is valid, meaning it has a nonzero id and a non-empty Facebook id
 * and token. fromJson and toJson use the same keys. invalidate and invalidateFBConnection switch
 * validity off, so the permission getters fall back to 0.
 */
package info.zenromex.theotown.backend;

import io.fenvatix.stapel2d.util.json.JSONException;
import io.fenvatix.stapel2d.util.json.JSONObject;

public class User {
    /**
     * Bit flag tested against permissions; a user with permissions 3 has this bit set, one with 2
     * does not.
     */
    public static final int PERMISSION_UPLAOD_SCREENSHOT = 1;

    private int id;
    private String name;
    private String email;
    private String fb_id;
    private String fb_token;
    private long last_active;
    private long time_created;
    private int admin;
    private int permissions;
    private String accessKey;

    public User() {
    }

    public User(int id, String name, String fb_id) {
        this.id = id;
        this.name = name;
        this.fb_id = fb_id;
    }

    /**
     * Merges fields from src: a missing key keeps the current value, except access_key, which is
     * reset to null when absent.
     */
    public void fromJson(JSONObject src) {
        id = src.optInt("id", id);
        name = src.optString("name", name);
        email = src.optString("email", email);
        fb_id = src.optString("fb_id", fb_id);
        fb_token = src.optString("fb_token", fb_token);
        last_active = src.optLong("last_active", last_active);
        time_created = src.optLong("time_created", time_created);
        admin = src.optInt("admin", admin);
        permissions = src.optInt("permissions", permissions);
        accessKey = src.optString("access_key", null);
    }

    /**
     * Writes the same keys that fromJson reads; if a put throws, the stack trace is printed and
     * the partly filled object is still returned.
     */
    public JSONObject toJson() {
        JSONObject obj = new JSONObject();
        try {
            obj.put("id", id);
            obj.put("name", name);
            obj.put("email", email);
            obj.put("fb_id", fb_id);
            obj.put("fb_token", fb_token);
            obj.put("last_active", last_active);
            obj.put("time_created", time_created);
            obj.put("admin", admin);
            obj.put("permissions", permissions);
            obj.put("access_key", accessKey);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return obj;
    }

    public int getAdmin() {
        return isValid() ? admin : 0;
    }

    public int getPermissions() {
        return isValid() ? permissions : 0;
    }

    /**
     * Requires a valid user as well as the upload bit, so an invalid user is refused even if the
     * bit is stored.
     */
    public boolean hasPermissionToUploadScreenshot() {
        return isValid() && (permissions & PERMISSION_UPLAOD_SCREENSHOT) != 0;
    }

    public boolean isValid() {
        return id != 0 && isFBConnected();
    }

    public boolean hasAccessKey() {
        // Only a non-null key of exactly 32 characters counts; shorter or longer keys report
        // false.
        return accessKey != null && accessKey.length() == 32;
    }

    /**
     * A zero id makes isValid false, so admin and permissions read as 0 until a new id is set.
     */
    public void invalidate() {
        id = 0;
    }

    /**
     * Empty strings, not null, are stored; isFBConnected rejects both, so the user becomes
     * invalid.
     */
    public void invalidateFBConnection() {
        fb_id = "";
        fb_token = "";
    }

    public boolean isFBConnected() {
        return fb_id != null && fb_token != null && !fb_id.isEmpty() && !fb_token.isEmpty();
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getFb_id() {
        return fb_id;
    }

    public void setFb_id(String fb_id) {
        this.fb_id = fb_id;
    }

    public String getFb_token() {
        return fb_token;
    }

    public void setFb_token(String fb_token) {
        this.fb_token = fb_token;
    }

    public long getLast_active() {
        return last_active;
    }

    public void setLast_active(long last_active) {
        this.last_active = last_active;
    }

    public String getAccessKey() {
        return accessKey;
    }
}
