package com.amazon.avod.content.smoothstream.streamstate.retentionpolicy;

import com.amazon.avod.content.ContentSessionContext;
import com.amazon.avod.content.smoothstream.SmoothStreamingURI;

import javax.annotation.Nonnull;

/**
 * A {@link RetentionPolicy} that keeps every fragment, wherever the play head is (downloads).
 */
public class InfiniteCachePolicy implements RetentionPolicy {
    @Override
    public boolean shouldRetain(final SmoothStreamingURI targetFragment, final long playHeadInNanoseconds,
            @Nonnull final ContentSessionContext context) {
        return true;
    }
}
