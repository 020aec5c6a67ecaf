package com.amazon.avod.content.event;

import com.amazon.avod.content.ContentSessionType;
import com.amazon.avod.content.PlayableContent;
import com.amazon.avod.media.TimeSpan;

import javax.annotation.Nonnull;

/**
 * Posted when a live manifest was refreshed, at the time of the player timeline it was refreshed at.
 */
public class ManifestRefreshEvent extends ContentEventBase {
    private final TimeSpan mEventTimeStamp;

    public ManifestRefreshEvent(@Nonnull final PlayableContent content, @Nonnull final ContentSessionType sessionType,
            @Nonnull final TimeSpan eventTimeStamp) {
        super(content, sessionType);
        mEventTimeStamp = eventTimeStamp;
    }

    @Nonnull
    public TimeSpan getEventTimeStamp() {
        return mEventTimeStamp;
    }
}
