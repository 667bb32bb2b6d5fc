package io.fenvatix.stapel2d.gamestack;

/**
 * _translate falls back to returning the id itself. translate must always return some text, never
 * null.
 */
public interface Translator {

    /**
     * Internal method to translate strings. Used to prevent undefined names, returns corresponding identifiers.
     * Normal translations should use translate(int).
     *
     * @param id the string id
     * @return translation or id
     */
    String _translate(String id);

    /**
     * Translate a string id.
     *
     * @param id the id
     * @return the translation or some pre-filled text; may never return null
     */
    String translate(int id);
}
