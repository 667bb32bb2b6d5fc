package io.fenvatix.stapel2d.gamestack;

/**
 * A single event that may occur on a GameStack.
 */
public enum GameStackEvent {
    /**
     * Activity is initially entered
     */
    ENTER,

    /**
     * Activity is finally left
     */
    LEAVE,

    /**
     * Activity is going to be the new running activity
     */
    PREPARE,

    /**
     * Activity is going to no longer be immediately running but still exist on stack
     */
    DROP,

    APP_ENTER,

    APP_LEAVE
}
