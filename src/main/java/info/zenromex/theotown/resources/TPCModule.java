/*
 * Decides whether a key appears among the salted key hashes listed in the plugin section of the
 * game config. The list is read once, on first use, and kept for later calls.
 */
package info.zenromex.theotown.resources;

import com.badlogic.gdx.utils.Base64Coder;

import io.fenvatix.stapel2d.util.Hashing;
import io.fenvatix.stapel2d.util.json.JSONArray;
import io.fenvatix.stapel2d.util.json.JSONObject;

import java.util.HashSet;
import java.util.Set;

/**
 * Security module that determines whether a key is trusted.
 */
public class TPCModule {
    private Set<String> trustedKeys;


    private TPCModule() {
    }

    /**
     * The key is prefixed with a fixed salt, hashed with md5 and Base64-encoded, and that text
     * must equal one configured entry exactly. Without a plugin section or key array, every key is
     * rejected.
     */
    public synchronized boolean isTrusted(String key) {
        if (trustedKeys == null) {
            trustedKeys = new HashSet<>();
            JSONObject pluginConfig = Resources.CONFIG.optJSONObject("plugin");
            if (pluginConfig != null) {
                JSONArray keys = pluginConfig.optJSONArray("trusted keys");
                for (int i = 0; keys != null && i < keys.length(); i++) {
                    String hkey = keys.optString(i);
                    if (hkey != null) {
                        trustedKeys.add(hkey);
                    }
                }
            }
        }
        return trustedKeys.contains(new String(Base64Coder.encode(Hashing.md5(("TPC_SALT_PLACEHOLDER" + key).getBytes()))));
    }

    private static TPCModule instance;

    public static TPCModule getInstance() {
        if (instance == null) {
            instance = new TPCModule();
        }
        return instance;
    }
}
