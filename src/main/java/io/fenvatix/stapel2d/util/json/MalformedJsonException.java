package io.fenvatix.stapel2d.util.json;

import java.io.IOException;

/**
 * Thrown when the JSON being read is malformed.
 */
public final class MalformedJsonException extends IOException {
    /**
     * Fixed serialization id for this exception type.
     */
    private static final long serialVersionUID = 1L;

    public MalformedJsonException(String msg) {
        super(msg);
    }
}
