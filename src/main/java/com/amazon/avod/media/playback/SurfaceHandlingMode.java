package com.amazon.avod.media.playback;

/**
 * How a player gets the surface it renders on.
 */
public enum SurfaceHandlingMode {
    /** The player creates a surface in the given parent view. */
    Create,
    /** The player renders on a surface that it is given. */
    Attach
}
