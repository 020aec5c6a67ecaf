package com.amazon.avod.content.smoothstream.streamstate;

/**
 * Observer of the state of a stream, registered with
 * {@link StreamReaderState#registerObserver(StreamStateObserver)}.
 */
public interface StreamStateObserver {
    /**
     * The position the stream is read at has changed.
     */
    void onStreamPositionChanged();

    /**
     * The downloaded content of the stream has changed (a fragment was added, removed or marked).
     */
    void onStreamStateChanged();
}
