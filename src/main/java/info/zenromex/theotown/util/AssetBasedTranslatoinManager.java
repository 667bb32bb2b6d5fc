/*
 * Builds string lookups from a JSON asset that holds one array of strings per locale qualifier,
 * then lays optional JSON patches over them. setLanguage does all the work. It gathers patch
 * entries for "*" and for the chosen language, and picks the best matching qualifier column. It
 * fills keyToTranslationMap by R.STRING_NAMES, applies the patches on top, then rebuilds the
 * id-indexed translations array from that map. _translate looks up by name and translate looks up
 * by numeric id, and both read whatever state the last setLanguage call left. The constructor runs
 * setLanguage once with no locale and no patches, so lookups work straight away.
 */
package info.zenromex.theotown.util;

import com.badlogic.gdx.files.FileHandle;

import info.zenromex.theotown.R;

import io.fenvatix.stapel2d.gamestack.TranslationManager;
import io.fenvatix.stapel2d.util.json.JSONArray;
import io.fenvatix.stapel2d.util.json.JSONException;
import io.fenvatix.stapel2d.util.json.JSONObject;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class AssetBasedTranslatoinManager implements TranslationManager {
	
	/**
	 * Holds the locale exactly as the caller passed it to setLanguage, which may be null;
	 * getEffectiveLocale falls back to defaultLocale in that case.
	 */
	private Locale locale;
	/**
	 * Captured before the first setLanguage call, because setLanguage later changes the JVM
	 * default through Locale.setDefault.
	 */
	private Locale defaultLocale;
	private Map<String, String> keyToTranslationMap;
	private String[] translations;
	private FileHandle file;
	
	public AssetBasedTranslatoinManager(FileHandle file) {
		this.keyToTranslationMap = new HashMap<>();
		this.file = file;
		defaultLocale = Locale.getDefault();
		setLanguage(null, (JSONObject[]) null);
	}

	@Override
	public String _translate(String key) {
		return keyToTranslationMap.get(key);
	}

	@Override
	public String translate(int id) {
		// Index 0 is never filled, because the fill loop starts at 1, so id 0 and any out-of-range
		// id give null.
		if(id >= 1 && id < translations.length)
			return translations[id];
		else
			return null;
	}
	
	/**
	 * Accepts either an array of {name, value} objects or a plain object that maps names to
	 * values, and converts the latter to the array form; any other value, including a missing key,
	 * yields null.
	 */
	private JSONArray getPatchArr(JSONObject patch, String lang) {
		Object obj = patch.opt(lang);
		if(obj instanceof JSONArray)
			return (JSONArray) obj;
		else if(obj instanceof JSONObject) {
			JSONArray arr = new JSONArray();
			JSONObject src = (JSONObject) obj;
			for(Iterator<String> it = src.keys(); it.hasNext();) {
				String key = it.next();
				try {
					String value = src.getString(key);
					if(value != null) {
						JSONObject line = new JSONObject();
						line.put("name", key);
						line.put("value", value);
						arr.put(line);
					}
				} catch(JSONException e) {
					e.printStackTrace();
				}
			}
			return arr;
		} else
			return null;
	}
	
	@Override
	public void setLanguage(Locale locale, JSONObject[] patches) {
		this.locale = locale;
		List<JSONArray> arrPatchLines = new ArrayList<JSONArray>();
		Locale effectiveLocale = locale != null ? locale : getDefaultLocale();
		if(patches != null) {
			for(int i = 0; i < patches.length; i++) {
				JSONObject patch = patches[i];
				// All wildcard patches are queued before all language patches, and later puts
				// overwrite earlier ones in patchMapping, so a language entry beats a wildcard
				// entry for the same name, and among equals a later patch wins.
				JSONArray patchArr = getPatchArr(patch, "*");
				if(patchArr != null)
					arrPatchLines.add(patchArr);
			}

			for(int i = 0; i < patches.length; i++) {
				JSONObject patch = patches[i];
				JSONArray patchArr = getPatchArr(patch, effectiveLocale.getLanguage());
				if(patchArr != null)
					arrPatchLines.add(patchArr);
			}
		}
		Map<String, String> patchMapping = null;
		if(!arrPatchLines.isEmpty()) {
			if(locale == null)
				locale = effectiveLocale;

			patchMapping = new HashMap<String, String>();
			for(int i = 0; i < arrPatchLines.size(); i++) {
				JSONArray arrPatch = arrPatchLines.get(i);
				for(int j = 0; j < arrPatch.length(); j++) {
					JSONObject obj = arrPatch.optJSONObject(j);
					if(obj != null) {
						String name = obj.optString("name");
						String value = obj.optString("value");
						patchMapping.put(name, value);
					}
				}
			}
		}

		if(locale == null)
			locale = getDefaultLocale();
		// Changes the process-wide default locale, which every later Locale.getDefault() call will
		// see.
		Locale.setDefault(locale);

		// A language match scores 1 and a language-plus-country match scores 2; the first highest
		// score wins, and index 0 is used if nothing matches. new Locale(qualifier) always has an
		// empty country, so locale "fr" against qualifier "fr" scores 2, while "fr_CA" scores only
		// 1.
		int translationIndex = 0;
		int maxScore = 0;
		for(int i = 0; i < R.STRING_QUALIFIERS.length; i++) {
			String qualifier = R.STRING_QUALIFIERS[i];
			Locale qLocale = new Locale(qualifier);
			if(qLocale.getLanguage().equals(locale.getLanguage())) {
				int score = 1;
				if(qLocale.getCountry().equals(locale.getCountry()))
					score = 2;
				if(score > maxScore) {
					translationIndex = i;
					maxScore = score;
				}
			}
		}
		try {
			InputStream is = new BufferedInputStream(file.read());
			JSONArray translationsArray = new JSONArray(Files.readTextFile(is));
			is.close();
			// The outer array is indexed by qualifier position and the inner one by string id,
			// matching R.STRING_NAMES; optString(i, null) stores null for missing entries.
			JSONArray translations = translationsArray.optJSONArray(translationIndex);
			// Reached only after the file has been read and parsed; if either fails, the previous
			// map stays and the patches are still applied on top of it.
			keyToTranslationMap.clear();
			for(int i = 1; i < R.STRING_NAMES.length; i++) {
				String name = R.STRING_NAMES[i];
				keyToTranslationMap.put(name, translations.optString(i, null));
			}
		} catch(IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Patches override the file strings and may add names that are not in R.STRING_NAMES,
		// which only _translate can reach.
		if(patchMapping != null) {
			for(Map.Entry<String, String> entry : patchMapping.entrySet()) {
				String name = entry.getKey();
				String translation = entry.getValue();
				keyToTranslationMap.put(name, translation);
			}
		}
		
		// Rebuilt after the patches are applied, so numeric lookups see the patched values as
		// well.
		translations = new String[R.STRING_NAMES.length];
		for(int i = 1; i < translations.length; i++)
			translations[i] = _translate(R.STRING_NAMES[i]);
	}

	@Override
	public Locale getSelectedLocale() {
		return locale;
	}

	@Override
	public Locale getEffectiveLocale() {
		if(locale == null)
			return getDefaultLocale();
		else
			return locale;
	}

	@Override
	public Locale getDefaultLocale() {
		return defaultLocale;
	}

}
