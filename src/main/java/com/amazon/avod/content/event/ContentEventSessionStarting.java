package com.amazon.avod.content.event;

import com.amazon.avod.content.ContentSessionContext;
import com.amazon.avod.content.urlvending.ContentUrl;
import com.amazon.avod.playback.PlaybackSessionProtocol;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * An event signalling that a Content Session is about to be started. This event is intended to
 * provide an opportunity for pre-session logic to complete and for resource allocation to occur
 * which must be in place before the session can proceed with the first download.
 */
public class ContentEventSessionStarting extends ContentEventBase {
    /**
     * Provides the ContentSessionContext used to instantiate the new content session.
     */
    private final ContentSessionContext mContext;
    /**
     * Contains the protocol.
     */
    private final PlaybackSessionProtocol mProtocol;
    /**
     * Contains the initial URL
     */
    private final ContentUrl mInitialUrl;

    /**
     * Create a new session starting notification event, encoding the information about the
     * starting session so that pre-start session logic may complete.
     *
     * @param context Provides the ContentSessionContext used to instantiate the new content
     *                session
     * @param protocol Contains the protocol.
     * @param initialUrl Contains the initial URL.
     */
    public ContentEventSessionStarting(final ContentSessionContext context, final PlaybackSessionProtocol protocol,
                                       final ContentUrl initialUrl) {
        // Reads the content and session type from context before the null check below, so a null
        // context fails here first.
        super(context.getContent(), context.getSessionType());
        this.mContext = Preconditions.checkNotNull(context);
        // Protocol and initial URL are required; a null throws NullPointerException without a
        // message.
        this.mProtocol = Preconditions.checkNotNull(protocol);
        this.mInitialUrl = Preconditions.checkNotNull(initialUrl);
    }

    @Nonnull
    public ContentSessionContext getContext() {
        return mContext;
    }

    @Nonnull
    public ContentUrl getInitialUrl() {
        return mInitialUrl;
    }

    @Nonnull
    public PlaybackSessionProtocol getProtocol() {
        return mProtocol;
    }
}
