/*
 * Stores a set of typed preferences as one encoded blob inside libGDX Preferences and reads them
 * back. edit() collects values into a JSONObject, and apply() passes it to saveSecured.
 * saveSecured wraps it in a container, appends an MD5 of the JSON, gzips it, XORs it with a key
 * derived from the name, Base64-encodes it and writes it under hashed store and key names, then
 * empties the plain store of the same name. load() reverses these steps and checks the MD5; when
 * no blob is found or a caught error occurs, it returns a Reader over the plain store instead. The
 * token built in the constructor feeds every hashed name, so a read only finds data written with
 * the same token.
 */
package info.zenromex.theotown.util;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.utils.Base64Coder;

import info.zenromex.theotown.crossplatform.TheoTown;
import info.zenromex.theotown.resources.InternetTime;

import io.fenvatix.stapel2d.util.Hashing;
import io.fenvatix.stapel2d.util.json.JSONArray;
import io.fenvatix.stapel2d.util.json.JSONException;
import io.fenvatix.stapel2d.util.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * "Safe Shared Preferences"
 * An wrapper around libGDX Preferences in order to save some objects
 * obfuscated and signed under a hashed preferences name.
 *
 * Currently this is not really secure.
 */
public class SSP {
    /**
     * Read-side view returned by load(); each getter that takes a default returns it when the key
     * is absent, whichever store backs the Reader.
     */
    public interface Reader {
        boolean getBoolean(String name, boolean def);
        int getInt(String name, int def);
        long getLong(String name, long def);
        String getString(String name, String def);
        Set<String> getStringSet(String s, Set<String> def);
        Map<String, ?> getAll();
    }

    /**
     * Write-side view returned by edit(); the put calls only fill an in-memory JSONObject, and
     * nothing reaches storage until apply() is called.
     */
    public interface Writer {
        void putBoolean(String name, boolean value);
        void putInt(String name, int value);
        void putLong(String name, long value);
        void putString(String name, String value);
        void putStringSet(String s, Set<String> value);
        void apply();
    }

    /**
     * Plain preferences name; it seeds the hashed names and the XOR key, and it names the fallback
     * store read by load.
     */
    private String name;
    /**
     * Prefix mixed into every hashed name, built from the device manufacturer and model, or a
     * fixed ":" on desktop.
     */
    private String token;

    public SSP(String name) {
        this.name = name;
        token = TheoTown.DEVICE_MANUFACTURER + ":" + TheoTown.DEVICE_MODEL;
        // On desktop the device fields are ignored, so the hashed names there depend only on the
        // preferences name.
        if (Gdx.app.getType() == Application.ApplicationType.Desktop)
            token = ":";
    }

    /**
     * Hashes token, ":" and the name with MD5, Base64-encodes the 16 bytes into 24 characters, and
     * swaps '/' and '+' for '_' and '-'; the same inputs always give the same string.
     */
    private String getSecureName(String name) {
        // yes, we use a hash
        return new String(Base64Coder.encode(Hashing.md5((token + ":" + name).getBytes()))).replace('/', '_').replace('+', '-');
    }

    /**
     * XORs data in place with the 16-byte MD5 of the seed plus a fixed suffix, repeating the key
     * every 16 bytes; applying it twice with the same seed restores the input, which is why save
     * and load both call it with name.
     */
    private void xorBytes(byte[] data, String seed) {
        byte[] key = Hashing.md5((seed + ":some text").getBytes());
        for (int i = 0; i < data.length; i ++) {
            data[i] ^= key[i%key.length];
        }
    }

