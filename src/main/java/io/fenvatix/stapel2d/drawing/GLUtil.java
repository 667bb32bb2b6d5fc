/*
 * Reports OpenGL errors after a GL call by logging the pending error code through the libGDX
 * application log.
 */
package io.fenvatix.stapel2d.drawing;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;

public final class GLUtil {

    private GLUtil() {

    }

    public static void checkError(String name, Object obj) {
        // glGetError returns and clears one error flag, so each call reports at most one error.
        int error = Gdx.gl20.glGetError();
        if (error != GL20.GL_NO_ERROR) {
            Gdx.app.error("GLUtil", "OpenGL error in " + name + ": 0x" + Integer.toHexString(error) + " (" + error + ") in " + obj);
        }

    }

}
