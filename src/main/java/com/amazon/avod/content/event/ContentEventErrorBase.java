package com.amazon.avod.content.event;

import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.ContentSessionType;
import com.amazon.avod.content.PlayableContent;
import com.amazon.avod.content.smoothstream.SmoothStreamingURI;
import com.amazon.avod.content.urlvending.ContentUrl;

import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Base of the content error events: the exception, and where known the URL, the fragment and the
 * response headers of the request that failed.
 */
public abstract class ContentEventErrorBase extends ContentEventBase {
    private final ContentException mException;
    private final ContentUrl mUrl;
    private final SmoothStreamingURI mSmoothStreamingUri;
    private final Map<String, List<String>> mHeaders;

    protected ContentEventErrorBase(final PlayableContent content, final ContentSessionType sessionType,
            final ContentException exception, @Nullable final ContentUrl url,
            @Nullable final SmoothStreamingURI smoothStreamingUri, @Nullable final Map<String, List<String>> headers) {
        super(content, sessionType);
        mException = exception;
        mUrl = url;
        mSmoothStreamingUri = smoothStreamingUri;
        mHeaders = headers;
    }

    @Nonnull
    public ContentException getException() {
        return mException;
    }

    @Nonnull
    public ContentException.ContentError getErrorCode() {
        return mException.getErrorCode();
    }

    @Nullable
    public ContentUrl getUrl() {
        return mUrl;
    }

    @Nullable
    public SmoothStreamingURI getSmoothStreamingUri() {
        return mSmoothStreamingUri;
    }

    /**
     * @return the response headers of the failed request as received, or null if there were none.
     */
    @Nullable
    public Map<String, List<String>> getUnformattedHeaders() {
        return mHeaders;
    }

    /**
     * @return whether the operation that failed may be tried again.
     */
    public abstract boolean isRetriable();
}
