/*
 * Reports that a downloaded manifest was older than the latest one the server published, counting
 * how many stale manifests came in a row and how long it has been since the last good one. Only
 * content, session type and exception reach the superclass, each null-checked; the URL, streaming
 * URI and headers are null.
 */
package com.amazon.avod.content.event;

import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.ContentSessionType;
import com.amazon.avod.content.PlayableContent;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * A subclass of ContentEventErrorBase, which indicates that the manifest retrieved is not the latest version published by the server.
 */
public class StaleManifestErrorEvent extends ContentEventErrorBase {

    /**
     * Stored as given; the caller keeps track of how many stale results arrived one after another.
     */
    private final int mConsecutiveStaleManifestCount;

    private final long mtimeElapsedSinceLastKnownGoodManifestNanos;

    public StaleManifestErrorEvent(@Nonnull final PlayableContent content,
                                   @Nonnull final ContentSessionType sessionType,
                                   @Nonnull final ContentException contentException,
                                   final int consecutiveStaleManifestCount,
                                   final long timeElapsedSinceLastKnownGoodManifestNanos) {
        super(Preconditions.checkNotNull(content, "content"),
                Preconditions.checkNotNull(sessionType, "sessionType"),
                Preconditions.checkNotNull(contentException, "error"),
                null, // ContentUrl
                null, // SmoothStreamingURI
                null); // Headers
        mtimeElapsedSinceLastKnownGoodManifestNanos = timeElapsedSinceLastKnownGoodManifestNanos;
        mConsecutiveStaleManifestCount = consecutiveStaleManifestCount;
    }

    public int getConsecutiveStaleManifestCount() {
        return mConsecutiveStaleManifestCount;
    }

    /**
     * Despite its name, this returns the time since the last known good manifest, not the time
     * taken by a single request.
     */
    public long getElapsedTimeInNanos() {
        return mtimeElapsedSinceLastKnownGoodManifestNanos;
    }

    @Override
    public boolean isRetriable() {
        // Always true, so consumers treat a stale manifest as something to try again.
        return true;
    }
}
