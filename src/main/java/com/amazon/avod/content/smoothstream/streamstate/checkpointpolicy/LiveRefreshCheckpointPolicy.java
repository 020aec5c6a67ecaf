/*
 * Stores each stream type's content view and init fragment set in the ContentViewPersistence given
 * at construction, and reads them back on rebuild, falling back to a new empty view or HashSet
 * where the persistence returns null. The persistence is the only state, so every policy built on
 * the same instance shares the same checkpoints.
 */
package com.amazon.avod.content.smoothstream.streamstate.checkpointpolicy;

import com.amazon.avod.content.downloading.ContentViewPersistence;
import com.amazon.avod.content.smoothstream.SmoothStreamingURI;
import com.amazon.avod.content.smoothstream.manifest.StreamType;
import com.amazon.avod.content.smoothstream.streamstate.CachedContentView;
import com.google.common.base.Preconditions;

import java.util.HashSet;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * A {@link CheckpointPolicy} for live streams: it keeps the view of each stream type in the
 * session's {@link ContentViewPersistence}, so that a stream rebuilt after a manifest refresh goes
 * on with what was downloaded before.
 */
public class LiveRefreshCheckpointPolicy implements CheckpointPolicy {
    private final ContentViewPersistence mContentViewPersistence;

    public LiveRefreshCheckpointPolicy(@Nonnull final ContentViewPersistence contentViewPersistence) {
        // Fails at construction with a NullPointerException naming the argument, rather than at
        // the first checkpoint.
        mContentViewPersistence = Preconditions.checkNotNull(contentViewPersistence, "contentViewPersistence");
    }

    @Override
    public void checkpoint(final StreamType streamType, @Nonnull final CachedContentView contentView) {
        mContentViewPersistence.setContentView(streamType, contentView);
    }

    @Override
    public void checkpointInitFragments(final StreamType streamType, final Set<SmoothStreamingURI> initFragments) {
        // Init fragments go through their own call, so they can be checkpointed apart from the
        // view.
        mContentViewPersistence.updateInitFragmentMap(streamType, initFragments);
    }

    @Override
    public CachedContentView rebuildFromCheckpoint(final StreamType streamType) {
        final CachedContentView contentView = mContentViewPersistence.getContentView(streamType);
        return contentView != null ? contentView : new CachedContentView();
    }

    @Override
    public Set<SmoothStreamingURI> rebuildInitFragmentsFromCheckpoint(final StreamType streamType) {
        final Set<SmoothStreamingURI> initFragments = mContentViewPersistence.getInitFragments(streamType);
        // The fallback HashSet is not handed to the persistence, so adding to it checkpoints
        // nothing.
        return initFragments != null ? initFragments : new HashSet<SmoothStreamingURI>();
    }
}
