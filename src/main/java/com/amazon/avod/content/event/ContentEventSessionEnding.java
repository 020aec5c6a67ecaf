package com.amazon.avod.content.event;

import com.amazon.avod.content.ContentSessionType;
import com.amazon.avod.content.PlayableContent;

import javax.annotation.Nonnull;

/**
 * Posted when a content session is about to end.
 */
public class ContentEventSessionEnding extends ContentEventBase {
    public ContentEventSessionEnding(@Nonnull final PlayableContent content, @Nonnull final ContentSessionType sessionType) {
        super(content, sessionType);
    }
}
