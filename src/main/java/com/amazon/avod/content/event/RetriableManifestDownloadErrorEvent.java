/*
 * Reports a manifest download failure that is to be retried, carrying the retry count, the time
 * spent so far and when the manifest last downloaded successfully. Only content, session type and
 * exception reach the superclass, each null-checked; the URL, streaming URI and headers are passed
 * as null.
 */
package com.amazon.avod.content.event;

import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.ContentSessionType;
import com.amazon.avod.content.PlayableContent;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * Represents a transient manifest download error.
 */
public class RetriableManifestDownloadErrorEvent extends ContentEventErrorBase {

    private final int mRetryCount;
    private final long mElapsedNanos;
    private final long mLastSuccessfulManifestDownloadTimeNanos;

    public RetriableManifestDownloadErrorEvent(@Nonnull final PlayableContent content,
                                               @Nonnull final ContentSessionType sessionType,
                                               @Nonnull final ContentException contentException,
                                               final int retryCount,
                                               final long elapsedTimeInNanos,
                                               final long lastSuccessfulManifestDownloadTimeNanos) {
        // The null checks run before the superclass constructor, so a null argument throws
        // NullPointerException naming it.
        super(Preconditions.checkNotNull(content, "content"),
                Preconditions.checkNotNull(sessionType, "sessionType"),
                Preconditions.checkNotNull(contentException, "error"),
                null, // ContentUrl
                null, // SmoothStreamingURI
                null); // HTTP Headers

        // The three values are stored unchecked, so negative values pass through.
        mRetryCount = retryCount;
        mElapsedNanos = elapsedTimeInNanos;
        mLastSuccessfulManifestDownloadTimeNanos = lastSuccessfulManifestDownloadTimeNanos;
    }

    public long getElapsedNanos() {
        return mElapsedNanos;
    }

    public long getLastSuccessfulManifestDownloadTimeNanos() {
        return mLastSuccessfulManifestDownloadTimeNanos;
    }

    public int getRetryCount() {
        return mRetryCount;
    }

    @Override
    public boolean isRetriable() {
        // Always true, whatever the wrapped exception is.
        return true;
    }
}
