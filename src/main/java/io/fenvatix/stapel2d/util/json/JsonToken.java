package io.fenvatix.stapel2d.util.json;

/**
 * A structure, name, or value type in a JSON-encoded string.
 */
public final class JsonToken {

    /**
     * The opening of a JSON array. 
     */
    public static final int BEGIN_ARRAY = 1;

    /**
     * The closing of a JSON array. 
     */
    public static final int END_ARRAY = 2;

    /**
     * The opening of a JSON object. 
     */
    public static final int BEGIN_OBJECT = 3;

    /**
     * The closing of a JSON object. 
     */
    public static final int END_OBJECT = 4;

    /**
     * A JSON property name. 
     */
    public static final int NAME = 5;

    /**
     * A JSON string. 
     */
    public static final int STRING = 6;

    /**
     * A JSON number.
     */
    public static final int FLOAT = 7;

    /**
     * A JSON integer.
     */
    public static final int INTEGER = 8;

    /**
     * A JSON long. 
     */
    public static final int LONG = 9;

    /**
     * A JSON short.
     */
    public static final int SHORT = 14;

    /**
     * A JSON byte. 
     */
    public static final int BYTE = 15;

    /**
     * A JSON number. 
     */
    public static final int DOUBLE = 16;

    /**
     * A JSON number with undecided precision. 
     */
    public static final int NUMBER = 10;

    /**
     * A JSON boolean. 
     */
    public static final int BOOLEAN = 11;

    /**
     * A JSON boolean with true value. 
     */
    public static final int BOOLEAN_TRUE = 17;
    
    /**
     * A JSON boolean with false value. 
     */
    public static final int BOOLEAN_FALSE = 18;

    /**
     * A JSON literal null.
     */
    public static final int NULL = 12;

    /**
     * The end of the JSON stream. This sentinel value is returned by {@link
     * JsonReader#peek()} to signal that the JSON-encoded value has no more
     * tokens.
     */
    public static final int END_DOCUMENT = 13;
    
    /**
     * An uninitialized JSON token
     */
    public static final int NONE = 0;
    
    //Internal material
    static final int NAME_PLAIN = 19;
    /**
     * The reference tokens store an index into the string table that readers build from inline
     * strings in stream order.
     */
    static final int NAME_REF_1BYTE = 20;
    static final int NAME_REF_2BYTE = 21;
    static final int STRING_PLAIN = 22;
    static final int STRING_REF_1BYTE = 23;
    static final int STRING_REF_2BYTE = 24;
    
    /**
     * Holds only constants and helpers and is never instantiated.
     */
    private JsonToken() {}
    
    /**
     * Checks if token is either number or not.
     */
    public static boolean isNumber(int token) {
    	// NUMBER is accepted here even though the binary writer never emits it.
    	return token==INTEGER 
    			|| token==LONG 
    			|| token==FLOAT 
    			|| token==NUMBER 
    			|| token==SHORT 
    			|| token==BYTE 
    			|| token==DOUBLE;
    }
    
    /**
     * Covers both the payload BOOLEAN token and the payload-free true and false tokens.
     */
    public static boolean isBoolean(int token) {
    	return token==BOOLEAN 
    			|| token==BOOLEAN_FALSE 
    			|| token==BOOLEAN_TRUE;
    }
}
