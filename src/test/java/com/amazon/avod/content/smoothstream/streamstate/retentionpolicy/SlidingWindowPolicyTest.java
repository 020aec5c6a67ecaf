package com.amazon.avod.content.smoothstream.streamstate.retentionpolicy;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.amazon.avod.content.smoothstream.SmoothStreamingURI;
import com.amazon.avod.content.smoothstream.manifest.StreamIndex;
import com.amazon.avod.content.smoothstream.manifest.adroit.WrittenManifest;

import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * Which stored fragments a stream keeps: those overlapping the window from the look-behind before
 * the play head to the look-ahead after it. Chunk k of the written manifest covers [2k s, 2k + 2 s].
 */
public class SlidingWindowPolicyTest {
    private final StreamIndex mVideo = WrittenManifest.newSmoothStreamManifest(30).getVideoStream();
    private final RetentionPolicy mPolicy =
            new SlidingWindowPolicy(TimeUnit.SECONDS.toNanos(4), TimeUnit.SECONDS.toNanos(6));

    @Test
    public void fragmentsOverlappingTheWindowAroundThePlayHeadAreKept() {
        // Play head at 20 s: the window is [16 s, 26 s], both ends included.
        final long playHead = TimeUnit.SECONDS.toNanos(20);

        assertFalse(retains(6, playHead));
        assertTrue(retains(7, playHead));
        assertTrue(retains(10, playHead));
        assertTrue(retains(13, playHead));
        assertFalse(retains(14, playHead));
    }

    @Test
    public void theWindowDoesNotReachBeforeTheStart() {
        // Play head at 1 s: the window is [0 s, 7 s].
        final long playHead = TimeUnit.SECONDS.toNanos(1);

        assertTrue(retains(0, playHead));
        assertTrue(retains(3, playHead));
        assertFalse(retains(4, playHead));
    }

    private boolean retains(final int chunkIndex, final long playHeadInNanos) {
        final SmoothStreamingURI fragment = new SmoothStreamingURI(mVideo, mVideo.getQualityLevel(0, 0), chunkIndex);
        // The sliding window reads nothing from the session context.
        return mPolicy.shouldRetain(fragment, playHeadInNanos, null);
    }
}
