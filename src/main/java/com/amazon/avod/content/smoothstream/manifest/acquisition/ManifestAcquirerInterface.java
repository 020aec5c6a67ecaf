/*
 * A single call produces a session's Manifest from a content URL selector, given the application
 * id, a download cache directory, the content and session type, the trailer flag, the DRM scheme,
 * a profiler, an optional application session id and the content type. Failures surface as
 * ContentException. shutdown ends the acquirer's use.
 */
package com.amazon.avod.content.smoothstream.manifest.acquisition;

import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.ContentSessionType;
import com.amazon.avod.content.PlayableContent;
import com.amazon.avod.content.smoothstream.manifest.Manifest;
import com.amazon.avod.content.urlvending.ContentUrlSelector;
import com.amazon.avod.media.playback.ContentType;
import com.amazon.avod.playback.LifecycleProfiler;
import com.amazon.avod.playback.drm.DrmScheme;

import java.io.File;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Gets the manifest of a session's content, from its content URLs or from storage.
 */
public interface ManifestAcquirerInterface {
    /**
     * applicationSessionId is the only argument that may be null.
     */
    Manifest getManifestFromUrl(@Nonnull ContentUrlSelector contentUrlSelector, @Nonnull String applicationId,
            @Nonnull File downloadCacheDirectory, @Nonnull PlayableContent playableContent,
            @Nonnull ContentSessionType sessionType, boolean isTrailer, @Nonnull DrmScheme drmScheme,
            @Nonnull LifecycleProfiler profilingController, @Nullable String applicationSessionId,
            @Nonnull ContentType contentType) throws ContentException;

    void shutdown();
}
