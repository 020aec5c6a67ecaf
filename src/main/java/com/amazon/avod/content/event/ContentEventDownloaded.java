package com.amazon.avod.content.event;

import com.amazon.avod.content.ContentSessionType;
import com.amazon.avod.content.PlayableContent;

import javax.annotation.Nonnull;

/**
 * Posted when all of the content has been downloaded.
 */
public class ContentEventDownloaded extends ContentEventBase {
    public ContentEventDownloaded(@Nonnull final PlayableContent content, @Nonnull final ContentSessionType sessionType) {
        super(content, sessionType);
    }
}
