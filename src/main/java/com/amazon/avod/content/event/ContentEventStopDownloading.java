/*
 * Carries no data of its own. It has only the content, the session type and the creation time from
 * ContentEventBase.
 */
package com.amazon.avod.content.event;

import com.amazon.avod.content.ContentSessionType;
import com.amazon.avod.content.PlayableContent;

import javax.annotation.Nonnull;

/**
 * Posted when the content stops downloading.
 */
public class ContentEventStopDownloading extends ContentEventBase {
    public ContentEventStopDownloading(@Nonnull final PlayableContent content, @Nonnull final ContentSessionType sessionType) {
        super(content, sessionType);
    }
}
