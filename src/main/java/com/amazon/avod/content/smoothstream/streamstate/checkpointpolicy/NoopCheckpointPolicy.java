/*
 * Discards every checkpoint and rebuilds each stream from nothing: the save methods do nothing,
 * and the rebuild methods hand out a new empty view or set on each call, so no state is kept
 * between calls.
 */
package com.amazon.avod.content.smoothstream.streamstate.checkpointpolicy;

import com.amazon.avod.content.smoothstream.SmoothStreamingURI;
import com.amazon.avod.content.smoothstream.manifest.StreamType;
import com.amazon.avod.content.smoothstream.streamstate.CachedContentView;

import java.util.HashSet;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * A {@link CheckpointPolicy} that saves nothing, so every stream starts from an empty view.
 */
public class NoopCheckpointPolicy implements CheckpointPolicy {
    @Override
    public void checkpoint(final StreamType streamType, @Nonnull final CachedContentView contentView) {
        // Nothing is saved.
    }

    @Override
    public void checkpointInitFragments(final StreamType streamType, final Set<SmoothStreamingURI> initFragments) {
        // Nothing is saved.
    }

    @Override
    public CachedContentView rebuildFromCheckpoint(final StreamType streamType) {
        // A new instance on each call, so callers never share one view object.
        return new CachedContentView();
    }

    @Override
    public Set<SmoothStreamingURI> rebuildInitFragmentsFromCheckpoint(final StreamType streamType) {
        return new HashSet<>();
    }
}
