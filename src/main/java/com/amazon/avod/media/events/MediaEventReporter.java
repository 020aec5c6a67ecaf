package com.amazon.avod.media.events;

/**
 * Puts media events on the queue while it is initialized.
 */
public interface MediaEventReporter {
    /**
     * Starts reporting.
     */
    void initialize();

    /**
     * Stops reporting and releases what was registered by {@link #initialize()}.
     */
    void terminate();
}
