/*
 * A checked exception with only a message, so callers must catch or declare it.
 */
package com.amazon.avod.media.service.playbackoptimizationservice;

/**
 * Playback settings failed validation.
 */
public class InvalidConfigurationException extends Exception {
    private static final long serialVersionUID = 1L;

    public InvalidConfigurationException(final String message) {
        super(message);
    }
}
