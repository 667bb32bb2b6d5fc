/*
 * Turns drafts and draft ids into display titles and texts. An explicit title or text id is looked
 * up directly. Otherwise a key of the form draft_<id>_title or draft_<id>_text is translated, with
 * the draft's own text as fallback after localizePacked has reduced it to one language, and the
 * city name is formatted in. Translated strings may then be interpolated by a TransitionRunner,
 * which is only possible when the localizer was built from a City.
 */
package info.zenromex.theotown.util;

import info.zenromex.theotown.components.transition.TransitionRunner;
import info.zenromex.theotown.draft.BuildingDraft;
import info.zenromex.theotown.draft.Draft;
import info.zenromex.theotown.map.City;

import io.fenvatix.stapel2d.gamestack.Stapel2DGameContext;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DraftLocalizer {

	private Stapel2DGameContext context;
	private String cityName;
	/**
	 * Stays null with the context constructor, which turns interpolation off.
	 */
	private City city;

	private TransitionRunner transitionRunner;

	public DraftLocalizer(Stapel2DGameContext context, String cityName) {
		this.context = context;
		this.cityName = cityName;
	}

	public DraftLocalizer(City city) {
		// The city's translator must be a Stapel2DGameContext, or the cast throws
		// ClassCastException.
		this.context = (Stapel2DGameContext) city.getTranslator();
		this.cityName = city.getName();
		this.city = city;
	}

	public void setCityName(String cityName) {
		this.cityName = cityName;
	}

	/**
	 * Returns a title for the given draft.
	 * Supports $cityname$, [][] - tags.
	 */
	public String getTitle(Draft draft) {
		// An explicit id goes straight to localizeKey, so the city name is not formatted in and a
		// missing key shows as <id>.
		if (draft.titleId != null) {
			return localizeKey(draft.titleId, "<" + draft.titleId + ">");
		}
		// Residential, commercial and industrial buildings without their own title get a shared
		// translated zone name.
		if (draft instanceof BuildingDraft && draft.title == null) {
			BuildingDraft buildingDraft = (BuildingDraft) draft;
			if (buildingDraft.buildingType.isRCI()) {
				switch (buildingDraft.buildingType) {
					case RESIDENTIAL:
						return context.translate(2066);
					case COMMERCIAL:
						return context.translate(2035);
					case INDUSTRIAL:
						return context.translate(283);
					default: break;
				}
			}
		}
		// The packed title is reduced to one language first so it can serve as the fallback for
		// the draft key.
		return localize(processId(draft.getUnifiedId()), "title", localizePacked(draft.title));
	}

	/**
	 * Returns a text for the given draft.
	 * Supports $cityname$, [][] - tags.
	 */
	public String getText(Draft draft) {
		if (draft.textId != null) {
			return localizeKey(draft.textId, "<" + draft.textId + ">");
		}
		return localize(processId(draft.getUnifiedId()), "text", localizePacked(draft.text));
	}

	/**
	 * Returns a title for the given draft ID.
	 */
	public String getTitle(String draftId) {
		// With no fallback, a missing key comes back as the bracketed key itself.
		return localize(processId(draftId), "title", null);
	}

	/**
	 * Returns a text for the given draft ID.
	 */
	public String getText(String draftId) {
		return localize(processId(draftId), "text", null);
	}

	/**
	 * All deco tiles name and text is shared
	 */
	private String processId(String id) {
		// Replaces the last two characters with 00, so deco_tree05 and deco_tree07 both use the
		// key of deco_tree00.
		if (id.startsWith("deco")) {
			return id.substring(0, id.length() - 2) + "00";
		}
		return id;
	}

	private String localize(String draftId, String tag, String fallback) {
		// Every dollar sign is removed, e.g. id $park with tag title gives draft_park_title.
		String key = "draft_" + draftId.replaceAll("\\$", "") + "_" + tag;
		String result = localizeKey(key, fallback);
		if (result == null) {
			return "<" + key + ">";
		} else {
			return StringFormatter.format(result, cityName);
		}
	}

	public String localizeKey(String key, String fallback) {
		String t = context._translate(key);
		if (t != null) {
			return interpolate(t);
		}
		return interpolate(fallback);
	}

	private String interpolate(String text) {
		// Interpolation needs a city, so the text passes through unchanged when none was given.
		if (text != null && TransitionRunner.isInterpolatedString(text) && city != null) {
			if (transitionRunner == null) {
				transitionRunner = new TransitionRunner(city);
			}
			return transitionRunner.interpolateString(text, false);
		} else {
			return text;
		}
	}

	/**
	 * If text is null or doesn't contain [][], the output will be text.
	 * Otherwise it will be the native translation, the part for the current or english locale,
	 * the untagged part or an empty string.
	 */
	public String localizePacked(String text) {
		if (text == null || text.isEmpty() || !text.contains("[") || !text.contains("]")) {
			return text;
		}
		
		// Each match is either a [tag] with the text up to the next bracket, or the text before
		// the first tag. Example: Hi[de]Hallo[en-US]Hello gives the fallback Hi, maps de to Hallo
		// and maps en-us to Hello.
		Pattern pattern = Pattern.compile("(\\[([a-zA-Z-]+)]|^)([^\\[]*)");
		Matcher matcher = pattern.matcher(text);
		String fallback = null;
		Map<String, String> locMap = new HashMap<String, String>();
		while (matcher.find()) {
			String loc = matcher.group(2);
			String content = matcher.group(3);
			if (loc == null) {
				fallback = content;
				continue;
			}
			// Tags are lowercased, and a repeated tag keeps its last text.
			locMap.put(loc.toLowerCase(Locale.ENGLISH), content);
		}

		String translation = null;
		Locale locale = context.getTranslationManager().getEffectiveLocale();
		
		if (translation == null) {
			String tag = locMap.get("native");
			if (tag != null) {
				// A native part holds a translation key, not text, and is tried before any
				// language part.
				translation = localizeKey(tag, null);
			}
		}
		if (translation == null) {
			// Lookup order: language-country such as de-de, then the language alone, then English,
			// then the untagged text.
			translation = locMap.get((locale.getLanguage() + "-" + locale.getCountry()).toLowerCase(Locale.ENGLISH));
		}
		if (translation == null) {
			translation = locMap.get(locale.getLanguage().toLowerCase(Locale.ENGLISH));
		}
		if (translation == null) {
			// Locale.ENGLISH has an empty country, so the first lookup is for en-, and a plain
			// [en] part is found by the second.
			locale = Locale.ENGLISH;
			translation = locMap.get((locale.getLanguage() + "-" + locale.getCountry()).toLowerCase(Locale.ENGLISH));
			if (translation == null) {
				translation = locMap.get(locale.getLanguage().toLowerCase(Locale.ENGLISH));
			}
		}
		if (translation == null) {
			translation = fallback;
		}
		if (translation == null) {
			// A text with only non-matching tags, e.g. [fr]Bonjour under a German locale, yields
			// an empty string.
			translation = "";
		}

		return translation;
	}

}
