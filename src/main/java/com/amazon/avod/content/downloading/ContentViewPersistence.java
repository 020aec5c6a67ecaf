package com.amazon.avod.content.downloading;

import com.amazon.avod.content.smoothstream.SmoothStreamingURI;
import com.amazon.avod.content.smoothstream.manifest.StreamType;
import com.amazon.avod.content.smoothstream.streamstate.CachedContentView;

import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Keeps, per stream type, the view of what content is cached and which init fragments are stored,
 * so that they outlive a download task.
 */
public interface ContentViewPersistence {
    @Nullable
    CachedContentView getContentView(@Nonnull StreamType streamType);

    @Nullable
    Set<SmoothStreamingURI> getInitFragments(@Nonnull StreamType streamType);

    void setContentView(@Nonnull StreamType streamType, @Nonnull CachedContentView cachedContentView);

    void updateInitFragmentMap(@Nonnull StreamType streamType, @Nonnull Set<SmoothStreamingURI> initFragments);
}
