package com.amazon.avod.content.smoothstream.streamstate.checkpointpolicy;

import com.amazon.avod.content.smoothstream.SmoothStreamingURI;
import com.amazon.avod.content.smoothstream.manifest.StreamType;
import com.amazon.avod.content.smoothstream.streamstate.CachedContentView;

import java.util.Set;

import javax.annotation.Nonnull;

/**
 * Saves the view of a stream's downloaded content (and its init fragments) as it changes, and
 * rebuilds it when the stream starts again.
 */
public interface CheckpointPolicy {
    void checkpoint(StreamType streamType, @Nonnull CachedContentView contentView);

    void checkpointInitFragments(StreamType streamType, Set<SmoothStreamingURI> initFragments);

    /**
     * @return the view saved last, or an empty one.
     */
    CachedContentView rebuildFromCheckpoint(StreamType streamType);

    /**
     * @return the init fragments saved last, or an empty set.
     */
    Set<SmoothStreamingURI> rebuildInitFragmentsFromCheckpoint(StreamType streamType);
}
