package io.fenvatix.stapel2d.gamestack;

import io.fenvatix.stapel2d.util.json.JSONObject;

import java.util.Locale;

/**
 * Defines the functionality to translate names given by the user (or similar) to a id-based translation.
 */
public interface TranslationManager extends Translator{

    /**
     * Set a new active language and parses a set of Strings in JSON format.
     *
     * @param language the Locale of the language
     * @param translations one JSONObject for each translation
     */
    void setLanguage(Locale language, JSONObject[] translations);

    /**
     * Get the Locale of the selected language.
     *
     * @return the Locale
     */
    Locale getSelectedLocale();

    /**
     * Get the real Locale of the language used. If this language does not exist, use the default system language (e.g. English).
     *
     * @return the Locale
     */
    Locale getEffectiveLocale();

    /**
     * Used if the selected language does not exist; returns the system default.
     *
     * @return the default system Locale
     */
    Locale getDefaultLocale();
}
