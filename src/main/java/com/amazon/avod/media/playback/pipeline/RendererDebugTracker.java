package com.amazon.avod.media.playback.pipeline;

import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;

import java.util.ArrayDeque;
import java.util.Deque;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.ThreadSafe;

/**
 * Keeps the last notable events of the pipelines of one renderer (codec chosen, output format changes,
 * errors), so that they can be reported when the playback ends.
 */
@ThreadSafe
public class RendererDebugTracker {
    private static final int MAX_EVENTS = 50;

    private final Deque<String> mEvents = new ArrayDeque<>();

    /**
     * Records one event; the oldest is dropped once {@value #MAX_EVENTS} are kept.
     */
    public synchronized void recordEvent(@Nonnull final String event) {
        Preconditions.checkNotNull(event, "event");
        if (mEvents.size() == MAX_EVENTS) {
            mEvents.removeFirst();
        }
        mEvents.addLast(event);
    }

    /**
     * @return the recorded events, oldest first and separated by "; ", or an empty string when there are none
     */
    @Nonnull
    public synchronized String getRendererDebugInfo() {
        return Joiner.on("; ").join(mEvents);
    }
}
