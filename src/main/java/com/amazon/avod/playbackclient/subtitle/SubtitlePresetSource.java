package com.amazon.avod.playbackclient.subtitle;

/**
 * Where the presentation settings of subtitles (size, colours, fonts) come from.
 */
public enum SubtitlePresetSource {
    /** The app's own defaults. */
    DEFAULT,
    /** The presets the user saved with the video service. */
    AIV_SERVICE
}
