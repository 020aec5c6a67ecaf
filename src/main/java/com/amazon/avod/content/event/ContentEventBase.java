package com.amazon.avod.content.event;

import com.amazon.avod.content.ContentSessionType;
import com.amazon.avod.content.PlayableContent;

import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

/**
 * Base of the events a content session posts on its {@link ContentManagementEventBus}: the
 * content they are about and the type of the session that posted them.
 */
public abstract class ContentEventBase {
    private final PlayableContent mContent;
    private final ContentSessionType mSessionType;
    private final long mEpochTimeInNanos;

    protected ContentEventBase(final PlayableContent content, final ContentSessionType sessionType) {
        mContent = content;
        mSessionType = sessionType;
        mEpochTimeInNanos = TimeUnit.MILLISECONDS.toNanos(System.currentTimeMillis());
    }

    @Nonnull
    public PlayableContent getContent() {
        return mContent;
    }

    @Nonnull
    public ContentSessionType getSessionType() {
        return mSessionType;
    }

    /**
     * @return the wall clock time the event was made at, in nanoseconds since the epoch.
     */
    public long getEpochTimeInNanos() {
        return mEpochTimeInNanos;
    }
}
