package com.amazon.avod.media.framework;

/**
 * A part of the media system that is started when the media system initializes.
 */
public interface MediaComponent {
    /**
     * Starts the component; called once, while the media system initializes.
     */
    void initialize();
}
