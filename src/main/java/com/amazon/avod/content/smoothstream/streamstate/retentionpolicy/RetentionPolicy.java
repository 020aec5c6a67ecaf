package com.amazon.avod.content.smoothstream.streamstate.retentionpolicy;

import com.amazon.avod.content.ContentSessionContext;
import com.amazon.avod.content.smoothstream.SmoothStreamingURI;

import javax.annotation.Nonnull;

/**
 * Decides which downloaded fragments a stream keeps, given where the play head is.
 */
public interface RetentionPolicy {
    /**
     * @return whether the fragment should be kept (or downloaded) at this play head position.
     */
    boolean shouldRetain(SmoothStreamingURI targetFragment, long playHeadInNanoseconds, @Nonnull ContentSessionContext context);
}
