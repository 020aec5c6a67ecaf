/*
 * Reports a transient content error that carries a retry count and an elapsed time on top of the
 * fields ContentEventErrorBase receives. Three constructors chain from fewest to most arguments.
 * The shortest fills the URL, streaming URI and headers with null, the middle one sets the elapsed
 * time to 0, and the full one hands the shared fields to the superclass and stores the two
 * counters. isRetriable is fixed to true, so every instance reports itself as retriable.
 */
package com.amazon.avod.content.event;

import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.ContentSessionType;
import com.amazon.avod.content.PlayableContent;
import com.amazon.avod.content.smoothstream.SmoothStreamingURI;
import com.amazon.avod.content.urlvending.ContentUrl;
import com.google.common.base.Preconditions;

import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A subclass of ContentEventErrorBase, which indicates that the source error that this class represents is transient.
 */
public class RetriableContentEventError extends ContentEventErrorBase {

    /**
     * Stored as given; this class does not check it for being negative.
     */
    private final int mRetryCount;

    private final long mElapsedNanos;

    public RetriableContentEventError(@Nonnull final PlayableContent content,
                                      @Nonnull final ContentSessionType sessionType,
                                      @Nonnull final ContentException contentException,
                                      final int retryCount) {
        // The null checks run here, before delegation, so a missing content, session type or
        // exception fails with NullPointerException naming that argument ("error" for the
        // exception).
        this(Preconditions.checkNotNull(content, "content"),
                Preconditions.checkNotNull(sessionType, "sessionType"),
                Preconditions.checkNotNull(contentException, "error"),
                null, // ContentUrl
                null, // SmoothStreamingURI
                retryCount,
                null);
    }

    public RetriableContentEventError(@Nonnull final PlayableContent content,
                                      @Nonnull final ContentSessionType sessionType,
                                      @Nonnull final ContentException contentException,
                                      @Nullable final ContentUrl url,
                                      @Nullable final SmoothStreamingURI sSURI,
                                      final int retryCount,
                                      @Nullable final Map<String, List<String>> headers) {
        // The elapsed time defaults to 0 when the caller gives none, so 0 can mean either no time
        // passed or no time was supplied.
        this(Preconditions.checkNotNull(content, "content"),
                Preconditions.checkNotNull(sessionType, "sessionType"),
                Preconditions.checkNotNull(contentException, "error"),
                url,
                sSURI,
                retryCount,
                headers,
                0);
    }

    public RetriableContentEventError(@Nonnull final PlayableContent content,
                                      @Nonnull final ContentSessionType sessionType,
                                      @Nonnull final ContentException contentException,
                                      @Nullable final ContentUrl url,
                                      @Nullable final SmoothStreamingURI sSURI,
                                      final int retryCount,
                                      @Nullable final Map<String, List<String>> headers,
                                      final long elapsedNanos) {
        // The full constructor adds no null checks of its own before passing its arguments to the
        // superclass.
        super(content, sessionType, contentException, url, sSURI, headers);
        mRetryCount = retryCount;
        mElapsedNanos = elapsedNanos;
    }

    public long getElapsedNanos() {
        return mElapsedNanos;
    }

    public int getRetryCount() {
        return mRetryCount;
    }

    @Override
    public boolean isRetriable() {
        // Fixed to true whatever the wrapped exception is.
        return true;
    }
}
