package io.fenvatix.stapel2d.util.json;

/**
 * Scope constants kept on the reader and writer stacks to track what may come next.
 */
final class JsonScope {
    /** An array with no elements requires no separators or newlines before it is closed. */
    static final int EMPTY_ARRAY = 0;

    /** An array with at least one value requires a comma before the next element. */
    static final int NONEMPTY_ARRAY = 1;

    /** An object with no name/value pairs requires no separators or newlines before it is closed. */
    static final int EMPTY_OBJECT = 2;

    /** An object whose most recent element is a key. The next element must be a value. */
    static final int DANGLING_NAME = 3;

    /** An object with at least one name/value pair requires a comma before the next element. */
    static final int NONEMPTY_OBJECT = 4;

    /** No object or array has been started. */
    static final int EMPTY_DOCUMENT = 5;

    /** A document with an array or object. */
    static final int NONEMPTY_DOCUMENT = 6;

    /** A document that's been closed and cannot be accessed. */
    static final int CLOSED = 7;

    /**
     * Holds only constants and is never instantiated.
     */
    private JsonScope() {}
}
