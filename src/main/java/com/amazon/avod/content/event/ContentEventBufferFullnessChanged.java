/*
 * Holds the stream whose buffer changed and how much of it is buffered ahead, in nanoseconds. The
 * content, the session type and the creation time are kept by ContentEventBase.
 */
package com.amazon.avod.content.event;

import com.amazon.avod.content.ContentSessionType;
import com.amazon.avod.content.PlayableContent;
import com.amazon.avod.content.smoothstream.manifest.StreamIndex;

import javax.annotation.Nonnull;

/**
 * Posted when the amount of one stream buffered ahead changed.
 */
public class ContentEventBufferFullnessChanged extends ContentEventBase {
    private final StreamIndex mStream;
    private final long mBufferFullnessInNanos;

    public ContentEventBufferFullnessChanged(@Nonnull final PlayableContent content, @Nonnull final ContentSessionType sessionType,
            @Nonnull final StreamIndex stream, final long bufferFullnessInNanos) {
        super(content, sessionType);
        mStream = stream;
        // Stored as given, with no range check, so zero or negative amounts reach the handlers
        // unchanged.
        mBufferFullnessInNanos = bufferFullnessInNanos;
    }

    @Nonnull
    public StreamIndex getStream() {
        return mStream;
    }

    public long getBufferFullnessInNanos() {
        return mBufferFullnessInNanos;
    }
}
