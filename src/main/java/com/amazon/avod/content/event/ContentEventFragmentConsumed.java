/*
 * Holds the URI of the fragment that was handed on to be played. The content, the session type and
 * the creation time come from ContentEventBase.
 */
package com.amazon.avod.content.event;

import com.amazon.avod.content.ContentSessionType;
import com.amazon.avod.content.PlayableContent;
import com.amazon.avod.content.smoothstream.SmoothStreamingURI;

import javax.annotation.Nonnull;

/**
 * Posted when a downloaded fragment has been handed on to be played.
 */
public class ContentEventFragmentConsumed extends ContentEventBase {
    private final SmoothStreamingURI mUri;

    public ContentEventFragmentConsumed(@Nonnull final PlayableContent content, @Nonnull final ContentSessionType sessionType,
            @Nonnull final SmoothStreamingURI uri) {
        super(content, sessionType);
        // The URI is kept as the same reference that was passed in.
        mUri = uri;
    }

    @Nonnull
    public SmoothStreamingURI getURI() {
        return mUri;
    }
}