    /**
     * Tries the hashed store first, then a variant whose store and key names end in a newline. A
     * blob found in either place is decoded and checked, and the JSON-backed Reader is returned
     * only when its MD5 matches. Empty data, a mismatch, or a caught IO or JSON error all end at
     * the plain-store Reader below.
     */
    public Reader load() {
        String sname = getSecureName(name);
        Preferences spref = Gdx.app.getPreferences(sname);
        String rawData = spref.getString(getSecureName(name + ":data"), "");
        if (rawData == null || rawData.isEmpty()) {
            // no secure data available
            // try unsafe ("new line method")
            spref = Gdx.app.getPreferences(sname + "\n");
            rawData = spref.getString(getSecureName(name + ":data") + "\n", "");
        }
        if (rawData != null && !rawData.isEmpty()) {
            try {
                // Newlines and spaces are stripped first, so Base64 text stored wrapped or spaced
                // still decodes.
                byte[] rawBytes = Base64Coder.decode(rawData.replace("\n", "").replace(" ", ""));
                // Undoing the XOR must yield the gzip stream that saveSecured wrote before XOR-ing
                // it.
                xorBytes(rawBytes, name);
                InputStream inputStream = new GZIPInputStream(new ByteArrayInputStream(rawBytes));
                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                byte[] buf = new byte[1024];
                // Copies decompressed bytes in 1 KB chunks while the stream reports bytes
                // available.
                while (inputStream.available() > 0) {
                    int length = inputStream.read(buf);
                    if (length > 0) {
                        outputStream.write(buf, 0, length);
                    }
                }
                byte[] data = outputStream.toByteArray();
                // The last 16 bytes are the MD5 appended by saveSecured; for example, 116
                // decompressed bytes split into 100 bytes of JSON and a 16-byte signature.
                byte[] jsonData = Arrays.copyOfRange(data, 0, data.length - 16);
                byte[] signature = Arrays.copyOfRange(data, data.length - 16, data.length);
                // Only a matching MD5 gives the JSON-backed Reader; a mismatch falls through to
                // the plain-store Reader.
                if (Arrays.equals(Hashing.md5(jsonData), signature)) {
                    final JSONObject container = new JSONObject(new String(data));
                    // The container is the one built by saveSecured; the stored values sit under
                    // its "prefs" key.
                    final JSONObject prefs = container.getJSONObject("prefs");
                    return new Reader() {
                        @Override
                        public boolean getBoolean(String name, boolean def) {
                            return prefs.optBoolean(name, def);
                        }

                        @Override
                        public int getInt(String name, int def) {
                            return prefs.optInt(name, def);
                        }

                        @Override
                        public long getLong(String name, long def) {
                            return prefs.optLong(name, def);
                        }

                        @Override
                        public String getString(String name, String def) {
                            return prefs.optString(name, def);
                        }

                        @Override
                        public Set<String> getStringSet(String name, Set<String> def) {
                            // String sets are stored as JSON arrays; a missing or non-array value
                            // returns def.
                            JSONArray arr = prefs.optJSONArray(name);
                            if (arr != null) {
                                Set<String> result = new HashSet<String>();
                                for (int i = 0; i < arr.length(); i++) {
                                    result.add(arr.optString(i));
                                }
                                return result;
                            }
                            return def;
                        }

                        @Override
                        public Map<String, ?> getAll() {
                            Map<String, Object> result = new HashMap<String, Object>();
                            JSONArray names = prefs.names();
                            if (names != null) {
                                for (int i = 0; i < names.length(); i ++) {
                                    String name = names.optString(i);
                                    Object value = prefs.opt(name);
                                    if (value != null) {
                                        // Arrays are turned into Sets through getStringSet; other
                                        // values go into the map as the JSON library returned
                                        // them.
                                        if (value instanceof JSONArray) {
                                            result.put(name, getStringSet(name, null));
                                        } else {
                                            result.put(name, value);
                                        }
                                    }
                                }
                            }
                            return result;
                        }
                    };
                }
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Fallback Reader over the unhashed store of the same name, which saveSecured empties
        // after each save.
        final Preferences pref = Gdx.app.getPreferences(name);
        return new Reader() {
            @Override
            public boolean getBoolean(String name, boolean def) {
                return pref.getBoolean(name, def);
            }

            @Override
            public int getInt(String name, int def) {
                return pref.getInteger(name, def);
            }

            @Override
            public long getLong(String name, long def) {
                return pref.getLong(name, def);
            }

            @Override
            public String getString(String name, String def) {
                return pref.getString(name, def);
            }

            @SuppressWarnings("unchecked")
            @Override
            public Set<String> getStringSet(String name, Set<String> def) {
                // Preferences has no set getter, so this looks in the raw map and returns the
                // entry only when it is a Set, otherwise def.
                Object set = pref.get().get(name);
                if (set instanceof Set) {
                    return (Set<String>) set;
                }
                return def;
            }

            @Override
            public Map<String, ?> getAll() {
                return pref.get();
            }
        };
    }

    /**
     * Each Writer starts from an empty JSONObject, so apply() stores only the keys put through
     * this Writer and replaces the whole stored blob instead of merging with it.
     */
    public Writer edit() {
        final JSONObject dst = new JSONObject();
        return new Writer() {
            @Override
            public void putBoolean(String name, boolean value) {
                try {
                    dst.put(name, value);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void putInt(String name, int value) {
                try {
                    dst.put(name, value);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void putLong(String name, long value) {
                try {
                    dst.put(name, value);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void putString(String name, String value) {
                try {
                    dst.put(name, value);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void putStringSet(String name, Set<String> value) {
                try {
                    JSONArray arr = new JSONArray();
                    for (String entry : value) {
                        arr.put(entry);
                    }
                    dst.put(name, arr);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void apply() {
                // Saves at once through saveSecured; calling apply again on the same Writer saves
                // the accumulated object again.
                saveSecured(dst);
            }
        };
    }

    /**
     * The steps here must mirror load() in reverse: JSON, MD5 appended, gzip, XOR with name,
     * Base64. Any change on one side must be matched on the other, or the signature check in load
     * fails.
     */
    private void saveSecured(JSONObject prefs) {
        JSONObject container = new JSONObject();
        try {
            container.put("prefs", prefs);
            container.put("version", 1);
            container.put("version code", TheoTown.VERSION_CODE);
            // The time is recorded in the container; load reads only the "prefs" entry.
            container.put("time", InternetTime.getInstance().getTime());
            // meaningless marker entry
            container.put("extra", "Alex was here");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // getBytes uses the platform charset, and load decodes with new String in the same way.
        byte[] data = container.toString().getBytes();
        ByteArrayOutputStream target = new ByteArrayOutputStream();
        try {
            OutputStream stream = new GZIPOutputStream(target);
            stream.write(data);
            // The MD5 is written inside the gzip stream after the JSON, so load finds it as the
            // last 16 decompressed bytes.
            stream.write(Hashing.md5(data));
            // close() finishes the gzip trailer, so target holds a complete stream only after this
            // call.
            stream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        byte[] rawBytes = target.toByteArray();
        xorBytes(rawBytes, name);
        String rawData = new String(Base64Coder.encode(rawBytes));
        String sname = getSecureName(name);
        Preferences spref = Gdx.app.getPreferences(sname);
        // Written without the trailing newline, so load finds it on its first attempt.
        spref.putString(getSecureName(name + ":data"), rawData);
        spref.flush();

        // After a save the plain store is emptied, so a later fallback read in load sees only
        // defaults.
        Preferences pref = Gdx.app.getPreferences(name);
        pref.clear();
        pref.flush();
    }
}
